package com.elsaTo.kiddash

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/**
 * Plays the part of Android around the app: starts the manifest's content providers as Android
 * does at start (Robolectric doesn't), and tells Retrofit it runs on Android's VM, so that its
 * callbacks come on the main thread as they do on a device.
 */
object AppHost {
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.elsaTo.kiddash.com.squareup.picasso")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.elsaTo.kiddash.FacebookInitProvider")
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Runs the main looper until [done] holds, waiting for network and image threads up to ten
     * seconds; the clock moves on too, for Picasso's batched deliveries.
     */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done() || System.currentTimeMillis() > end) break
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Registers and signs in a user, with the node the app writes at sign-up; returns the uid. */
    fun signedInUser(name: String = "Ada", score: String = "0"): String {
        val email = "${UUID.randomUUID()}@kids.test"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseDatabase.getInstance().getReference("Users").child(uid).setValue(
            mapOf("id" to uid, "Username" to name, "ImageUrl" to "ImageUrl", "Quiz_score" to score, "email" to email)
        )
        idle()
        return uid
    }

    fun node(uid: String): Map<*, *>? {
        var value: Map<*, *>? = null
        FirebaseDatabase.getInstance().getReference("Users/$uid").addValueEventListener(object :
            com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                value = snapshot.value as Map<*, *>?
            }

            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        return value
    }
}
