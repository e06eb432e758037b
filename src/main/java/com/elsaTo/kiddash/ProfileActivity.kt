/*
 * Profile screen that shows the user details MainActivity cached in its companion properties and
 * routes its menu taps through a single onClick keyed on view id. Logging out signs out of
 * Firebase Auth, opens Authentication, and finishes both the stored MainActivity and this screen.
 * Implementing EditProfileDialog.ReloadActivity lets the edit dialog ask this screen to re-run
 * init and show the companion values again.
 */
package com.elsaTo.kiddash

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class ProfileActivity : AppCompatActivity(), View.OnClickListener,
    EditProfileDialog.ReloadActivity {
    private var mProfileDetails: TextView? = null
    private var logOut: TextView? = null
    private var inviteFriends: TextView? = null
    private var contactUs: TextView? = null
    private var rateUs: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        init()

        findViewById<RelativeLayout>(R.id.finish).setOnClickListener{ finish() }
        logOut!!.setOnClickListener(this)
        inviteFriends!!.setOnClickListener(this)
        rateUs!!.setOnClickListener(this)
        contactUs!!.setOnClickListener(this)
        // These !! calls rely on init having looked up every view first.
        mProfileDetails!!.setOnClickListener(this)
    }

    /**
     * Also called from reloadProfileActivity, so it re-reads both the views and the companion
     * fields each time.
     */
    private fun init() {
        logOut = findViewById(R.id.log_out)
        inviteFriends = findViewById(R.id.invite_friends)
        contactUs = findViewById(R.id.contact_us)
        rateUs = findViewById(R.id.rate_us)
        mProfileDetails = findViewById(R.id.editProfile)
        // S_Quiz_score doubles as the loaded marker: when it is null, name, email and picture keep
        // their layout defaults and the score shows "0".
        if (MainActivity.S_Quiz_score != null) {
            findViewById<TextView>(R.id.username).text = MainActivity.S_username
            findViewById<TextView>(R.id.email).text = MainActivity.S_email
            Picasso.get().load(MainActivity.S_profilePic)
                .error(R.drawable.ic_baseline_person_24)
                .into(findViewById<CircleImageView>(R.id.profilepic))
            findViewById<TextView>(R.id.quizscore).text = MainActivity.S_Quiz_score
        }else{findViewById<TextView>(R.id.quizscore).text = "0"}
    }

    override fun onClick(view: View?) {
        // One handler serves five views; the back button has its own lambda.
        when (view!!.id) {
            R.id.editProfile -> {
                val dialog = EditProfileDialog()
                dialog.show(supportFragmentManager, "EditProfileDialog")
            }
            R.id.log_out -> {
                FirebaseAuth.getInstance().signOut()
                val intent = Intent(this@ProfileActivity, Authentication::class.java)
                startActivity(intent)
                // mactivity is the last MainActivity created; finishing it keeps the home screen
                // out of the back stack under Authentication.
                val activity = MainActivity.mactivity.instance
                activity.finish()
                finish()
            }
            R.id.contact_us ->
                Toast.makeText(this, "Feature Not yet Ready", Toast.LENGTH_LONG).show()
            R.id.rate_us ->
                Toast.makeText(this, "Feature Not yet Ready", Toast.LENGTH_LONG).show()
            R.id.invite_friends ->
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    val shareSub = "KidDash, We Have Fun While Learning"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
                    val shareBody = """
                        I recommend KidDash for you and your kids 

                        https://play.google.com/store/apps/details?id=com.elsaTo.kiddash
                        """.trimIndent()
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                    startActivity(Intent.createChooser(shareIntent, "choose one"))
                } catch (e: java.lang.Exception) {
                }
        }
    }

    /**
     * Invoked through the ReloadActivity interface and re-reads whatever the companion fields hold
     * at that moment.
     */
    override fun reloadProfileActivity() {
        init()
    }
}
