package com.syvodor.googlesigninlib;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

/**
 * Stand-in for Google's sign-in screen (play-services-auth 20.7.0's SignInHubActivity), which
 * needs Google Play services and is not on these machines. It gives the result data that the
 * screen returns for the sign-in Intent that AuthActivity started.
 */
public final class GoogleSignInScreen {
    private GoogleSignInScreen() {
    }

    /**
     * The player signs in as email: RESULT_OK data holding that account, which is kept, unexpired,
     * as the signed-in one, so that silentSignIn returns it.
     */
    public static Intent signIn(Context context, Intent signInIntent, String email) {
        SignInConfiguration config = signInIntent.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = config.zba();
        // The account is built locally from the email and the options' scopes with an expiry one
        // hour ahead, rather than being obtained through Google Play services as in a real
        // sign-in.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, null, email, null, null, null, null,
                System.currentTimeMillis() / 1000 + 3600, email, new HashSet<>(options.getScopes()));
        zbn.zbc(context).zbe(options, account);
        return new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /**
     * The player closes the screen: the data that goes with RESULT_CANCELED.
     */
    public static Intent cancel() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
