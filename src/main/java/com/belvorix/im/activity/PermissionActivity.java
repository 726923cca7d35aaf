/*
 * The static helper starts this screen with the permissions in an extra, and onCreate asks for
 * them at once. The system's answer is folded into one result code before the screen finishes. The
 * caller receives that code in onActivityResult under its own requestCode.
 */
package com.belvorix.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belvorix.base.ui.TActivity;

/**
 * Asks for the permissions given in extra "permission" and returns the answer as its result:
 * RESULT_OK when all are granted, RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends TActivity {
    private static final String EXTRA_PERMISSIONS = "permission";
    /**
     * Only this screen's own request uses this code, so the callback doesn't check it.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity.requestPermissions exists from API 23 on.
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts at RESULT_OK, and any single denial turns it into RESULT_CANCELED; an empty
        // grantResults array leaves RESULT_OK.
        int result = RESULT_OK;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}
