package com.elsaTo.kiddash.API.models

/**
 * The "Login_User" object of a LoginResponse.
 */
class UserLogIn
