/*
 * Shows a difficulty picker and, after a choice, runs two chained trivia API requests before
 * opening the quiz. The chosen level goes into the companion's difficulty. The first request reads
 * question counts for the category in SubjectAdapter.key, and the matching count sets how many
 * questions the second request asks for. A response code of 0 sends the results to
 * QuestionsActivity inside a Bundle. onCreate must run before any option is tapped, because it
 * builds progressDialog and apiService, and the progress dialog stays up from the first request
 * until an outcome path closes it.
 */
package com.elsaTo.kiddash

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elsaTo.kiddash.API.ApiService
import com.elsaTo.kiddash.API.trivia_api.ApiCount
import com.elsaTo.kiddash.API.trivia_api.QuizQuestions
import com.elsaTo.kiddash.API.trivia_api.ResultModel
import com.elsaTo.kiddash.Adapter.SubjectAdapter
import com.elsaTo.kiddash.Helper.Constants

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class DialogFragment : androidx.fragment.app.DialogFragment() {
    open var builder: AlertDialog.Builder? = null
    open var progressDialog: AlertDialog? = null
    /**
     * Replaced by the results list on each successful question fetch and passed on as a
     * Serializable.
     */
    var mResultsArrayList: ArrayList<ResultModel> = ArrayList()
    private var msRetrofit: Retrofit? = null
    private var apiService: ApiService? = null
    /**
     * Set in onCreate and used only to build msRetrofit, which adds body logging to the count
     * request.
     */
    private lateinit var client: OkHttpClient

    /**
     * Each of the three options sets difficulty and then starts the fetch. The picker has no
     * buttons and closes through dialog!!.dismiss() on success or when the user cancels it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null)
        val builder = MaterialAlertDialogBuilder(context!!).setView(view)
        view.findViewById<TextView>(R.id.easy)
            .setOnClickListener {
                difficulty = "easy"
                fetchCategoryForQuestion()
            }
        view.findViewById<TextView>(R.id.medium)
            .setOnClickListener {
                difficulty = "medium"
                fetchCategoryForQuestion()

            }
        view.findViewById<TextView>(R.id.hard)
            .setOnClickListener {
                difficulty = "hard"
                fetchCategoryForQuestion()

            }
        return builder.create()


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = dialogProgressBar!!.create()
        // Touching outside cannot close the progress dialog, so it stays up while a request is
        // running.
        progressDialog!!.setCanceledOnTouchOutside(false)
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()
        // A new fragment instance starts with msRetrofit null, so the client and apiService are
        // built on each fresh onCreate.
        if (msRetrofit == null) {
            msRetrofit = Retrofit.Builder()
                .baseUrl(Constants.triviaUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
            apiService = msRetrofit!!.create(ApiService::class.java)

        }
    }

    private fun fetchCategoryForQuestion() {
        showDialog()
        // The first request returns the per-difficulty question totals for the selected category.
        val call: Call<ApiCount> = apiService!!.getQuizQuestions(SubjectAdapter.key)
        call.enqueue(
            object : Callback<ApiCount> {
                override fun onResponse(call: Call<ApiCount>, response: Response<ApiCount>) {
                    // An error status carries no body, so it is handled as a failure.
                    if (response.body() == null) return onFailure(call, HttpException(response))
                    // The count that matches the stored difficulty chooses how many questions the
                    // second request asks for.
                    when (difficulty) {
                        "hard" -> fetchQuestionsApi(response.body()!!.categoryQuestionCount.totalHardQuestionCount)
                        "medium" -> fetchQuestionsApi(response.body()!!.categoryQuestionCount.totalMediumQuestionCount)
                        "easy" -> fetchQuestionsApi(response.body()!!.categoryQuestionCount.totalEasyQuestionCount)
                    }
                }

                override fun onFailure(call: Call<ApiCount>, t: Throwable) {
                    hideDialog()
                    Toast.makeText(activity, "No Internet connection", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Builds its own Retrofit instance without the logging client, so this request's body is not
     * logged.
     */
    private fun fetchQuestionsApi(categoryCount: Int) {
        val retrofit = Retrofit.Builder()
            .baseUrl(Constants.triviaUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val api = retrofit.create(ApiService::class.java)
        // The count is capped at 15. For example, a categoryCount of 40 gives 15, 10 gives 9, and
        // 15 gives 15 because the test is strictly less than.
        var count = 15
        if (categoryCount < 15) {
            count = categoryCount - 1
        }
        // The query asks for multiple-choice questions with text in the url3986 encoding, and
        // nothing here decodes those fields.
        val call: Call<QuizQuestions> = api.getQuizQuestions(SubjectAdapter.key, count, difficulty,
            "multiple", "url3986")

        call.enqueue(object : Callback<QuizQuestions> {
            override fun onResponse(call: Call<QuizQuestions>, response: Response<QuizQuestions>) {
                Log.v("url-----", call.request().url.toString())
                val questionModel: QuizQuestions? = response.body()
                // Only response code 0 opens the quiz. Every other code, or no body on an error
                // status, shows a retry toast.
                when (questionModel?.responseCode) {
                    0 -> {
                        try {
                            mResultsArrayList = questionModel.results
                            val mIntent = Intent(requireActivity(), QuestionsActivity::class.java)
                            val mBag = Bundle()
                            // QuestionsActivity must read the list under "Questions" from the
                            // Bundle stored as the "BUNDLE" extra.
                            mBag.putSerializable("Questions", mResultsArrayList)
                            mIntent.putExtra("BUNDLE", mBag)
                            startActivity(mIntent)
                            // Closes the difficulty picker, then the progress dialog, after the
                            // quiz activity has been started.
                            dialog!!.dismiss()
                            hideDialog()
                        } catch (e: Exception) {
                            // If an exception is thrown here, for example once the fragment has
                            // detached, the progress dialog is closed and a log line is written.
                            hideDialog()
                            Log.d("TAG", "onResponse: result error" + e.message)
                        }
                    }
                    else -> {
                        Toast.makeText(activity, "Low Internet Try Again", Toast.LENGTH_LONG).show()
                        progressDialog!!.dismiss()
                    }
                }
            }

            override fun onFailure(call: Call<QuizQuestions>, t: Throwable) {
                hideDialog()
                Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_LONG).show()
            }
        })
    }

    private val dialogProgressBar: AlertDialog.Builder?
        get() {
            if (builder == null) {
                // requireContext throws if the fragment is detached; onCreate is the first caller,
                // when the context is attached.
                builder = AlertDialog.Builder(requireContext())
                builder!!.setView(R.layout.dialog)
            }
            return builder
        }

    private fun showDialog() {
        // progressDialog is assigned in onCreate, so calling this earlier throws on the !!.
        progressDialog!!.show()
    }

    private fun hideDialog() {
        progressDialog!!.dismiss()
    }

    companion object {
        /**
         * Shared by every instance of the class. It is set by each option tap and read later in
         * both request callbacks.
         */
        var difficulty: String? = null
    }
}
