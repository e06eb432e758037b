package com.elsaTo.kiddash.API.trivia_api;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of api_count.php: how many questions a category holds at each difficulty.
 */
public class ApiCount {
    @SerializedName("category_question_count")
    public CategoryQuestionCount categoryQuestionCount;

    public static class CategoryQuestionCount {
        @SerializedName("total_easy_question_count")
        public int totalEasyQuestionCount;
        @SerializedName("total_medium_question_count")
        public int totalMediumQuestionCount;
        @SerializedName("total_hard_question_count")
        public int totalHardQuestionCount;
    }
}
