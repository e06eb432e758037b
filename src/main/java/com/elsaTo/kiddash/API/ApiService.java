package com.elsaTo.kiddash.API;

import com.elsaTo.kiddash.API.trivia_api.ApiCount;
import com.elsaTo.kiddash.API.trivia_api.QuizQuestions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The trivia web API: question counts per difficulty for a category, and a set of questions.
 */
public interface ApiService {
    @GET("api_count.php")
    Call<ApiCount> getQuizQuestions(@Query("category") int category);

    @GET("api.php")
    Call<QuizQuestions> getQuizQuestions(@Query("category") int category, @Query("amount") int amount,
                                         @Query("difficulty") String difficulty, @Query("type") String type,
                                         @Query("encode") String encode);
}
