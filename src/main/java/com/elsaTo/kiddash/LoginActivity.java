/*
 * Signs a user in with email and password through Firebase Authentication and, on success,
 * replaces itself with MainActivity. A tap on the login button shows a modal progress dialog,
 * checks that both fields are non-empty and starts the asynchronous sign-in. The completion
 * listener then decides where to go and dismisses the dialog. A separate link opens the Sign_up
 * screen.
 */
package com.elsaTo.kiddash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    EditText mEmail, mPassword;
    Button mLogin;
    FirebaseAuth auth;
    AlertDialog.Builder builder;
    AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmail = findViewById(R.id.Email);
        mPassword = findViewById(R.id.password);
        mLogin = findViewById(R.id.login);
        auth = FirebaseAuth.getInstance();
        // Touches outside the dialog don't dismiss it, so it stays up until a sign-in result or a
        // validation error dismisses it.
        progressDialog = getDialogProgressBar().create();
        progressDialog.setCanceledOnTouchOutside(false);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before validation, so the empty-field branch below has to
                // dismiss it itself.
                progressDialog.show();
                String email = mEmail.getText().toString();
                String password = mPassword.getText().toString();
                // TextUtils.isEmpty is true for null or zero length, so a field holding only
                // spaces still passes this check.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    auth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // finish removes this screen, so pressing Back from
                                        // MainActivity doesn't return to the login form.
                                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Invalid Login Details", Toast.LENGTH_SHORT).show();
                                    }
                                    // This runs after both success and failure, because a
                                    // completion listener fires on either outcome.
                                    progressDialog.dismiss();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // This only logs; the message the user sees comes from the completion
                            // listener above.
                            Log.d("Login error", e.getMessage());

                        }
                    });
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Empty email address or password", Toast.LENGTH_LONG).show();

                }

            }
        });
        findViewById(R.id.registerHere).setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, Sign_up.class);
            startActivity(intent);
        });
    }

    /**
     * Builds the dialog builder once with the shared dialog layout; each create call then returns
     * a new dialog from that same builder.
     */
    public AlertDialog.Builder getDialogProgressBar() {
        if (builder == null) {
            builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setView(R.layout.dialog);
        }
        return builder;
    }

    @Override
    public void onBackPressed() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // With nobody signed in, the activity finishes before the default back handling runs.
        if (firebaseAuth.getCurrentUser() == null) {
            finish();

        }

        super.onBackPressed();

    }
    private void convertSh1toHexFormat() {
        // placeholder for the signing certificate SHA-1
        byte[] bytes = new byte[20];
        String sha1 = Base64.encodeToString(bytes, Base64.NO_WRAP);

        Log.e("keyhash", sha1);


    }
}
