package com.syvodor.googlesigninlib;

/**
 * Callback receiving whether the requested permission counts as granted.
 */
public interface PermissionRequestProxy {
    void OnPermissionGrantResult(boolean granted);
}
