/*
 * Runs one Google sign-in inside a short-lived activity that Bridge.signInWithGoogle starts after
 * storing the Proxy in Bridge.proxy and putting the client ID into the intent. onCreate reads the
 * ID and takes one of two paths. With no cached account it opens the interactive sign-in screen,
 * whose answer comes back through onActivityResult. Otherwise it runs a silent sign-in whose task
 * completes in a listener. Both paths end in handleGoogleSignIn, which reports to the proxy,
 * clears it and closes the activity.
 */
package com.syvodor.googlesigninlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AuthActivity extends Activity {
    /**
     * Request code that routes the sign-in screen's answer back to onActivityResult.
     */
    public static final int SIGN_IN_GOOGLE = 1;
    /**
     * Intent extra key shared with Bridge, which writes it before starting this activity.
     */
    public static final String EXTRA_FIREBASE_CLIENT_ID = "firebase_client_id";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra yields null when the extra is absent, and that value goes straight into
        // the sign-in options.
        String firebaseClientId = getIntent().getStringExtra(EXTRA_FIREBASE_CLIENT_ID);
        signInWithGoogle(firebaseClientId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN_GOOGLE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        }
        else {
            // Any other request code closes the activity without calling the proxy, so
            // Bridge.proxy stays set.
            finish();
        }
    }

    /**
     * The ID token request uses the given client ID as its audience, and email is requested in
     * addition to the default profile data.
     */
    private void signInWithGoogle(String firebaseClientId) {
        // Request required user data
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(firebaseClientId)
                .requestEmail()
                .build();

        // Build client using options
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);

        // Returns the account cached from an earlier sign-in on this device, or null if there is
        // none, for example after Bridge.logout signed out.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account == null) {
            // No previous sign in present; have user sign in
            Intent signInIntent = client.getSignInIntent();
            startActivityForResult(signInIntent, SIGN_IN_GOOGLE);
        }
        else {
            // Sign in silently to get new data based on most recent sign in
            client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    handleGoogleSignIn(task);
                }
            });
        }
    }

    /**
     * getResult either returns the account or throws ApiException, for instance when the user
     * cancels the sign-in screen.
     */
    private void handleGoogleSignIn(@NonNull Task<GoogleSignInAccount> task) {
       try {
           GoogleSignInAccount account = task.getResult(ApiException.class);
           if (account != null) {
               Bridge.proxy.OnSuccess(account);
           }
           else {
               Bridge.proxy.OnError("Google sign in error: account is invalid.");
           }
       }
       catch (ApiException e) {
            // The numeric status code is turned into its readable constant name for the error
            // text.
            String error = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
            Bridge.proxy.OnError("Google sign in error: " + error);
       }
       finally {
            // Runs after success, null account or ApiException alike, so each sign-in leaves the
            // proxy cleared; the next call must go through Bridge again to set one.
            Bridge.proxy = null;
            finish();
       }
    }
}
