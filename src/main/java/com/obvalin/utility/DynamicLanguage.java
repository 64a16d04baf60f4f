package com.obvalin.utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.obvalin.appdata.AppManager;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (AppManager's language setting) to an activity's
 * resources when it is created and again when it comes back with another language chosen.
 */
public class DynamicLanguage {

    private String currentLanguage;

    public void onCreate(Activity activity) {
        currentLanguage = AppManager.getInstance().getLanguage(activity);
        apply(activity, currentLanguage);
    }

    /**
     * Text looked up from now on follows a language changed meanwhile; views already built keep
     * theirs until the screen is built again.
     */
    public void onResume(Activity activity) {
        String language = AppManager.getInstance().getLanguage(activity);
        if (!language.equals(currentLanguage)) {
            currentLanguage = language;
            apply(activity, language);
        }
    }

    private static void apply(Activity activity, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
