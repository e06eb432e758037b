/*
 * Robolectric tests for the sign-up and login screens, driven through their views as a user would.
 * Each test types and clicks through fill, which idles the main looper so Firebase callbacks have
 * run. It then checks the toast, the next started activity, whether the screen finishes, the
 * signed-in Firebase user and the Users node. AppHost.start runs before each test and signs out,
 * so no user carries over.
 */
package com.elsaTo.kiddash

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit makes a new instance for each test, so each test registers a fresh address and never
     * meets an account made by another test.
     */
    private val email = "${UUID.randomUUID()}@kids.test"

    @Before
    fun setUp() = AppHost.start()

    /**
     * Idling after the click is needed because auth and database results arrive as posted
     * callbacks; without it every assertion would see the screen before they ran.
     */
    private fun <T : Activity> fill(activity: T, vararg fields: Pair<Int, String>, submit: Int): T {
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
        activity.findViewById<Button>(submit).performClick()
        AppHost.idle()
        return activity
    }

    private fun register(name: String, mail: String, password: String) = fill(
        Robolectric.buildActivity(Sign_up::class.java).setup().get(),
        R.id.Username to name, R.id.Email to mail, R.id.password to password, submit = R.id.register
    )

    @Test
    fun registerCreatesTheAccountAndItsNodeThenOpensLogin() {
        val first = register("Ada", email, "secret1")
        assertEquals(LoginActivity::class.java.name, AppHost.next(first)!!.component!!.className)
        assertTrue(first.isFinishing)
        val firstUid = FirebaseAuth.getInstance().currentUser!!.uid
        val other = "${UUID.randomUUID()}@kids.test"
        register("Bob", other, "secret2")
        val secondUid = FirebaseAuth.getInstance().currentUser!!.uid
        // A second registration replaces the current user, so the two uids must differ and each
        // gets its own node.
        assertNotEquals(firstUid, secondUid)
        // The node keeps the score as the string "0" and the literal "ImageUrl" as its picture.
        assertEquals(
            mapOf("id" to firstUid, "Username" to "Ada", "ImageUrl" to "ImageUrl", "Quiz_score" to "0", "email" to email),
            AppHost.node(firstUid)
        )
        assertEquals("Bob", AppHost.node(secondUid)!!["Username"])
    }

    @Test
    fun registerRefusesMissingFieldsShortPasswordsAndTakenEmails() {
        register("", email, "secret1")
        assertEquals("Fill Missing Fields", AppHost.toast())
        // A five-character password is refused, while the seven-character "secret1" goes through.
        register("Ada", email, "12345")
        assertEquals("Password must be up to seven digits", AppHost.toast())
        // The started intent is taken here so that the null checked below concerns only the
        // duplicate attempt.
        AppHost.next(register("Ada", email, "secret1"))
        val again = register("Ada", email, "secret1")
        assertTrue(AppHost.toast()!!.startsWith("error = ") && AppHost.toast()!!.contains(email))
        assertEquals(null, AppHost.next(again))
        register("Ada", "not-an-email", "secret1")
        assertTrue(AppHost.toast()!!.startsWith("error = "))
    }

    @Test
    fun googleSignInResultWithoutAccountToasts() {
        val screen = Robolectric.buildActivity(Sign_up::class.java).setup().get()
        // Request code 111 with a cancelled result and no data carries no account, so the screen
        // only toasts.
        shadowOf(screen).callOnActivityResult(111, Activity.RESULT_CANCELED, null)
        assertEquals("Error occurred while signing in", AppHost.toast())
    }

    private fun login(mail: String, password: String) = fill(
        Robolectric.buildActivity(LoginActivity::class.java).setup().get(),
        R.id.Email to mail, R.id.password to password, submit = R.id.login
    )

    @Test
    fun signInChecksTheDetailsAndOpensHome() {
        // Creating the user signs it in, so signing out leaves the sign-in to the login screen.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()
        login(email, "")
        assertEquals("Empty email address or password", AppHost.toast())
        val wrong = login(email, "secret2")
        assertEquals("Invalid Login Details", AppHost.toast())
        assertEquals(null, AppHost.next(wrong))
        val right = login(email, "secret1")
        assertEquals(MainActivity::class.java.name, AppHost.next(right)!!.component!!.className)
        assertTrue(right.isFinishing)
    }

    @Test
    fun loginScreenOpensRegisterAndBackFinishesIt() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.findViewById<TextView>(R.id.registerHere).performClick()
        assertEquals(Sign_up::class.java.name, AppHost.next(screen)!!.component!!.className)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
