/*
 * Static entry points for Google sign-in and sign-out, sending an email and asking for
 * notification permission. Results travel back through two static callback fields instead of
 * through intents, because AuthActivity and PermissionActivity read those fields once the user has
 * answered. Only one request of each kind can be pending: a new call replaces the stored callback.
 * Sign-in and sign-out share the same proxy field.
 */
package com.syvodor.googlesigninlib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    /**
     * Package-private so AuthActivity can call it and then null it.
     */
    static Proxy proxy;
    /**
     * Read by PermissionActivity when the answer arrives; nothing here clears it.
     */
    static PermissionRequestProxy permissionRequestProxy;

    /**
     * Returns at once; the outcome reaches the proxy only after AuthActivity finishes.
     */
    public static void signInWithGoogle(Activity activity, String firebaseClientId, Proxy proxy) {
        Bridge.proxy = proxy;
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_FIREBASE_CLIENT_ID, firebaseClientId);
        activity.startActivity(intent);
    }

    public static void logout(Activity activity, Proxy proxy) {
        Bridge.proxy = proxy;

        // signOut clears the cached account, so the next sign-in takes the interactive path
        // instead of the silent one.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);

        client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Called when the task completes, whatever its result, since the task is not
                // inspected.
                Bridge.proxy.OnSignOut();
            }
        });
    }

    public static void sendEmail(Activity activity, String chooserTitle, String emailAddress, String subject, String message) {
        // A bare mailto: URI limits handlers to email apps; the recipient goes separately into
        // EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress })
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message);

        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void requestNotificationPermission(Activity activity, PermissionRequestProxy proxy) {
        permissionRequestProxy = proxy;

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices report
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean alreadyGranted =
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;

            if (alreadyGranted) {
                permissionRequestProxy.OnPermissionGrantResult(true);
            }
            else {
                // Built as an ArrayList so the cast picks the Serializable putExtra overload,
                // matching getSerializableExtra in PermissionActivity.
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);

                Intent intent = new Intent(activity, PermissionActivity.class)
                        .putExtra(PermissionActivity.EXTRA_PERMISSIONS, (ArrayList<String>)permissions);

                // If the activity cannot be started, for example when it is not declared in the
                // manifest, the callback still gets false and the caller is not left waiting.
                try {
                    activity.startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    permissionRequestProxy.OnPermissionGrantResult(false);
                }
            }
        }
        else {
            permissionRequestProxy.OnPermissionGrantResult(true);
        }
    }
}
