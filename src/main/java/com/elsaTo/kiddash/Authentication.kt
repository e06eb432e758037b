/*
 * Signs a user in with Facebook, turns the Facebook access token into a Firebase credential,
 * writes a profile record under Users/<uid> in the Realtime Database, and then opens MainActivity.
 * The Facebook result returns through onActivityResult, which hands it to mCallbackManager so that
 * the callback registered on the sign-in button runs. On success that callback calls
 * handlingAuthenticationWithToken, which calls updateUiToFirebase. onStart skips this screen when
 * a Firebase user is already signed in.
 */
package com.elsaTo.kiddash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class Authentication : AppCompatActivity() {

    /**
     * Tag for every log line here, taken from the class's canonical name.
     */
    private val TAG: String = this::class.java.canonicalName
    var auth: FirebaseAuth? = null
    var builder: AlertDialog.Builder? = null
    var progressDialog: AlertDialog? = null
    /**
     * Created in onCreate before any click can register a callback with it, and read in
     * onActivityResult.
     */
    private lateinit var mCallbackManager : CallbackManager
    var mFirebaseUser: FirebaseUser? = null
    var mDataBase: DatabaseReference? = null
    var accessToken: AccessToken? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        auth = FirebaseAuth.getInstance()
        progressDialog = dialogProgressBar!!.create()
        mCallbackManager = CallbackManager.Factory.create()
        accessToken = AccessToken.getCurrentAccessToken()
        findViewById<Button>(R.id.sent_to_login).setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }




        //facebook login
        findViewById<View>(R.id.facebookSignIn).setOnClickListener {
            // Opens the Facebook login flow asking for the email and public_profile permissions;
            // its outcome comes back through onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
            // The callback is registered on the same mCallbackManager that onActivityResult
            // forwards to, so it receives the result of the login started just above.
            LoginManager.getInstance().registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Log.d(TAG, "facebook:onSuccess");
                    handlingAuthenticationWithToken(loginResult.accessToken)
                }

                override fun onCancel() {
                    Log.d(TAG, "facebook:onCancel");
                    Toast.makeText(this@Authentication,"Facebook:Cancel" , Toast.LENGTH_SHORT).show()
                }

                override fun onError(error: FacebookException) {
                    Log.d(TAG, "facebook:onError", error)
                    Toast.makeText(this@Authentication,"ERROR =$error" , Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Builds the record for Users/<uid> from the Firebase user. ImageUrl appends the Facebook
     * token to the photo URL: a photoUrl of "p" and a token of "t" give "p?access_token=t".
     */
    private fun updateUiToFirebase(mUser: FirebaseUser, token: String) {
        mDataBase = FirebaseDatabase.getInstance().getReference("Users")
            .child(mUser.uid)
        val map = HashMap<String, String?>()
        map["id"] = mUser.uid
        map["Username"] = mUser.displayName
        map["ImageUrl"] = "${mUser.photoUrl}?access_token=${token}"
        map["Quiz_score"] = "0"
        map["email"] =mUser.email
        // setValue replaces whatever is stored at Users/<uid>, so Quiz_score is written as "0" on
        // each successful sign-in.
        mDataBase!!.setValue(map).addOnCompleteListener {task ->
            if (task.isSuccessful){
                // On success MainActivity opens with a fade and this activity finishes, so Back
                // does not return to the sign-in screen.
                startActivity(Intent(this,MainActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                Toast.makeText(this,"Facebook:Success" , Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
                this.finish()
            } else {
                progressDialog!!.dismiss()
                Toast.makeText(this, "error = ${task.exception?.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding the Facebook SDK never delivers the login result to the
        // registered FacebookCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }


    override fun onStart() {
        super.onStart()
        // A user kept from an earlier session goes straight to MainActivity; finish removes this
        // screen from the back stack.
        mFirebaseUser = FirebaseAuth.getInstance().currentUser
        if (mFirebaseUser != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

    }

    fun handlingAuthenticationWithToken(idToken: AccessToken) {
        // The Facebook token string becomes a Firebase credential, so the Firebase account is tied
        // to the Facebook login.
        val credential = FacebookAuthProvider.getCredential(idToken.token)
        auth!!.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth!!.currentUser

                    // The same token is passed on so that it can be appended to the stored image
                    // URL.
                    updateUiToFirebase(user!!,idToken.token)

                } else {
                    progressDialog!!.dismiss()
                    Toast.makeText(this@Authentication, "Authentication failed", Toast.LENGTH_SHORT).show()
                }
            }.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Toast.makeText(this@Authentication, "Authentication failed", Toast.LENGTH_SHORT).show()
                    Log.d(TAG,"Authentication failed because ${e.message}")
                }
            })
    }
    /**
     * Creates the builder once, keeps it in the builder field, and returns it on later reads;
     * onCreate reads it once to build progressDialog.
     */
    private val dialogProgressBar: AlertDialog.Builder?
        get() {
            if (builder == null) {
                builder = AlertDialog.Builder(this)
                builder!!
                    .setView(R.layout.dialog)
            }
            return builder
        }
}
