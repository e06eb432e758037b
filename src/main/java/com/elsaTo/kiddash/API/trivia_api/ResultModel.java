/*
 * Gson fills these fields from one entry of the api.php results array.
 */
package com.elsaTo.kiddash.API.trivia_api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One multiple-choice question, passed between screens in an intent's bundle.
 */
public class ResultModel implements Serializable {
    @SerializedName("correct_answer")
    public String correctAnswer;
    /**
     * With no annotation, Gson matches the JSON key "question" by this field's name, so renaming
     * the field breaks parsing.
     */
    private String question;
    @SerializedName("incorrect_answers")
    private ArrayList<String> incorrectAnswers;

    public String getQuestion() {
        return question;
    }

    public ArrayList<String> getIncorrectAnswers() {
        return incorrectAnswers;
    }
}
