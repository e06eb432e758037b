/*
 * Robolectric tests of the home screen, the leaderboard dialog, the profile screen and its edit
 * dialog, all run against a user that AppHost.signedInUser registers and gives a Users node. home
 * builds MainActivity and idles so the node's data has arrived; rows lays out a RecyclerView and
 * reads one text view from every row. The tests check what the screens show and the static
 * MainActivity fields filled from the node. They also check the toasts, the started intents and
 * the writes back to the database.
 */
package com.elsaTo.kiddash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = AppHost.start()

    private fun home(): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle()
        return home
    }

    /**
     * Measuring at 480 by 4000 pixels makes the list bind every row; a row off screen would have
     * no view holder, and the lookup below would fail on it.
     */
    private fun rows(list: RecyclerView, id: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    @Test
    fun homeShowsTheUserAndTheSubjects() {
        val uid = AppHost.signedInUser(name = "Ada", score = "42")
        val home = home()
        assertEquals("Ada", home.findViewById<TextView>(R.id.m_username).text)
        // The node's strings are copied into static MainActivity fields, which the profile tests
        // below show being read later.
        assertEquals(listOf("Ada", "42", "ImageUrl"), listOf(MainActivity.S_username, MainActivity.S_Quiz_score, MainActivity.S_profilePic))
        assertTrue(MainActivity.S_email!!.endsWith("@kids.test"))
        // The progress dialog must be hidden once the user's data is shown.
        assertFalse(home.progressDialog!!.isShowing)
        val subjects = home.findViewById<RecyclerView>(R.id.subRecyclerview)
        assertEquals(listOf("Mathematics", "Polities", "History", "Geography", "Computer", "Mythology", "Art", "Nature"), rows(subjects, R.id.subName))
        // Subject images load on another thread, so the test polls for up to ten seconds until the
        // first row has a drawable.
        AppHost.idleUntil { subjects.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.subImage).drawable != null }
        assertNotNull(subjects.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.subImage).drawable)
        home.findViewById<View>(R.id.m_profilePic).performClick()
        assertEquals(ProfileActivity::class.java.name, AppHost.next(home)!!.component!!.className)
        home.findViewById<View>(R.id.leadingBoard).performClick()
        AppHost.idle()
        assertTrue(home.supportFragmentManager.findFragmentByTag("Leading Board") is LeadingBoardDialog)
        // A home screen that is gone no longer follows the user's record.
        val gone = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.idle()
        gone.destroy()
        // The update comes after destroy, so the old name must stay; a listener left attached
        // would overwrite it.
        FirebaseDatabase.getInstance().getReference("Users").child(uid).updateChildren(mapOf("Username" to "Bea"))
        AppHost.idle()
        assertEquals("Ada", gone.get().findViewById<TextView>(R.id.m_username).text)
    }

    @Test
    fun homeWithoutNetworkSaysSo() {
        AppHost.signedInUser()
        val connectivity = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // A null active network makes the device look offline; the home screen must then toast and
        // still hide its progress dialog.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        val home = home()
        assertEquals("No Internet", AppHost.toast())
        assertFalse(home.progressDialog!!.isShowing)
    }

    @Test
    fun leaderboardListsHighestScoreFirstAndFollowsChanges() {
        val users = FirebaseDatabase.getInstance().getReference("Users")
        // Clearing Users leaves only the three nodes below on the board.
        users.setValue(null)
        val nine = AppHost.signedInUser(name = "Nine", score = "9")
        AppHost.signedInUser(name = "Hundred", score = "100")
        val player = AppHost.signedInUser(name = "SeventyThree", score = "73")
        val home = home()
        home.findViewById<View>(R.id.leadingBoard).performClick()
        AppHost.idle()
        val dialog = home.supportFragmentManager.findFragmentByTag("Leading Board") as LeadingBoardDialog
        val board = dialog.dialog!!.findViewById<RecyclerView>(R.id.leadingBoardRecyclerview)
        // Scores sort as numbers, giving 100, 73, 9; compared as strings, "9" would come first and
        // "100" last.
        assertEquals(listOf("100", "73", "9"), rows(board, R.id.score))
        assertEquals(listOf("Hundred", "SeventyThree", "Nine"), rows(board, R.id.name))
        // Raising Nine to 200 while the dialog is open must reorder the rows at once, so the board
        // follows live changes.
        users.child(nine).updateChildren(mapOf("Quiz_score" to "200"))
        AppHost.idle()
        assertEquals(listOf("Nine", "Hundred", "SeventyThree"), rows(board, R.id.name))
        dialog.dismiss()
        AppHost.idle()
        // 15 correct answers give a score of 100, above the player's 73, so it is stored; the
        // dismissed dialog's list must not be given a new adapter for that change.
        val shown = board.adapter
        Robolectric.buildActivity(Result::class.java, Intent().putExtra("CorrectAnswer", 15)).setup()
        AppHost.idle()
        assertEquals("100", AppHost.node(player)!!["Quiz_score"])
        assertSame(shown, board.adapter)
    }

    private fun profile(): Pair<MainActivity, ProfileActivity> {
        val home = home()
        home.findViewById<View>(R.id.m_profilePic).performClick()
        // The profile is built from the exact intent that the home screen started.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, AppHost.next(home)).setup().get()
        return home to profile
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsTheUserAndItsActions() {
        AppHost.signedInUser(name = "Ada", score = "55")
        val (home, profile) = profile()
        assertEquals(listOf("Ada", MainActivity.S_email, "55"), listOf(R.id.username, R.id.email, R.id.quizscore).map { text(profile, it) })
        // Toasts are reset before each click so that each button's own toast is checked.
        for (id in listOf(R.id.contact_us, R.id.rate_us)) {
            ShadowToast.reset()
            profile.findViewById<View>(id).performClick()
            assertEquals("Feature Not yet Ready", AppHost.toast())
        }
        profile.findViewById<View>(R.id.invite_friends).performClick()
        val chooser = AppHost.next(profile)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Invite wraps a plain-text share that names the app in a chooser.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("KidDash"))
        profile.findViewById<View>(R.id.log_out).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(Authentication::class.java.name, AppHost.next(profile)!!.component!!.className)
        // Logging out finishes the home screen as well as the profile.
        assertTrue(home.isFinishing && profile.isFinishing)

        // With no score in the static field, the profile falls back to "0".
        MainActivity.S_Quiz_score = null
        val unknown = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("0", text(unknown, R.id.quizscore))
        unknown.findViewById<View>(R.id.finish).performClick()
        assertTrue(unknown.isFinishing)
    }

    private fun editor(profile: ProfileActivity): EditProfileDialog {
        profile.findViewById<View>(R.id.editProfile).performClick()
        AppHost.idle()
        return profile.supportFragmentManager.findFragmentByTag("EditProfileDialog") as EditProfileDialog
    }

    @Test
    fun editProfileSavesTheTrimmedName() {
        val uid = AppHost.signedInUser(name = "Ada")
        val (_, profile) = profile()
        val editor = editor(profile)
        val name = editor.dialog!!.findViewById<EditText>(R.id.MUSERNAME)
        assertEquals("Ada", name.text.toString())
        // Surrounding spaces must be trimmed before saving, so "  Zed  " is stored as "Zed".
        name.setText("  Zed  ")
        editor.dialog!!.findViewById<Button>(R.id.SUBMIT).performClick()
        AppHost.idle()
        // Without a picture the dialog toasts "No Image Selected", yet it still saves the name,
        // shows it on the profile and closes.
        assertTrue(ShadowToast.showedToast("No Image Selected"))
        assertEquals("Update Successful", AppHost.toast())
        assertEquals("Zed", AppHost.node(uid)!!["Username"])
        assertEquals("Zed", text(profile, R.id.username))
        assertNull(profile.supportFragmentManager.findFragmentByTag("EditProfileDialog"))
    }

    @Test
    fun editProfileUploadsAChosenPicture() {
        val uid = AppHost.signedInUser(name = "Ada")
        val (_, profile) = profile()
        val editor = editor(profile)
        val picture = File(profile.cacheDir, "picked.png")
        // The bytes of a bundled drawable are copied to a cache file, whose file Uri comes back as
        // the chooser's result.
        picture.writeBytes(profile.resources.openRawResource(R.drawable.art).readBytes())
        val image = editor.dialog!!.findViewById<ImageView>(R.id.MPROFILEPIC)
        val placeholder = image.drawable
        image.performClick()
        val chooser = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The dialog must show the chosen picture as a bitmap in place of its placeholder.
        assertNotSame(placeholder, image.drawable)
        assertTrue(image.drawable is BitmapDrawable)
        editor.dialog!!.findViewById<Button>(R.id.SUBMIT).performClick()
        AppHost.idle()
        assertEquals("Update Successful", AppHost.toast())
        val url = AppHost.node(uid)!!["ImageUrl"] as String
        // The stored ImageUrl must resolve to the same bytes that were picked.
        assertArrayEquals(picture.readBytes(), profile.contentResolver.openInputStream(Uri.parse(url))!!.readBytes())
    }
}
