// Stand-in for the snet library's AndroidTextManager: the app only hands it to SNet.initialize.
package org.skynetsoftware.snet;

import android.content.Context;

public class AndroidTextManager {

    public AndroidTextManager(Context context) {
    }
}
