package com.syvodor.googlesigninlib;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Callback for sign-in success, sign-in errors as text and sign-out completion.
 */
public interface Proxy {
    void OnSuccess(GoogleSignInAccount account);
    void OnError(String error);
    void OnSignOut();
}
