/*
 * Tests Bridge's email chooser and notification-permission request on a fresh activity, checking
 * the intents the activity recorded rather than launching them. Permission answers reach results
 * through results::add, so the list holds each reported Boolean in the order it was reported.
 */
package com.syvodor.googlesigninlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String[] NOTIFICATIONS = { Manifest.permission.POST_NOTIFICATIONS };
    private final List<Boolean> results = new ArrayList<>();
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void sendEmailOffersTheMailInAChooser() {
        Bridge.sendEmail(game, "Contact us", "support@example.com", "Bug", "It crashed");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Contact us", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare mailto: URI, and the recipient travels in the EXTRA_EMAIL array
        // rather than in the URI.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{ "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void grantedPermissionIsReportedWithoutAsking() {
        // Because the permission is granted beforehand, Bridge reports true immediately and starts
        // no PermissionActivity.
        shadowOf(game.getApplication()).grantPermissions(NOTIFICATIONS);
        Bridge.requestNotificationPermission(game, results::add);
        assertEquals(List.of(true), results);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void playerGrantsOrDeniesThePermission() {
        // Each pass makes a full request with its own PermissionActivity and a single answer, so
        // GRANTED and then DENIED produce [true, false].
        for (int answer : new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }) {
            Bridge.requestNotificationPermission(game, results::add);
            PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            assertArrayEquals(NOTIFICATIONS, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
            // Robolectric records requestPermissions without answering, so the result is passed in
            // directly with the activity's own request code.
            asking.onRequestPermissionsResult(PermissionActivity.PERMISSION_REQUEST_CODE, NOTIFICATIONS, new int[]{ answer });
            assertTrue(asking.isFinishing());
        }
        assertEquals(List.of(true, false), results);
    }
}
