package com.elsaTo.kiddash.API.trivia_api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of api.php: a response code (0 is success) and the questions.
 */
public class QuizQuestions {
    @SerializedName("response_code")
    public Integer responseCode;
    public ArrayList<ResultModel> results;
}
