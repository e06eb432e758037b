/*
 * Robolectric tests of where the app's launch activity, Authentication, sends the user. Each test
 * checks that the package's launch intent names Authentication, then builds the activity from that
 * intent. With nobody signed in, the screen stays open and its button leads to LoginActivity.
 * After AppHost.signedInUser(), it finishes and AppHost.next gives MainActivity. AppHost.start()
 * runs before each test.
 */
package com.elsaTo.kiddash

import android.content.Intent
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = AppHost.start()

    private fun launch(): Authentication {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(Authentication::class.java.name, intent.component!!.className)
        // setup() runs create, start and resume, so any routing done in those callbacks has
        // happened before the test looks.
        return Robolectric.buildActivity(Authentication::class.java, intent).setup().get()
    }

    @Test
    fun nobodySignedInShowsTheScreenAndOpensLogin() {
        val screen = launch()
        assertFalse(screen.isFinishing)
        screen.findViewById<Button>(R.id.sent_to_login).performClick()
        assertEquals(LoginActivity::class.java.name, AppHost.next(screen)!!.component!!.className)
    }

    @Test
    fun signedInUserGoesStraightHome() {
        AppHost.signedInUser()
        val screen = launch()
        val next: Intent = AppHost.next(screen)!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
