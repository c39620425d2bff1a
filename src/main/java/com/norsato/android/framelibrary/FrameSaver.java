/*
 * Guards saving behind the write-storage permission. When it is already granted the action runs at
 * once; otherwise its number is stored in pendingAction and the system prompt is requested,
 * directly or through the activity's rationale dialog with a SaveRequest. The activity must
 * forward its permission results to onRequestPermissionsResult, which runs the stored action only
 * on a grant for REQUEST_SAVE.
 */
package com.norsato.android.framelibrary;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import permissions.dispatcher.PermissionRequest;

/**
 * Runs a save action once writing to external storage is allowed, asking for it first where
 * needed. The action waiting for the answer is kept until onRequestPermissionsResult.
 */
public final class FrameSaver {
    /**
     * Request code that ties the system's answer back to this class; results with other codes are
     * ignored.
     */
    static final int REQUEST_SAVE = 11;
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One slot: a second request before the answer replaces the first action.
     */
    private static int pendingAction;

    private FrameSaver() {
    }

    public static void runSaveActionWithPermissionCheck(FrameActivity activity, int action) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            activity.runSaveAction(action);
            return;
        }
        pendingAction = action;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
            activity.showPermissionDialog(new SaveRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SAVE);
        }
    }

    /** Runs the waiting action when the permission was granted; drops it otherwise. */
    public static void onRequestPermissionsResult(FrameActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SAVE) {
            return;
        }
        // An empty result, as when the prompt is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.runSaveAction(pendingAction);
        }
    }

    /** The rationale dialog's answer: proceed asks for the permission, cancel drops the save. */
    private static final class SaveRequest implements PermissionRequest {
        private final FrameActivity activity;

        SaveRequest(FrameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void proceed() {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SAVE);
        }

        @Override
        public void cancel() {
        }
    }
}
