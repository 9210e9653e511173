/*
 * Tests KeyboardManager's dialog: its text and button images, listener calls for typing and
 * clicks, replacing, hiding and dismissing it, and reports of its vertical position.
 * KeyboardManager is used only through static calls that act on the dialog shown last. Each test
 * therefore starts from a keyboard shown with "hi" and an empty event log, and the After method
 * dismisses that keyboard. Listener calls are turned into strings in events, so both order and
 * values can be compared as a single list.
 */
package com.syvodor.keyboardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManagerTest {
    private final List<String> events = new ArrayList<>();
    private final KeyboardListener listener = new KeyboardListener() {
        public void onTextChanged(String text) { events.add("text " + text); }
        // Four decimals keep float noise out of the comparison, so a height of 200 compares as the
        // string "height 0.4255".
        public void onHeightChanged(float heightRatio) { events.add(String.format("height %.4f", heightRatio)); }
        public void onEmojiButtonClicked() { events.add("emoji"); }
        public void onSendButtonClicked() { events.add("send"); }
        public void onSettingsButtonClicked() { events.add("settings"); }
    };
    /**
     * Three distinct bitmaps let assertSame tell which button received which image.
     */
    private final Bitmap settings = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private final Bitmap send = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private final Bitmap emoji = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private Activity game;

    @Before
    public void showKeyboard() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardManager.showKeyboard(game, "hi", settings, send, emoji, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops anything fired while the keyboard was being shown, so each test sees only its own
        // events.
        events.clear();
    }

    @After
    public void dismissKeyboard() {
        KeyboardManager.dismissKeyboard(game);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        // After a second showKeyboard this returns the new dialog, not the first one.
        return ShadowDialog.getLatestDialog();
    }

    private static EditText field() {
        return dialog().findViewById(R.id.messageEditText);
    }

    private static Bitmap background(int id) {
        // Each button shows its bitmap as a BitmapDrawable background, and the cast relies on
        // that.
        return ((BitmapDrawable) dialog().findViewById(id).getBackground()).getBitmap();
    }

    @Test
    public void showKeyboardShowsTextAndButtonsAndReportsTypingAndClicks() {
        assertTrue(dialog().isShowing());
        assertEquals("hi", field().getText().toString());
        assertSame(settings, background(R.id.settingsButton));
        assertSame(send, background(R.id.sendButton));
        assertSame(emoji, background(R.id.emojiButton));

        field().append("!");
        dialog().findViewById(R.id.settingsButton).performClick();
        dialog().findViewById(R.id.emojiButton).performClick();
        dialog().findViewById(R.id.sendButton).performClick();
        // The text event carries the whole field, "hi!", not just the appended character.
        assertEquals(List.of("text hi!", "settings", "emoji", "send"), events);

        Dialog first = dialog();
        // Showing again while a dialog is up closes the old dialog and opens a new one with the
        // new text.
        KeyboardManager.showKeyboard(game, "again", settings, send, emoji, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertNotSame(first, dialog());
        assertEquals("again", field().getText().toString());
    }

    @Test
    public void drawReportsPositionChangesAndDismissesBelowEightyPercent() {
        View decor = dialog().getWindow().getDecorView();
        decor.setTranslationY(200);
        decor.getViewTreeObserver().dispatchOnDraw();
        // A translation of 200 is reported as 0.4255. Moving to 200.2 adds no second event, so a
        // change this small is not reported.
        decor.setTranslationY(200.2f);
        decor.getViewTreeObserver().dispatchOnDraw();
        assertEquals(List.of("height 0.4255"), events);

        // At 400 the dialog closes once the looper idles, and setVisible(true) cannot bring it
        // back, so this is a dismissal rather than a hide.
        decor.setTranslationY(400);
        decor.getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        KeyboardManager.setVisible(true);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void setVisibleKeepsTheDialogWhileDismissAndOutsideTouchDiscardIt() {
        Dialog shown = dialog();
        // Hiding keeps the same dialog and its text, which is why setVisible(true) shows "hi"
        // again.
        KeyboardManager.setVisible(false);
        assertFalse(shown.isShowing());
        KeyboardManager.setVisible(true);
        assertTrue(shown.isShowing());
        assertEquals("hi", field().getText().toString());

        KeyboardManager.dismissKeyboard(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // After dismissal, typing in the old field, setVisible and showSoftKeyboard neither reshow
        // the dialog nor reach the listener.
        field().append("!");
        KeyboardManager.setVisible(true);
        KeyboardManager.showSoftKeyboard(game, true);
        assertFalse(shown.isShowing());
        assertTrue(events.isEmpty());

        KeyboardManager.showKeyboard(game, "hi", settings, send, emoji, listener);
        Dialog touched = dialog();
        long now = SystemClock.uptimeMillis();
        // A touch outside the dialog dismisses it once the looper idles.
        touched.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(touched.isShowing());
    }

    @Test
    public void showSoftKeyboardFocusesOrHidesAndReportsPositionLater() {
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Passing true focuses the text field and opens the input method.
        KeyboardManager.showSoftKeyboard(game, true);
        assertTrue(field().hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        KeyboardManager.showSoftKeyboard(game, false);
        assertFalse(field().hasFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The position report comes exactly 200 ms after hiding, with nothing at 199 ms and one
        // event at 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, events.size());
    }
}
