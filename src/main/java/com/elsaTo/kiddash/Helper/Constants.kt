package com.elsaTo.kiddash.Helper

object Constants {
    const val BasicUrl = "https://quiz-backend.example/"
    /**
     * These paths have no leading slash, so they resolve under BasicUrl.
     */
    const val LoginUrl = "api/v1/login"
    const val RegisterUrl = "api/v1/register"
    const val ComputerQuestions = "api/v1/getcomputer"

    /**
     * The trivia API's base URL; the system property trivia.url points it elsewhere.
     */
    val triviaUrl: String get() = System.getProperty("trivia.url", "https://opentdb.com/")

}
