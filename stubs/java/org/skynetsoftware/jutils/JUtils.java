// Stand-in for the jutils library's JUtils: e-mail address check.
package org.skynetsoftware.jutils;

import android.util.Patterns;

public class JUtils {

    public static boolean isEmailValid(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
