// Stand-in for appsonair's YesCancelDialog, which no registry here serves: the one call that the
// app makes, a question with Yes and Cancel where Yes runs the given action.
package de.appsonair.android.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class YesCancelDialog {

    public static void show(Activity activity, String title, String message, final Runnable onYes) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onYes.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
