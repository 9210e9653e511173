/*
 * Shows a text input bar as a non-modal dialog pinned to the bottom of an activity, with settings,
 * emoji and send buttons drawn from caller bitmaps, and forwards text and clicks to one
 * KeyboardListener. All state is static, so only one bar exists at a time, and showKeyboard
 * dismisses any earlier one first. A draw listener on the dialog reports the bar's top edge as a
 * fraction of screen height whenever it moves, which follows the soft keyboard opening and
 * closing. The same listener dismisses the bar once it sinks low and keeps falling.
 */
package com.syvodor.keyboardlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

public class KeyboardManager {
    private static Dialog _dialog;
    private static KeyboardListener _listener;
    /**
     * Last reported ratio; it starts at 1, the screen bottom, so the first drawn position counts
     * as a change.
     */
    private static float _lastRatio = 1;
    private static String _currentText = "";
    /**
     * Activity decor height, measured on first use and kept across dialogs; 0 means not yet
     * measured.
     */
    private static int _screenHeight;
    /**
     * Part of the real screen height outside the activity's decor view, subtracted from on-screen
     * y offsets.
     */
    private static int _heightDelta;
    /**
     * Kept so dismissKeyboard removes the same instance it added.
     */
    private static ViewTreeObserver.OnDrawListener _drawListener;

    public static void showKeyboard(Activity activity, String text, Bitmap settingsButtonBitmap, Bitmap sendButtonBitmap, Bitmap emojiButtonBitmap, KeyboardListener listener) {
        dismissKeyboard(activity);
        
        // Outside touches arrive here only because prepareDialogWindow sets
        // FLAG_WATCH_OUTSIDE_TOUCH; such a touch closes the bar, and every other touch is
        // consumed.
        _dialog = new Dialog(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismissKeyboard(activity);
                    return false;
                }
                else return true;
            }
        };

        // Inflates the layout and shows the dialog; the view lookups and the draw listener below
        // depend on it.
        prepareDialogWindow();

        // should do this last, causes exception if done before setContentView
        final EditText et = _dialog.findViewById(R.id.messageEditText);
        et.setShowSoftInputOnFocus(true);
        et.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Set after dismissKeyboard cleared the previous listener, so the old listener gets no
        // further events.
        _listener = listener;
        setupPositionReporting(activity);

        final View root = _dialog.findViewById(R.id.relX);

        final ImageButton settingsButton = _dialog.findViewById(R.id.settingsButton);
        settingsButton.setBackground(new BitmapDrawable(activity.getResources(), settingsButtonBitmap));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onSettingsButtonClicked();
                }
            }
        });

        // The text is set before the watcher is attached, so it is not reported and _currentText
        // stays empty until the first edit.
        et.setText(text);
        TextWatcher tw = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                _currentText = s.toString();
                if (_listener != null) _listener.onTextChanged(_currentText);
                // A redraw fires the window's draw listener, so an edit that grows the field is
                // reported as a new ratio.
                root.invalidate();
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        et.addTextChangedListener(tw);

        final ImageButton emojiButton = _dialog.findViewById(R.id.emojiButton);
        emojiButton.setBackground(new BitmapDrawable(activity.getResources(), emojiButtonBitmap));
        emojiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onEmojiButtonClicked();
                }
            }
        });

        final ImageButton sendButton = _dialog.findViewById(R.id.sendButton);
        sendButton.setBackground(new BitmapDrawable(activity.getResources(), sendButtonBitmap));
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onSendButtonClicked();
                }
            }
        });

        // manually trigger a layout refresh
        root.requestLayout();
    }

    /**
     * hide keeps the dialog, listener and text, unlike dismissKeyboard, which discards them.
     */
    public static void setVisible(boolean visible) {
        if (_dialog != null) {
            if (visible) _dialog.show();
            else _dialog.hide();
        }
    }

    public static void dismissKeyboard(Activity activity) {
        if (_dialog == null) return;
        
        // Fields are reset at once on the calling thread, so callbacks from here on find no
        // listener; the view teardown waits for the UI thread.
        _currentText = "";
        _lastRatio = 1;
        _listener = null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The draw listener is removed before dismiss so it does not run against a closed
                // dialog.
                _dialog.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(_drawListener);
                _drawListener = null;
                _dialog.dismiss();
                _dialog = null;
            }
        });
    }

    public static void showSoftKeyboard(final Activity activity, boolean showKeyboard) {
        if (_dialog == null) return;
        
        EditText et = _dialog.findViewById(R.id.messageEditText);
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (!showKeyboard) {
            et.clearFocus();

            if (imm != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                // report position after animation concludes
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (_listener != null) {
                            _listener.onHeightChanged(getHeightRatio(activity));
                        }
                    }
                }, 200);
            }
        }
        else {
            et.requestFocus();
            if (imm != null) {
                imm.showSoftInput(et, 0);
            }
        }
    }

    private static void prepareDialogWindow() {
        Window window = _dialog.getWindow();

        window.setGravity(Gravity.BOTTOM);
        // requestFeature has to run before setContentView, which follows.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _dialog.setContentView(R.layout.input_field);
        // ADJUST_RESIZE makes the window shift above the soft keyboard, which moves the top edge
        // that the draw listener measures.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        _dialog.setCancelable(true);
        _dialog.setCanceledOnTouchOutside(true);
        // NOT_TOUCH_MODAL lets touches outside the bar reach the activity behind it instead of
        // being taken by the dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        _dialog.show();
    }

    private static void setupPositionReporting(final Activity activity) {
        _drawListener = new ViewTreeObserver.OnDrawListener() {
            public void onDraw() {
                // ignore late draw calls
                if (_dialog == null) return;

                // Example: going from 0.55 (keyboard open) to 0.86 is below 80% and falling, so
                // the bar is dismissed; a first draw at 0.86 with _lastRatio at 1 is kept, since
                // 0.86 is not above 1.
                float ratio = getHeightRatio(activity);
                
                // dismiss if hidden
                if (ratio > 0.80 && ratio > _lastRatio) {
                    // This applies when the field's top is below 80% of screen height and still
                    // moving down. Posted, since the draw listener can't be removed inside onDraw.
                    _dialog.getWindow().getDecorView().post(new Runnable() {
                        public void run() {
                            dismissKeyboard(activity);
                        }
                    });
                    return;
                }

                // Moves under 0.001, about 2 pixels on a 2000-pixel screen, are ignored so redraws
                // without movement stay silent.
                if (Math.abs(ratio - _lastRatio) >= 0.001) {
                    if (_listener != null) {
                        _listener.onHeightChanged(ratio);
                    }
                    // Updated only when a change is reported, so slow drift is measured against
                    // the last reported value.
                    _lastRatio = ratio;
                }
            }
        };
        
        _dialog.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(_drawListener);
    }

    /**
     * Example: real height 2400 and decor height 2280 give a delta of 120; a dialog top at y 1620
     * yields (1620 - 120) / 2280 ≈ 0.658.
     */
    private static float getHeightRatio(final Activity activity) {
        if (_screenHeight == 0) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
            _screenHeight = activity.getWindow().getDecorView().getHeight();
            _heightDelta = size.y - _screenHeight;
        }
        int[] offset = new int[2];
        _dialog.getWindow().getDecorView().getLocationOnScreen(offset);
        return (float)(offset[1] - _heightDelta) / _screenHeight;
    }
}
