/*
 * Gson-mapped login reply holding the status string and the logged-in user.
 */
package com.elsaTo.kiddash.API

import com.google.gson.annotations.SerializedName
import com.elsaTo.kiddash.API.models.UserLogIn

class LoginResponse(
    @field:SerializedName("status")
    var status : String,
    @field:SerializedName("Login_User")
    var Login_User : UserLogIn
) {

}
