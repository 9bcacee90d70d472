/*
 * Static access to the app's default SharedPreferences, opened once from App.get() when the class
 * is first used. Each fixed setting has a typed getter and setter keyed by a KEY constant name,
 * and getSetting/setSetting handle arbitrary keys by the runtime type of the value. Writes go
 * through apply(), which updates memory at once and saves to disk in the background. setLanguage
 * additionally asks the App to change language.
 */
package com.zalmevia.iemand.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalmevia.iemand.App;

public class SettingsManager {

    /**
     * The constant names are the stored key strings through toString(), so renaming a constant
     * orphans the value stored under the old name.
     */
    public enum KEY {
        DEBUG,
        active_account_name,
        active_account_id,
        language,
        unread_messages,
        active_activity,
        badge_notifications,
        open_requests
    }

    /**
     * App.get() must already return the application when this class is first touched, or
     * preferences cannot be opened.
     */
    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());

    public static boolean DEBUG() {
        return prefs.getBoolean(KEY.DEBUG.toString(), false);
    }

    public static void DEBUG(boolean enabled) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(KEY.DEBUG.toString(), enabled);
        prefsEditor.apply();
    }

    public static String getActiveAccount() {
        return prefs.getString(KEY.active_account_name.toString(), null);
    }

    public static void setActiveAccount(String accountName) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(KEY.active_account_name.toString(), accountName);
        prefsEditor.apply();

    }


    public static int getBagdeNotifications() {
        return prefs.getInt(KEY.badge_notifications.toString(), 0);
    }

    public static void setBadgeNotifications(int unreadNotifications) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY.badge_notifications.toString(), unreadNotifications);
        prefsEditor.apply();
    }


    public static int getUnreadMessages() {
        return prefs.getInt(KEY.unread_messages.toString(), 0);
    }

    public static void setUnreadMessages(int unreadMessages) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY.unread_messages.toString(), unreadMessages);
        prefsEditor.apply();
    }

    public static int getOpenRequests() {
        return prefs.getInt(KEY.open_requests.toString(), 0);
    }

    public static void setOpenRequests(int openRequests) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY.open_requests.toString(), openRequests);
        prefsEditor.apply();
    }

    /**
     * -1 means no account id has been stored.
     */
    public static long getActiveAccountId() {
        return prefs.getLong(KEY.active_account_id.toString(), -1);
    }

    public static void setActiveAccountId(long id) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(KEY.active_account_id.toString(), id);
        prefsEditor.apply();
    }

    public static void setLanguage(String lang) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(KEY.language.toString(), lang);
        prefsEditor.apply();
        // The value is stored first, so it is already in the preferences when changeLanguage runs.
        App.get().changeLanguage();
    }

    public static void setDefaultLanguageSelection(String lang) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Lower-casing "language" leaves it unchanged, so this writes the same key as setLanguage
        // but does not trigger changeLanguage.
        prefsEditor.putString(KEY.language.toString().toLowerCase(), lang);
        prefsEditor.apply();
    }

    public static void setCurrentActivity(int userType) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(KEY.active_activity.toString(), userType);
        prefsEditor.apply();
    }

    /**
     * -1 means no value has been stored.
     */
    public static int getCurrentActivity() {
        return prefs.getInt(KEY.active_activity.toString(), -1);
    }

    public static String getLanguage() {
        // With nothing stored, the default locale's language is returned: "en" on an English
        // device, otherwise "nl".
        return prefs.getString(KEY.language.toString(), LocaleManager.getInstance().DEFAULT_LOCALE.getLanguage());
    }


    /**
     * The value type is chosen from the runtime class of defaultValue. A null key returns null,
     * and a null or unsupported default such as a Double is returned as is without reading. T is
     * an unchecked cast, so a mismatched T fails at the caller.
     */
    public static <T> T getSetting(String key, Object defaultValue) {
        if (key == null) {
            return null;
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof String) {
            return (T) prefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            // Integer and Long defaults read different types: 5 reads an int, while 5L reads a
            // long.
            return (T) Long.valueOf(prefs.getLong(key, (Long) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(prefs.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(prefs.getFloat(key, (Float) defaultValue));
        }
        return (T) defaultValue;
    }

    /**
     * A null value or an unsupported type such as Double writes nothing, though apply() still
     * runs.
     */
    public static void setSetting(String key, Object value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (value instanceof Boolean) {
            prefsEditor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            prefsEditor.putString(key, (String) value);
        } else if (value instanceof Long) {
            prefsEditor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            prefsEditor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            prefsEditor.putInt(key, (Integer) value);
        }
        prefsEditor.apply();

    }

    /**
     * Removes every key, including the debug flag, account name and id, language and badge
     * counters.
     */
    public static void clearAllPrefs() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();
    }


}
