/*
 * Builds and shows, in one call, an AlertDialog wrapping a view supplied by the caller.
 */
package com.norsato.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import beauty.sweet.camera.selfie.R;

public class DialogUtils {
    public static void showDialog(Activity activity, View view, String title, String positiveText, boolean cancelable, boolean showNegative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(cancelable);
        // The caller's listener receives only the positive button's clicks.
        builder.setPositiveButton(positiveText, listener);
        if (showNegative)
            builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
    });
        builder.show();
    }
}
