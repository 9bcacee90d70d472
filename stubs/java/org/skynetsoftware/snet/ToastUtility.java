// Stand-in for the snet library's ToastUtility: a short toast.
package org.skynetsoftware.snet;

import android.content.Context;
import android.widget.Toast;

public class ToastUtility {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
