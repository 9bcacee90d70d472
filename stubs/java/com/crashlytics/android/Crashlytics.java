// Stand-in for the Crashlytics crash-reporting kit: keeps nothing and never throws.
package com.crashlytics.android;

public class Crashlytics {

    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void logException(Throwable throwable) {
    }
}
