/*
 * Supplies the two supported locales, en_US and nl_NL, keyed by language code. The default is
 * English when the device language is English and Dutch otherwise, and currency formatting always
 * uses Dutch. The constructor stores the default language in settings, and getCurrentLocale maps
 * the stored language back to a Locale.
 */
package com.zalmevia.iemand.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocaleManager {

    private static LocaleManager instance = new LocaleManager();
    private final HashMap<String, Locale> localeMap = new HashMap<>();
    private List<Locale> localeList;
    public final Locale DEFAULT_LOCALE;
    public final Locale CURRENCY_LOCALE;

    public LocaleManager() {
        Locale en = new Locale("en", "US");
        Locale nl = new Locale("nl", "NL");
        localeMap.put(nl.getLanguage(), nl);
        localeMap.put(en.getLanguage(), en);

        DEFAULT_LOCALE = (Locale.getDefault().getLanguage().equals(en.getLanguage())) ? en : nl;
        CURRENCY_LOCALE = nl;

        // "language" lower-cased is unchanged, so this writes the same key that setLanguage writes
        // and getLanguage reads, replacing any stored choice each time a LocaleManager is
        // constructed.
        SettingsManager.setDefaultLanguageSelection(DEFAULT_LOCALE.getLanguage());
    }

    public static LocaleManager getInstance() {
        return instance;
    }

    /**
     * Built once and then reused. The order follows HashMap iteration, not the order of the put
     * calls.
     */
    public List<Locale> getLocaleList() {
        if (localeList == null) {
            localeList = new ArrayList<>(localeMap.values());
        }
        return localeList;
    }

    /**
     * An unknown or null code falls back to the default: "de" returns DEFAULT_LOCALE, while "nl"
     * returns nl_NL.
     */
    public Locale getLocale(String language) {
        Locale locale = localeMap.get(language);
        if (locale == null) {
            locale = DEFAULT_LOCALE;
        }
        return locale;
    }

    public Locale getCurrentLocale() {
        return getLocale(SettingsManager.getLanguage());
    }
}
