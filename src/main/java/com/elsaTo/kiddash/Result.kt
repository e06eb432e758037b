/*
 * Shows how a finished quiz went and lets the player start another round. On creation the activity
 * reads the correct-answer count, time and question total from the launching intent. It then shows
 * a truncated percentage and a "correct/total" score, and compares that percentage with the
 * Quiz_score stored under the signed-in user's database node, writing it only when it is higher.
 * Try again first asks the trivia service for the question counts of the category in
 * SubjectAdapter.key. It then requests that many multiple-choice questions and hands them to
 * QuestionsActivity. One progress dialog, built in onCreate, is shown and dismissed around these
 * network calls.
 */
package com.elsaTo.kiddash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.elsaTo.kiddash.API.ApiClient
import com.elsaTo.kiddash.API.ApiService
import com.elsaTo.kiddash.API.trivia_api.ApiCount
import com.elsaTo.kiddash.API.trivia_api.QuizQuestions
import com.elsaTo.kiddash.API.trivia_api.ResultModel
import com.elsaTo.kiddash.Adapter.SubjectAdapter
import com.elsaTo.kiddash.Helper.Constants
import java.io.UnsupportedEncodingException
import java.util.HashMap
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Result : AppCompatActivity() {
    private var percentage : Int? =null
    var  mPercentage: TextView? = null
    var mScore: TextView? = null

    var  mMenuButton : Button? = null
    private var  mTryAgainButton :Button? = null
    var  mResultsArrayList :ArrayList<ResultModel?> = ArrayList()
    private lateinit var client: OkHttpClient
    var databaseRef: DatabaseReference? = null
    var mUser : FirebaseUser? =null
    /**
     * The user is read when the activity is constructed; init() dereferences it with !!, so this
     * screen requires a signed-in user.
     */
    init{
        mUser= FirebaseAuth.getInstance().currentUser
    }
    private  var msRetrofit: Retrofit? = null

    private var correctAnswer = 0
    /**
     * Stays 15 only until getCorrectQuestionsFromQuestionActivity runs, which also falls back to
     * 15 when the extra is absent.
     */
    private var totalQuestions = 15
    private var scoreListener: ValueEventListener? = null
    private var timeTaken = 0
    var builder: AlertDialog.Builder? = null
    var progressDialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        // Must run before the click listeners and the score push, because it assigns the views and
        // databaseRef that later lines dereference with !!.
        init()
        getCorrectQuestionsFromQuestionActivity()

        // The dialog is created here once and reused by both fetch callbacks, so it must exist
        // before Try again can be tapped.
        progressDialog = getDialogProgressBar()!!.create()
        progressDialog!!.setCanceledOnTouchOutside(false)
        mMenuButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        mTryAgainButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                fetchCategoryForQuestion()
                DialogFragment.difficulty
            }
        })
        val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)

        client = OkHttpClient.Builder()
            .addInterceptor(interceptor).build()
        // msRetrofit is an instance field, so it is null for each new activity and this block runs
        // on every onCreate, replacing the shared ApiClient.apiService that
        // fetchCategoryForQuestion calls.
        if (msRetrofit == null) {
            msRetrofit = Retrofit.Builder().baseUrl(Constants.triviaUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client).build()
            ApiClient.apiService = msRetrofit!!.create(ApiService::class.java)
        }

        // Integer division truncates, so 11 correct of 15 gives 1100 / 15 = 73%. It must run after
        // getCorrectQuestionsFromQuestionActivity has set correctAnswer and totalQuestions.
        percentage=correctAnswer*100/totalQuestions
        mPercentage!!.text = "$percentage%"
        // Shows the raw count out of the questions asked, for example "11/15".
        mScore!!.text = "$correctAnswer" + "/" + "$totalQuestions"
        pushResultsToFirebase()
    }

    /**
     * Requires intent extras; a missing CorrectAnswer or Time taken reads as 0, and a missing
     * TotalQuestions reads as 15.
     */
    private fun getCorrectQuestionsFromQuestionActivity() {
        val bundle = intent.extras
         correctAnswer = bundle!!.getInt("CorrectAnswer")
         timeTaken = bundle.getInt("Time taken")
         totalQuestions = bundle.getInt("TotalQuestions", 15)


    }

    private fun init() {

        mPercentage = findViewById(R.id.percentage)
        mMenuButton = findViewById(R.id.menuButton)
        mTryAgainButton = findViewById(R.id.tryAgainButton)
        mScore = findViewById(R.id.time_taken)

        // Points at Users/<uid>, the node whose direct children pushResultsToFirebase scans for
        // Quiz_score.
        databaseRef = FirebaseDatabase.getInstance().getReference("Users").child(mUser!!.uid)
    }
    private fun fetchCategoryForQuestion(){
        progressDialog!!.show()
        // This one-argument call returns the per-difficulty question counts for the category, not
        // the questions themselves.
        val catQuestionCount : Call<ApiCount> = ApiClient.apiService!!.getQuizQuestions(SubjectAdapter.key)
        catQuestionCount.enqueue(object : Callback<ApiCount>{
            override fun onResponse(call: Call<ApiCount>, response: Response<ApiCount>) {
                // An error status carries no body, so it is handled as a failure.
                if (response.body() == null) return onFailure(call, HttpException(response))
                // Picks the count that matches the difficulty chosen earlier and passes it on as
                // the upper bound for the question request.
                when(DialogFragment.difficulty){
                    "easy" ->{
                        fetchQuestionsApi(response.body()!!.categoryQuestionCount.totalEasyQuestionCount)

                    }
                    "medium" ->{
                        fetchQuestionsApi(response.body()!!.categoryQuestionCount.totalMediumQuestionCount)

                    }
                    "hard" ->{
                        fetchQuestionsApi(response.body()!!.categoryQuestionCount.totalHardQuestionCount)

                    }
                }

            }

            override fun onFailure(call: Call<ApiCount>, t: Throwable) {
                Toast.makeText(this@Result, "No Internet connection", Toast.LENGTH_LONG).show()
                progressDialog!!.dismiss()
            }
        })

    }
    private fun fetchQuestionsApi(categoryCount: Int) {
        // Small categories request one fewer question than the count, so 10 available gives 9; 15
        // or more always requests 15.
        val amount = if (categoryCount < 15) {
            categoryCount - 1
        } else {
            15
        }
        // Built without the logging client, so this request's body is not logged by the
        // interceptor set up in onCreate.
        val retrofit: Retrofit = Retrofit.Builder().baseUrl(Constants.triviaUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val api: ApiService = retrofit.create(ApiService::class.java)
        // Requests multiple-choice questions with text percent-encoded per RFC 3986, filtered by
        // the same category key and difficulty.
        val questionsCall: Call<QuizQuestions?>? = api.getQuizQuestions(SubjectAdapter.key, amount, DialogFragment.difficulty, "multiple", "url3986")
        questionsCall!!.enqueue(object : Callback<QuizQuestions?> {
            override fun onResponse(call: Call<QuizQuestions?>, response: Response<QuizQuestions?>) {
                Log.v("url-----", call.request().url.toString())
                try {
                    val quizQuestions: QuizQuestions? = response.body()
                    // Only a present body with response code 0 counts as success, and its results
                    // replace the list held by this activity.
                    if (quizQuestions?.responseCode != null && quizQuestions.responseCode == 0) {
                        mResultsArrayList = quizQuestions.results
                    } else {
                        // With no body or a non-zero response code there are no questions, so
                        // the result screen stays.
                        Toast.makeText(this@Result, "Bad Internet", Toast.LENGTH_LONG).show()
                        progressDialog!!.dismiss()
                        return
                    }
                } catch ( e: UnsupportedEncodingException) {
                }
                progressDialog!!.dismiss()
                val intent = Intent(this@Result, QuestionsActivity::class.java)
                val bundle = Bundle()
                // The list travels as a Serializable inside a nested bundle stored under the
                // BUNDLE extra.
                bundle.putSerializable("Questions", mResultsArrayList)
                intent.putExtra("BUNDLE", bundle)
                startActivity(intent)
                // Closing this screen means back navigation from the new quiz does not return to
                // the old result.
                finish()

            }
            override fun onFailure(call: Call<QuizQuestions?>, t: Throwable) {
                Toast.makeText(this@Result, "No Internet Connection", Toast.LENGTH_LONG).show()
                progressDialog!!.dismiss()
            }
        })
    }
    private fun pushResultsToFirebase() {
        // This listener stays attached until onDestroy and fires again after updateChildren
        // writes. The stored score then equals percentage, so isHigher is false and no further
        // write follows.
        scoreListener = databaseRef!!.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only an existing Quiz_score child is compared and updated; if the node has no
                // such child, nothing is written.
                for (child in snapshot.children){
                    if(child.key =="Quiz_score"){
                        // Only overwrite the stored score when the new one is higher
                        val storedScore = "${child.value}".toIntOrNull()
                        val newScore = percentage
                        val isHigher = if (storedScore != null && newScore != null) storedScore < newScore
                            else "${child.value}".compareTo("$percentage") < 0
                        if(isHigher){
                            val map : MutableMap<String,Any> = HashMap()
                            // The score is written as a string, which is why the stored value is
                            // parsed with toIntOrNull above.
                            map["Quiz_score"] = "$percentage"

                            databaseRef!!.updateChildren(map)
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                TODO("Not yet implemented")
            }

        })
    }
    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops the database from delivering changes to a listener whose activity
        // has been destroyed.
        scoreListener?.let { databaseRef!!.removeEventListener(it) }
    }

    /**
     * Caches the builder so repeated calls reuse one instance with the dialog layout already set.
     */
    private fun getDialogProgressBar(): AlertDialog.Builder? {
        if (builder == null) {
            builder = AlertDialog.Builder(this@Result)
            builder!!.setView(R.layout.dialog)
        }
        return builder
    }

}
