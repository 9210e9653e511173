/*
 * Callback that receives one boolean result of a version check.
 */
package com.syvodor.googlesigninlib;

public interface AppVersionCheckProxy {
    void OnVersionChecked(boolean allowed);
}
