// Stand-in for the jutils library's AndroidUtils: opens a link in the system viewer.
package org.skynetsoftware.jutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AndroidUtils {

    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
