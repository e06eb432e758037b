/*
 * Robolectric tests of the quiz flow, run against a TriviaServer that records each request path;
 * its address reaches the app through the trivia.url system property. choose goes from a subject
 * row through the difficulty dialog, after which the app asks api_count.php, then api.php, and
 * opens QuestionsActivity; questionsOf unwraps the questions from that intent. quiz starts
 * QuestionsActivity from a given list, and result starts the Result screen with a count of correct
 * answers.
 */
package com.elsaTo.kiddash

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elsaTo.kiddash.API.trivia_api.ResultModel
import com.elsaTo.kiddash.Adapter.SubjectAdapter
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trivia.TriviaServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    /**
     * This is a var because one test replaces the server; whichever server is in use gets closed
     * after each test.
     */
    private var server = TriviaServer()

    @Before
    fun setUp() {
        AppHost.start()
        System.setProperty("trivia.url", server.url)
    }

    @After
    fun tearDown() = server.close()

    /** Taps subject row [row] on the home screen, then [difficulty] in the dialog it opens. */
    private fun choose(row: Int, difficulty: Int): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle()
        home.findViewById<RecyclerView>(R.id.subRecyclerview).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        AppHost.idle()
        // The difficulty dialog is the app's own DialogFragment class, added under that tag.
        val chooser = home.supportFragmentManager.findFragmentByTag("DialogFragment") as DialogFragment
        chooser.dialog!!.findViewById<TextView>(difficulty).performClick()
        return home
    }

    private fun questionsOf(intent: Intent?): ArrayList<*> {
        assertEquals(QuestionsActivity::class.java.name, intent!!.component!!.className)
        return intent.getBundleExtra("BUNDLE")!!.getSerializable("Questions") as ArrayList<*>
    }

    @Test
    fun choosingASubjectAndDifficultyAsksForItsQuestionsAndOpensTheQuiz() {
        AppHost.signedInUser()
        val home = choose(0, R.id.easy)
        var next: Intent? = null
        // The requests finish on other threads, so the test polls until the quiz screen is started
        // and keeps its intent.
        AppHost.idleUntil { AppHost.next(home)?.also { next = it } != null }
        // Row 0 is category 19, and the choice is kept in the static SubjectAdapter.key.
        assertEquals(19, SubjectAdapter.key)
        assertEquals(15, questionsOf(next).size)
        // The count request comes first; with enough questions, 15 are asked for, as multiple
        // choice and URL-encoded.
        assertEquals(
            listOf("/api_count.php?category=19", "/api.php?category=19&amount=15&difficulty=easy&type=multiple&encode=url3986"),
            server.requests
        )
        // Fewer than 15 questions: one less than the count is asked for.
        val politics = choose(1, R.id.medium)
        // For category 24 at medium the server has fewer than 15 questions, and the request asks
        // for 2.
        AppHost.idleUntil { AppHost.next(politics)?.also { next = it } != null }
        assertEquals(2, questionsOf(next).size)
        assertEquals("/api.php?category=24&amount=2&difficulty=medium&type=multiple&encode=url3986", server.requests.last())
    }

    @Test
    fun aBadResponseCodeOrNoServerToastsInstead() {
        server.close()
        // With only one hard question for category 19 on the server, the choice ends in the toast
        // "Low Internet Try Again" and no quiz.
        server = TriviaServer("""{"19":{"hard":[["Q","A","B","C","D"]]}}""")
        System.setProperty("trivia.url", server.url)
        AppHost.signedInUser()
        val home = choose(0, R.id.hard)
        AppHost.idleUntil { AppHost.toast() != null }
        assertEquals("Low Internet Try Again", AppHost.toast())
        // With no server listening, the request itself fails and the toast becomes "No Internet
        // connection".
        server.close()
        choose(0, R.id.hard)
        AppHost.idleUntil { AppHost.toast() != "Low Internet Try Again" }
        assertEquals("No Internet connection", AppHost.toast())
        assertEquals(null, AppHost.next(home))
        // An error status, for the count or for the questions, toasts as well.
        server = TriviaServer()
        ShadowToast.reset()
        // The none/ path makes the server answer with an error status, here already for the count
        // request.
        System.setProperty("trivia.url", server.url + "none/")
        choose(0, R.id.hard)
        AppHost.idleUntil { AppHost.toast() != null }
        assertEquals("No Internet connection", AppHost.toast())
        ShadowToast.reset()
        System.setProperty("trivia.url", server.url)
        choose(0, R.id.hard)
        // The URL changes right after the click, so the count still succeeds and only the
        // questions request meets the error, which gives the other toast.
        System.setProperty("trivia.url", server.url + "none/")
        AppHost.idleUntil { AppHost.toast() != null }
        assertEquals("Low Internet Try Again", AppHost.toast())
    }

    private fun parse(json: String): ArrayList<ResultModel> =
        Gson().fromJson(json, object : com.google.gson.reflect.TypeToken<ArrayList<ResultModel>>() {}.type)

    /**
     * The questions come URL-encoded, as the app asks the server for them, and the screen must
     * show them decoded.
     */
    private val questions = parse(
        """[{"question":"What%20is%202%20%2B%203%3F","correct_answer":"5","incorrect_answers":["4","6","7"]},
            {"question":"Which%20is%20a%20fruit%3F","correct_answer":"Apple","incorrect_answers":["Chair","Car","Shoe"]}]"""
    )

    /**
     * The list goes in a Bundle under "Questions", inside the intent under "BUNDLE", the same
     * layout that questionsOf reads.
     */
    private fun quiz(list: ArrayList<ResultModel> = questions): QuestionsActivity {
        val bundle = Bundle().apply { putSerializable("Questions", list) }
        val intent = Intent().putExtra("BUNDLE", bundle)
        return Robolectric.buildActivity(QuestionsActivity::class.java, intent).setup().get()
    }

    private fun QuestionsActivity.answers() = listOf(R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4).map { findViewById<Button>(it) }
    private fun QuestionsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Button.color() = (background as? ColorDrawable)?.color

    @Test
    fun takingTheQuizMarksPicksCountsAndSubmits() {
        val quiz = quiz()
        assertEquals("What is 2 + 3?", quiz.text(R.id.questions))
        // Each answer text is a four-character label followed by the option; the options are
        // compared as a set, so which button holds the right one is left open.
        assertEquals(listOf("A.  ", "B.  ", "C.  ", "D.  "), quiz.answers().map { it.text.substring(0, 4) })
        assertEquals(setOf("4", "5", "6", "7"), quiz.answers().map { it.text.substring(4) }.toSet())
        val right = quiz.answers().first { it.text.endsWith("5") }
        right.performClick()
        assertEquals(quiz.getColor(R.color.green), right.color())
        // The right pick turns green and all four buttons are disabled, so a second pick can't
        // change the score.
        assertTrue(quiz.answers().none { it.isEnabled })
        quiz.findViewById<View>(R.id.nextQuestion).performClick()
        // After the first question the counter reads 02/02, and one correct answer shows as 01/02.
        assertEquals("02/02", quiz.text(R.id.numOfQuestion))
        assertEquals("01/02", quiz.text(R.id.score))
        assertEquals("Which is a fruit?", quiz.text(R.id.questions))
        assertTrue(quiz.answers().all { it.isEnabled })
        assertEquals(View.GONE, quiz.findViewById<View>(R.id.nextQuestion).visibility)
        val wrong = quiz.answers().first { it.text.endsWith("Car") }
        wrong.performClick()
        assertEquals(quiz.getColor(R.color.Red), wrong.color())
        // A wrong pick turns red, and the right option's text turns green to show it.
        assertEquals(quiz.getColor(R.color.green), quiz.answers().first { it.text.endsWith("Apple") }.currentTextColor)
        quiz.findViewById<View>(R.id.submit).performClick()
        val result = AppHost.next(quiz)!!
        assertEquals(Result::class.java.name, result.component!!.className)
        // Submitting carries the count of correct answers, here 1 of 2, to the Result screen.
        assertEquals(1, result.getIntExtra("CorrectAnswer", -1))
    }

    @Test
    fun anOptionThatOnlyHoldsTheAnswerIsWrong() {
        // Clicking "150" must turn it red, and only "15" may turn green; "150" and "1500" both
        // contain the answer, so a match by containment would colour them too.
        val quiz = quiz(parse("""[{"question":"Q","correct_answer":"15","incorrect_answers":["150","1500","5"]}]"""))
        val wrong = quiz.answers().first { it.text.endsWith("150") }
        wrong.performClick()
        assertEquals(quiz.getColor(R.color.Red), wrong.color())
        assertEquals(listOf("15"), quiz.answers().filter { it.currentTextColor == quiz.getColor(R.color.green) }.map { it.text.substring(4) })
    }

    @Test
    fun quittingAsksFirstAndTheTimerEnds() {
        val quiz = quiz()
        quiz.findViewById<View>(R.id.previousQuestion).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to quit", ask.findViewById<TextView>(android.R.id.message)!!.text)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals(Result::class.java.name, AppHost.next(quiz)!!.component!!.className)

        // The countdown runs 200 seconds, 03:20, then asks.
        val timed = quiz()
        // After 199 seconds the latest dialog is still the earlier quit dialog; two more seconds
        // pass the 200-second mark, and the "Time elapsed" dialog shows while the quiz stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(199))
        assertEquals(ask, ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val elapsed = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(elapsed.isShowing)
        assertEquals("Time elapsed", elapsed.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(timed.isFinishing)
    }

    private fun result(correct: Int): com.elsaTo.kiddash.Result =
        Robolectric.buildActivity(com.elsaTo.kiddash.Result::class.java, Intent().putExtra("CorrectAnswer", correct)).setup().get()

    @Test
    fun resultShowsTheScoreAndKeepsOnlyAHigherOne() {
        val low = AppHost.signedInUser(score = "9")
        // 11 of 15 gives 11 * 100 / 15 = 73.3, shown as 73% and stored as "73" over "9"; compared
        // as strings, "9" would win.
        val screen = result(11)
        AppHost.idle()
        assertEquals("73%", screen.findViewById<TextView>(R.id.percentage).text)
        assertEquals("11/15", screen.findViewById<TextView>(R.id.time_taken).text)
        assertEquals("73", AppHost.node(low)!!["Quiz_score"])
        // With 80 stored, the new 73 is lower and the old score stays.
        val high = AppHost.signedInUser(score = "80")
        result(11)
        AppHost.idle()
        assertEquals("80", AppHost.node(high)!!["Quiz_score"])
        screen.findViewById<Button>(R.id.menuButton).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tryAgainFetchesANewQuizForTheSameChoice() {
        AppHost.signedInUser()
        SubjectAdapter.key = 25
        // Try again reuses the static category and difficulty, so setting them here stands for an
        // earlier choice.
        DialogFragment.difficulty = "hard"
        val screen = result(3)
        screen.findViewById<Button>(R.id.tryAgainButton).performClick()
        var next: Intent? = null
        AppHost.idleUntil { AppHost.next(screen)?.also { next = it } != null }
        assertEquals(2, questionsOf(next).size)
        assertEquals("/api.php?category=25&amount=2&difficulty=hard&type=multiple&encode=url3986", server.requests.last())
        // No questions to give, or an error status: the result screen stays.
        SubjectAdapter.key = 99
        val empty = result(3)
        empty.findViewById<Button>(R.id.tryAgainButton).performClick()
        AppHost.idleUntil { AppHost.toast() != null }
        assertEquals("Bad Internet", AppHost.toast())
        assertEquals(null, AppHost.next(empty))
        assertFalse(empty.isFinishing || empty.progressDialog!!.isShowing)
        // An error status gives "No Internet connection" instead.
        System.setProperty("trivia.url", server.url + "none/")
        val failed = result(3)
        failed.findViewById<Button>(R.id.tryAgainButton).performClick()
        AppHost.idleUntil { AppHost.toast() != "Bad Internet" }
        assertEquals("No Internet connection", AppHost.toast())
    }
}
