/*
 * Tests the sign-in path from Bridge through AuthActivity and the sign-in screen by logging every
 * Proxy callback as a string in calls and comparing the whole list. startSignIn builds
 * AuthActivity from the intent Bridge recorded and idles the looper. signInWithScreen then answers
 * the screen that AuthActivity started with success or cancel data. The stored account is cleared
 * before each test, so only a sign-in made inside the test decides whether the screen is shown
 * again.
 */
package com.syvodor.googlesigninlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeSignInTest {
    private static final String EMAIL = "player@example.com";
    /**
     * Both order and count are asserted, so a silent second sign-in must show up as a second,
     * identical success entry.
     */
    private final List<String> calls = new ArrayList<>();
    private final Proxy proxy = new Proxy() {
        public void OnSuccess(GoogleSignInAccount account) { calls.add("success " + account.getEmail()); }
        public void OnError(String error) { calls.add(error); }
        public void OnSignOut() { calls.add("sign out"); }
    };
    private Activity game;

    @Before
    public void signedOut() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The library keeps the signed-in account in a singleton that outlives a test.
        zbn.zbc(game).zbd();
    }

    private AuthActivity startSignIn() {
        Bridge.signInWithGoogle(game, "client-id.apps.googleusercontent.com", proxy);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Idling delivers a silent sign-in result to the proxy before the caller checks, and
        // nextSignInIsSilent relies on this.
        shadowOf(Looper.getMainLooper()).idle();
        return auth;
    }

    private AuthActivity signInWithScreen(boolean cancel) {
        AuthActivity auth = startSignIn();
        Intent screen = shadowOf(auth).getNextStartedActivity();
        if (cancel) shadowOf(auth).receiveResult(screen, Activity.RESULT_CANCELED, GoogleSignInScreen.cancel());
        else shadowOf(auth).receiveResult(screen, Activity.RESULT_OK, GoogleSignInScreen.signIn(auth, screen, EMAIL));
        return auth;
    }

    @Test
    public void firstSignInReportsTheChosenAccount() {
        AuthActivity auth = signInWithScreen(false);
        assertEquals(List.of("success " + EMAIL), calls);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void cancelledSignInReportsTheStatus() {
        AuthActivity auth = signInWithScreen(true);
        String status = GoogleSignInStatusCodes.getStatusCodeString(GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        // The error text is the fixed prefix followed by the status code's string for
        // SIGN_IN_CANCELLED.
        assertEquals(List.of("Google sign in error: " + status), calls);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void nextSignInIsSilent() {
        signInWithScreen(false);
        AuthActivity auth = startSignIn();
        // A null started activity means no screen was shown, because the stored account was used
        // instead.
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals(List.of("success " + EMAIL, "success " + EMAIL), calls);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void logoutReportsSignOutAndTheNextSignInAsksAgain() throws InterruptedException {
        signInWithScreen(false);
        Bridge.logout(game, proxy);
        // Sign-out arrives asynchronously. The loop polls for about one second, and the list
        // assertion below fails if the callback never came.
        for (int i = 0; i < 100 && !calls.contains("sign out"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("success " + EMAIL, "sign out"), calls);
        // After logout no account is stored, so a new sign-in starts the screen again.
        assertNotNull(shadowOf(startSignIn()).getNextStartedActivity());
    }
}
