// Replacement for the language helper library (not served by the registries): applies the chosen
// language, or the system's when none was chosen, to the app's configuration.
package com.finddreams.languagelib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class MultiLanguageUtil {
    private static final String PREFS = "multi_language";
    private static final String KEY_LANGUAGE = "language";
    private static MultiLanguageUtil instance;
    private final Context context;

    private MultiLanguageUtil(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new MultiLanguageUtil(context.getApplicationContext() == null ? context : context.getApplicationContext());
    }

    public static MultiLanguageUtil getInstance() {
        return instance;
    }

    public void setConfiguration() {
        String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
