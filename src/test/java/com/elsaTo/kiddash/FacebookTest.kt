/*
 * Drives the Facebook button on the Authentication screen without reaching Facebook. answer clicks
 * the button and takes the intent started for a result. It pulls the SDK's login request out of
 * that intent and sends back a result built from the request. Each test then checks the toast, the
 * Firebase user, the Users node and the next screen.
 */
package com.elsaTo.kiddash

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The test plays Facebook's login activity: it answers the SDK's request with the SDK's own result. */
@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    @Before
    fun setUp() = AppHost.start()

    private fun answer(result: (LoginClient.Request) -> LoginClient.Result, code: Int): Authentication {
        val screen = Robolectric.buildActivity(Authentication::class.java).setup().get()
        screen.findViewById<Button>(R.id.facebookSignIn).performClick()
        // The request is read from this same intent and the result is returned against it, so the
        // result arrives under the request code the screen started with.
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // The screen has to ask for at least email and public_profile.
        assertTrue(request.permissions.containsAll(listOf("email", "public_profile")))
        shadowOf(screen).receiveResult(started.intent, code, Intent().putExtra(LoginFragment.RESULT_KEY, result(request)))
        AppHost.idle()
        return screen
    }

    @Test
    fun tokenResultSignsInWritesTheUserAndOpensHome() {
        // Only the token string matters below: it reappears at the end of the stored ImageUrl.
        val token = AccessToken("fb-token-1", "000000000000000", "fb-user-1", listOf("email"), null, null, null, null, null, null)
        val screen = answer({ LoginClient.Result.createTokenResult(it, token) }, Activity.RESULT_OK)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val node = AppHost.node(uid)!!
        assertEquals(uid, node["id"])
        assertEquals("0", node["Quiz_score"])
        assertTrue((node["ImageUrl"] as String).endsWith("?access_token=fb-token-1"))
        assertEquals(MainActivity::class.java.name, AppHost.next(screen)!!.component!!.className)
        assertEquals("Facebook:Success", AppHost.toast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cancelResultToastsAndSignsNobodyIn() {
        answer({ LoginClient.Result.createCancelResult(it, "cancelled") }, Activity.RESULT_CANCELED)
        assertEquals("Facebook:Cancel", AppHost.toast())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun errorResultToastsTheError() {
        // The error comes with RESULT_OK, so the screen must go by the Result object rather than
        // the result code; it toasts with an "ERROR =" prefix and signs nobody in.
        answer({ LoginClient.Result.createErrorResult(it, "Login refused", null) }, Activity.RESULT_OK)
        assertTrue(AppHost.toast()!!.startsWith("ERROR =") && AppHost.toast()!!.contains("Login refused"))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
