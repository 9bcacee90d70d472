// Stand-in for the snet library's AndroidUI: shows server messages of requests as toasts.
package org.skynetsoftware.snet;

import android.content.Context;

public class AndroidUI {

    private final Context context;

    public AndroidUI(Context context) {
        this.context = context;
    }

    void showMessage(String message) {
        ToastUtility.showToast(context, message);
    }
}
