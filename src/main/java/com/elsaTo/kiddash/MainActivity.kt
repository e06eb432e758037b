/*
 * Home screen that lists a fixed set of subjects, loads the signed-in user's record from
 * "Users/<uid>" and opens the profile screen or the leaderboard dialog on tap. The user fields are
 * copied into companion properties so ProfileActivity can read them without its own database call.
 * The activity also stores itself in the companion so ProfileActivity can finish it on logout. A
 * progress dialog covers the screen until the profile image URL arrives, the read fails, or the
 * device is found offline.
 */
package com.elsaTo.kiddash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.elsaTo.kiddash.Adapter.SubjectAdapter
import com.elsaTo.kiddash.Model.Subject
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class  MainActivity : AppCompatActivity() {
    /**
     * Read once at construction via init; getUserDetails needs it non-null.
     */
    var mUser:FirebaseUser?


    private lateinit var layoutManager: LinearLayoutManager
    var database: DatabaseReference? = null
    private lateinit var subjectAdapter: SubjectAdapter
    private lateinit var mRecyclerView: RecyclerView
    var progressDialog: AlertDialog? = null
    var builder: AlertDialog.Builder? = null
    private var userListener: ValueEventListener? = null

    init {
        mUser = FirebaseAuth.getInstance().currentUser
    }

    /**
     * Shared across screens; ProfileActivity treats a null S_Quiz_score as "details not loaded
     * yet".
     */
    companion object {
        var S_username: String? = null
        var S_email: String? = null
        var S_profilePic: String? = null
        var S_Quiz_score: String? = null
        /**
         * Set in onCreate; reading it before any MainActivity has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mactivity: MainActivity
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mactivity = this
        mRecyclerView = findViewById(R.id.subRecyclerview)

        // Shown at once; dismissed in the offline branch, in onCancelled, or when the ImageUrl
        // child is read.
        progressDialog = dialogProgressBar.create()
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.show()

        layoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = layoutManager

        subjectAdapter = SubjectAdapter(arrayItems(), this, supportFragmentManager)
        mRecyclerView.adapter = subjectAdapter

        val profilePic = findViewById<CircleImageView>(R.id.m_profilePic)
        profilePic.setOnClickListener {
            startActivity(Intent(this@MainActivity, ProfileActivity::class.java))
        }

        // Checked only at startup; when offline, no listener is attached and the user fields stay
        // as they were.
        if (isNetworkAvailable()) {
            getUserDetails()
        } else {
            progressDialog!!.dismiss()
            Toast.makeText(this, "No Internet", Toast.LENGTH_LONG).show()
        }

        findViewById<LinearLayout>(R.id.leadingBoard).setOnClickListener {
            LeadingBoardDialog().show(supportFragmentManager, "Leading Board")
        }
    }

    private fun getUserDetails() {
        val database = FirebaseDatabase.getInstance().getReference("Users")
        // Kept in the field so onDestroy removes the listener from this same child path.
        this.database = database.child(mUser!!.uid)
        userListener = this.database!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Walks the user node's children and matches each key by name; other keys are
                // ignored. Values go through toString, so a numeric Quiz_score of 42 is stored as
                // "42".
                for (snapshot in dataSnapshot.children) {
                    if (snapshot.key == "Username") {
                        S_username = snapshot.value.toString()
                        val m_username = findViewById<TextView>(R.id.m_username)
                        m_username.text = S_username
                    }
                    if (snapshot.key == "email") S_email = snapshot.value.toString()
                    if (snapshot.key == "Quiz_score") S_Quiz_score = snapshot.value.toString()
                    if (snapshot.key == "ImageUrl") {
                        S_profilePic = snapshot.value.toString()
                        Picasso.get().load(S_profilePic)
                            .error(R.drawable.ic_baseline_person_24)
                            .into(findViewById<CircleImageView>(R.id.m_profilePic))
                        // Dismissal depends on the ImageUrl key, so a user record without it
                        // leaves the progress dialog up.
                        progressDialog!!.dismiss()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@MainActivity, "error No Internet ", Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
                Log.d("TAG", "onCancelled: Failed because ${databaseError.message}")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // database stays null when getUserDetails never ran, and the call then does nothing.
        userListener?.let { database?.removeEventListener(it) }
    }

    /**
     * Eight subjects in display order, each pairing a label with a drawable.
     */
    private fun arrayItems(): ArrayList<Subject> {
        val subs = ArrayList<Subject>()
        subs.add(Subject("Mathematics", R.drawable.maths))
        subs.add(Subject("Polities", R.drawable.chemistry))
        subs.add(Subject("History", R.drawable.history))
        subs.add(Subject("Geography", R.drawable.geography))
        subs.add(Subject("Computer", R.drawable.computer))
        subs.add(Subject("Mythology", R.drawable.mythology))
        subs.add(Subject("Art", R.drawable.art))
        subs.add(Subject("Nature", R.drawable.nature))
        return subs
    }

    /**
     * Returns the companion's mactivity, which is the most recently created MainActivity and not
     * necessarily this one.
     */
    val instance: MainActivity
        get() = mactivity


    /**
     * A non-null activeNetworkInfo only means a default network exists; it does not test whether
     * the internet is reachable.
     */
    private fun isNetworkAvailable(): Boolean {
        var connected = false
        val manager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val infos = manager.activeNetworkInfo
        if (infos != null) {
            connected = true
        }
        return connected
    }

    /**
     * Creates the builder on first use and caches it, so each create() gives a new dialog from the
     * same builder.
     */
    private val dialogProgressBar: AlertDialog.Builder
        get() {
            if (builder == null) {
                builder = AlertDialog.Builder(this)
                builder!!.setView(R.layout.dialog)
            }
            return builder as AlertDialog.Builder
        }
}
