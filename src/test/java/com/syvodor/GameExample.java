/*
 * Drives the keyboard dialog, Google sign-in, the email chooser and the notification-permission
 * request against a plain Robolectric activity, and prints each listener callback instead of
 * asserting it. Work that the libraries post runs only when the test idles the shadow main looper.
 * Activities that the bridge starts are only recorded by Robolectric, so the test builds each one
 * by hand from the intent the game activity recorded. System properties choose the typed text, the
 * sign-in email and whether the permission is granted.
 */
package com.syvodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.syvodor.googlesigninlib.AuthActivity;
import com.syvodor.googlesigninlib.Bridge;
import com.syvodor.googlesigninlib.GoogleSignInScreen;
import com.syvodor.googlesigninlib.PermissionActivity;
import com.syvodor.googlesigninlib.Proxy;
import com.syvodor.keyboardlib.KeyboardListener;
import com.syvodor.keyboardlib.KeyboardManager;
import com.syvodor.keyboardlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start: does the game's part with a plain Activity and prints what every callback receives.
 * mvn test -Dtest=GameExample -Demail=player@example.com -Dtext=hello -Dgrant=true
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Set by the proxy's OnSignOut callback and polled by the logout wait loop, because sign-out
     * is reported asynchronously.
     */
    private boolean signedOut;

    @Test
    public void play() throws InterruptedException {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // One 32x32 bitmap serves as the image for all three buttons, because only the callbacks
        // matter here.
        Bitmap button = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);

        KeyboardManager.showKeyboard(game, "", button, button, button, new KeyboardListener() {
            public void onTextChanged(String text) { System.out.println("onTextChanged: " + text); }
            public void onHeightChanged(float heightRatio) { System.out.println("onHeightChanged: " + heightRatio); }
            public void onEmojiButtonClicked() { System.out.println("onEmojiButtonClicked"); }
            public void onSendButtonClicked() { System.out.println("onSendButtonClicked"); }
            public void onSettingsButtonClicked() { System.out.println("onSettingsButtonClicked"); }
        });
        // Idles the main looper so that anything showKeyboard posted has run before the latest
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.messageEditText)).append(System.getProperty("text", "hello"));
        // Each click prints its own callback in this order, after the onTextChanged line that
        // appending the text produced.
        dialog.findViewById(R.id.settingsButton).performClick();
        dialog.findViewById(R.id.emojiButton).performClick();
        dialog.findViewById(R.id.sendButton).performClick();
        // setVisible hides and reshows the same dialog, so the two prints should read false and
        // then true.
        KeyboardManager.setVisible(false);
        System.out.println("dialog showing after setVisible(false): " + dialog.isShowing());
        KeyboardManager.setVisible(true);
        System.out.println("dialog showing after setVisible(true): " + dialog.isShowing());
        // Hiding the soft keyboard reports its height only after a 200 ms delay, which
        // KeyboardManagerTest pins down, so idling 200 ms lets that onHeightChanged print.
        KeyboardManager.showSoftKeyboard(game, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        KeyboardManager.dismissKeyboard(game);
        // Idling lets the dismissal finish before isShowing is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog showing after dismissKeyboard: " + dialog.isShowing());

        Proxy proxy = new Proxy() {
            public void OnSuccess(GoogleSignInAccount account) { System.out.println("OnSuccess: " + account.getEmail()); }
            public void OnError(String error) { System.out.println("OnError: " + error); }
            public void OnSignOut() { System.out.println("OnSignOut"); signedOut = true; }
        };
        Bridge.signInWithGoogle(game, "client-id.apps.googleusercontent.com", proxy);
        // signInWithGoogle only records the AuthActivity intent on the game activity, so the
        // activity is built here from that intent.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent screen = shadowOf(auth).getNextStartedActivity();
        // AuthActivity launches the sign-in screen. GoogleSignInScreen.signIn stores the account
        // and builds RESULT_OK data, and receiveResult hands that data back so that OnSuccess
        // prints the email.
        shadowOf(auth).receiveResult(screen, Activity.RESULT_OK, GoogleSignInScreen.signIn(auth, screen, System.getProperty("email", "player@example.com")));
        Bridge.logout(game, proxy);
        // Waits at most 100 rounds of 10 ms plus a looper idle, about one second, and stops early
        // once OnSignOut sets signedOut. On timeout the example simply continues.
        for (int i = 0; i < 100 && !signedOut; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Bridge.sendEmail(game, "Contact us", "support@example.com", "Feedback", "Hello");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // The chooser wraps the mail intent in EXTRA_INTENT, and the print reads the first
        // recipient from the EXTRA_EMAIL array.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("chooser '" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "' offers " + mail + " to "
                + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + ": " + mail.getStringExtra(Intent.EXTRA_SUBJECT)
                + " / " + mail.getStringExtra(Intent.EXTRA_TEXT));

        Bridge.requestNotificationPermission(game, granted -> System.out.println("OnPermissionGrantResult: " + granted));
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        String[] requested = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        boolean grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
        // Robolectric records the permission request without answering it, so the result callback
        // is called directly with one grant or denial chosen by the grant property.
        asking.onRequestPermissionsResult(PermissionActivity.PERMISSION_REQUEST_CODE, requested,
                new int[]{ grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }
}
