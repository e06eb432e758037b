package com.elsaTo.kiddash.API

/**
 * Holds the shared trivia ApiService, set by the screen that builds it.
 */
object ApiClient {
    var apiService: ApiService? = null
}
