package com.syvodor.keyboardlib;

/**
 * Callback for the input bar: text edits, position ratio changes and three button clicks.
 */
public interface KeyboardListener {
    void onTextChanged(String text);
    void onHeightChanged(float heightRatio);
    void onEmojiButtonClicked();
    void onSendButtonClicked();
    void onSettingsButtonClicked();
}
