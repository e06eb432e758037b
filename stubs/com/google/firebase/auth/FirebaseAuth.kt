// Stand-in for Firebase Authentication, a sign-in service that can't be reached here: accounts live
// in memory for the life of the process. Only the members the app calls.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String? = null,
    val photoUrl: Uri? = null
)

class AuthResult internal constructor(val user: FirebaseUser)

open class AuthCredential internal constructor(internal val token: String)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(accessToken)
}

class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = HashMap<String, Account>()
    private val tokenUsers = HashMap<String, FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val reason = when {
            !EMAIL.matches(email) -> "Malformed email address: $email"
            accounts.containsKey(email) -> "Email address already taken: $email"
            password.length < 6 -> "Password shorter than six characters"
            else -> null
        }
        // Every refusal here is a plain FirebaseAuthException carrying only a message, whereas
        // Firebase uses subclasses such as FirebaseAuthUserCollisionException and
        // FirebaseAuthWeakPasswordException.
        if (reason != null) return Tasks.forException(FirebaseAuthException(reason))
        val user = FirebaseUser(newUid(), email)
        accounts[email] = Account(password, user)
        return signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
        if (account == null || account.password != password) {
            return Tasks.forException(FirebaseAuthException("Wrong email address or password"))
        }
        return signIn(account.user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.token.isBlank()) {
            return Tasks.forException(FirebaseAuthException("Empty Facebook access token"))
        }
        // Any non-blank token is accepted and always mapped to the same user with no email,
        // whereas Firebase checks the token with Facebook.
        return signIn(tokenUsers.getOrPut(credential.token) { FirebaseUser(newUid(), null) })
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseAuthException(message: String) : Exception(message)
