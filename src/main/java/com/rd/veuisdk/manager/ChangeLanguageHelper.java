package com.rd.veuisdk.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's language: a stored language tag (empty: the system's) applied to the base context.
 */
public class ChangeLanguageHelper {
    private static final String PREFS = "veuisdk_language";
    private static final String KEY = "language";

    /** Nothing to load: getAppLanguage reads the stored choice each time. */
    public static void init(Context context) {
    }

    /** The stored language tag, empty when the app follows the system. */
    public static String getAppLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    /** A context whose configuration carries the given language; the base itself for none. */
    public static Context attachBaseContext(Context base, String language) {
        if (TextUtils.isEmpty(language)) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return base.createConfigurationContext(config);
    }
}
