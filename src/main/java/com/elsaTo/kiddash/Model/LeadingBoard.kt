/*
 * Leaderboard entry: picture URL, user name and score, all strings defaulting empty.
 */
package com.elsaTo.kiddash.Model

class LeadingBoard(
    var ImageUrl:String = "",
    val Username: String = "",
    val Quiz_score: String = ""
)
