/*
 * Asks the system for the permissions listed in its intent, sends one combined answer to
 * Bridge.permissionRequestProxy and closes itself. If the list is missing, it closes without
 * calling the callback.
 */
package com.syvodor.googlesigninlib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "EXTRA_PERMISSIONS";
    /**
     * Matched in onRequestPermissionsResult to recognise this activity's own request.
     */
    public static final int PERMISSION_REQUEST_CODE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> permissions =
                (ArrayList<String>)getIntent().getSerializableExtra(EXTRA_PERMISSIONS);

        if (permissions == null) {
            finish();
        }
        else {
            requestPermissions(permissions.toArray(new String[0]));
        }
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // One denial is enough for false: results {GRANTED, DENIED} stop at the second entry.
            // An empty array has no denial and so reports true.
            for (int result: grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    Bridge.permissionRequestProxy.OnPermissionGrantResult(false);
                    finish();
                    return;
                }
            }

            Bridge.permissionRequestProxy.OnPermissionGrantResult(true);
            finish();
        }
        else finish();
    }
}
