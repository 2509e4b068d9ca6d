/*
 * Maps the system locale onto the app's supported languages, with English as the fallback, and
 * reports whether the app's current locale must change. setNewLocale returns null when nothing
 * needs to change. getSupLocaleAfterUpdateConfig turns that null into a concrete locale.
 */
package com.talbevio.airlauncher.system.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.talbevio.airlauncher.R;

import java.util.Locale;

public class LocaleUtilities {
    public static final String TAG = "LocaleUtilities";

    public static Locale setNewLocale(Context context, Locale systemLocale, Locale lastLocale) {

        Locale newLocale = null;
        Log.i(TAG, "LastLocale getISO3Language=" + systemLocale.getISO3Language() + " getLanguage=" + systemLocale.getLanguage()
                + " getDisplayLanguage" + systemLocale.getDisplayLanguage());

        String language = systemLocale.getLanguage();

        // Matching uses the language code only, so the country and variant of the system locale
        // play no part in the support check.
        final String[] locales = context.getResources().getStringArray(R.array.supported_locales);
        boolean find = false;
        for (final String strLanguage : locales) {
            if (language.equals(strLanguage)) {
                find = true;
                break;
            }
        }

        if (find)  {
            Log.i(TAG, "LastLocale from list");
            // A lastLocale with the same language counts as unchanged even if its country differs,
            // which gives null.
            if(lastLocale == null || !lastLocale.getLanguage().equals(language)) {
                newLocale = systemLocale;
            }
        } else {
            // unsupported language falls back to English
            if(lastLocale == null || !lastLocale.equals(Locale.ENGLISH)) {
                // Compares the whole locale, so a lastLocale of en_US still gets plain ENGLISH
                // back.
                newLocale = Locale.ENGLISH;
            }
        }

        Log.i(TAG, "setNewLocale result " + newLocale);
        return newLocale;
    }

    public static Locale getSystemLocale(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        return config.locale;
    }

    public static Locale getSupLocaleAfterUpdateConfig(Context context, Locale lastLocale)
    {
        // The result is never null, because with a null lastLocale setNewLocale always returns a
        // locale.
        Locale systemLocale = getSystemLocale(context);
        Locale locale = setNewLocale(context, systemLocale, lastLocale);
        // Null means lastLocale needs no change.
        if (locale == null) {
            locale = lastLocale;
        }
        return locale;
    }
}
