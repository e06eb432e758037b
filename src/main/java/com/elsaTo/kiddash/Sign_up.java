/*
 * Registers a new account. The form's username, email and password are checked locally, then
 * Firebase Authentication creates the user, and a profile record is written under Users/<uid> in
 * the Realtime Database before LoginActivity opens. A progress dialog appears on each tap and is
 * dismissed on validation errors and on each completion branch of the two asynchronous steps.
 * onActivityResult separately handles a Google sign-in result, identified by the request code.
 */
package com.elsaTo.kiddash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

public class Sign_up extends AppCompatActivity {
    private static final String TAG = "SignUp.javaClass";
    FirebaseAuth mAuthUser;
    DatabaseReference mDatabase;
    /**
     * onActivityResult compares against this request code to recognise the Google sign-in result.
     */
    private static final int reqCode = 111;
    EditText mEmail, mPassword, mUsername;
    Button mRegister;
    AlertDialog.Builder builder;
    AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mEmail = findViewById(R.id.Email);
        mPassword = findViewById(R.id.password);
        mUsername = findViewById(R.id.Username);
        mRegister = findViewById(R.id.register);
        progressDialog = getDialogProgressBar().create();
        progressDialog.setCanceledOnTouchOutside(false);
        mAuthUser = FirebaseAuth.getInstance();
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                String signUsername = mUsername.getText().toString();
                String signPassword = mPassword.getText().toString();
                String signEmail = mEmail.getText().toString();
                // All three fields must be non-empty; a field holding only whitespace still counts
                // as filled.
                if (!TextUtils.isEmpty(signUsername) && !TextUtils.isEmpty(signPassword) && !TextUtils.isEmpty(signEmail)) {
                    // Accepts six or more characters: a five-character password is rejected here,
                    // while one of six goes on to registration.
                    if (signPassword.length() < 6) {
                        progressDialog.dismiss();
                        Toast.makeText(Sign_up.this, "Password must be up to seven digits", Toast.LENGTH_LONG).show();

                    } else {
                        registration(signUsername, signPassword, signEmail);
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(Sign_up.this, "Fill Missing Fields", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private void registration(final String signUsername, String signPassword, final String signEmail) {
        // Runs asynchronously; the profile write below starts only after the account exists.
        mAuthUser.createUserWithEmailAndPassword(signEmail, signPassword)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // After a successful create, the new account is the signed-in user, so
                            // its uid keys the profile node.
                            FirebaseUser user = mAuthUser.getCurrentUser();
                            mDatabase = FirebaseDatabase.getInstance()
                                    .getReference("Users")
                                    .child(user.getUid());
                            // Every value is a string, so the starting score is stored as the text
                            // 0, and ImageUrl holds the literal text ImageUrl.
                            HashMap<String, String> hashmap = new HashMap<>();
                            hashmap.put("id", user.getUid());
                            hashmap.put("Username", signUsername);
                            hashmap.put("ImageUrl", "ImageUrl");
                            hashmap.put("Quiz_score", "0");
                            hashmap.put("email", user.getEmail());
                            // setValue overwrites the whole node at Users/<uid> with these five
                            // fields.
                            mDatabase.setValue(hashmap)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                progressDialog.dismiss();
                                                // Sends the user to sign in; finish drops the
                                                // registration form from the back stack.
                                                startActivity(new Intent(Sign_up.this, LoginActivity.class));
                                                finish();
                                            } else {
                                                progressDialog.dismiss();
                                                // An unsuccessful task carries its exception, and
                                                // that exception's message is shown.
                                                Toast.makeText(Sign_up.this, "error = " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                        } else {
                            progressDialog.dismiss();
                            // When account creation fails, the exception's message is both shown
                            // and logged.
                            String error = task.getException().getMessage();
                            Toast.makeText(Sign_up.this, "error = " + error, Toast.LENGTH_LONG).show();
                            Log.d(TAG, "onComplete: error " + error);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // This only logs; the completion listener above already dismisses the dialog and
                // shows the error.
                Log.d("login error", e.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == reqCode) {
            // Pulls the account task out of the returned intent; getResult throws ApiException
            // when sign-in failed, and the catch reports that case.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            progressDialog.show();
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
            } catch (ApiException e) {
                Log.d("Register", "Error occurred do to " + e);
                Toast.makeText(Sign_up.this, "Error occurred while signing in", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();

            }
        }
    }

    /**
     * Builds one builder with the dialog layout on first use; each create call makes a new dialog
     * from it.
     */
    public AlertDialog.Builder getDialogProgressBar() {
        if (builder == null) {
            builder = new AlertDialog.Builder(this);
            builder.setView(R.layout.dialog);
        }
        return builder;
    }
}
