// Stand-in for the jutils library's Alert: toasts and a plain message dialog.
package org.skynetsoftware.jutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Alert {

    public static void showToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message with an OK button that calls the listener (may be null). A title is set
     * only when titleResId is not 0.
     */
    public static Dialog showMessageAlertDialog(Context context, int messageResId, int titleResId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, listener);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        return builder.show();
    }
}
