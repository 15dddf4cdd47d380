/*
 * Keeps the app's chosen UI language in static state and in shared preferences, and applies it to
 * Android resources. onCreate reads the stored code, falling back to the device language. It
 * narrows that code to a known one with getValidLang, then setLocale stores it and updates the
 * resource configuration. Only after that does loadTabTitles read the tab labels, so they come out
 * in the new language. updateContext builds a context for the stored language,
 * getLocaleForLanguage maps a displayed language name back to its code, and getCountry reports the
 * network or SIM country.
 */
package com.belbera.astroguru.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.MessageConstraintException;

public class LocaleHelper {
    private LocaleHelper() {
        // private constructor for utility classes
    }

    /**
     * Current language code; it starts as en and is overwritten by setLocale and onCreate.
     */
    public static String language = "en";
    /**
     * Codes accepted by getValidLang, searched in this order, so the order decides which code wins
     * when an input contains more than one of them.
     */
    public static final String[] languages = {"en", "hi", "fr", "ru", "pt", "ar", "zh", "ja", "in", "it", "ko", "es", "te", "tr", "pl", "fa", "de", "nl", "el", "ta", "no", "bn", "pa", "gu", "vi", "ml", "kn", "mr", "ms", "ur"};

    /**
     * Localized tab titles; they stay null until loadTabTitles runs from onCreate.
     */
    public static String UI_TAB_CHAT, UI_TAB_PALMISTRY, UI_TAB_KUNDLI, UI_TAB_FOR_YOU , UI_TAB_HEADLINES, UI_TAB_BOOKMARKS, UI_TAB_TAROT,  UI_TAB_MATCHMAKING;

    /**
     * Reads every title from the context's current resources, so it must run after the locale has
     * been applied to get translated text.
     */
    private static void loadTabTitles(Context context) {
        UI_TAB_CHAT = context.getResources().getString(R.string.horoscope_tab);
        UI_TAB_PALMISTRY = context.getResources().getString(R.string.palmistry_tab);
        UI_TAB_KUNDLI = context.getResources().getString(R.string.kundli_tab);
        UI_TAB_FOR_YOU = context.getResources().getString(R.string.category_for_you);
        UI_TAB_HEADLINES = context.getResources().getString(R.string.category_headlines);
        UI_TAB_BOOKMARKS = context.getResources().getString(R.string.category_bookmarks);
        UI_TAB_MATCHMAKING = context.getResources().getString(R.string.vedicMatchMaking);
        UI_TAB_TAROT = context.getResources().getString(R.string.title_tarot_home);
    }

    /**
     * Neither this list nor newsList below is read within this class.
     */
    public static final List<String> supportedLaunguages = Arrays.asList("en", "hi", "fr", "ru", "pt", "ar", "zh", "ja", "tr");

    public static final List newsList = Arrays.asList("en", "hi", "ar", "tr", "ta", "bn", "pt");

    /**
     * Sets the JVM default locale even when context is null; only with a context does it also push
     * the locale into the resources' configuration, so that later getString calls use it.
     */
    private static void applyLocaleConfig(Context context, String newLanguage) {
        Locale locale = new Locale(newLanguage);
        Locale.setDefault(locale);
        if(context == null)
            return;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Last value returned by getCountry; null until getCountry is first called.
     */
    public static String countrySaved;

    /**
     * Tries the network country first and the SIM country only when that is null or empty. If the
     * lookup throws, the exception is reported and whatever country held at that point (the in
     * default or the network result) is returned and saved.
     */
    public static String getCountry(Context context) {
        String country = "in";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = telephonyManager.getNetworkCountryIso();
            if (country == null || country.length() <= 0) {
                country = telephonyManager.getSimCountryIso();
            }
        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
        }
        countrySaved = country;
        return country;
    }

    /**
     * Maps a language name, as it appears in the current resources, back to its code by exact
     * comparison; a null context or no match gives en. currentLanguage must not be null, because
     * equals is called on it. For example, passing exactly the text of R.string.hi returns hi,
     * while any other unmatched text returns en.
     */
    public static String getLocaleForLanguage(String currentLanguage , Context mActivity){
        if(mActivity == null)
            return "en";
        Resources resources = mActivity.getResources();
        String sHI = resources.getString(R.string.hi);
        String sRU = resources.getString(R.string.ru);
        String sIN = resources.getString(R.string.in);
        String sKO = resources.getString(R.string.ko);
        String sAR = resources.getString(R.string.ar);
        String sPT = resources.getString(R.string.pt);
        String sES = resources.getString(R.string.es);
        String sZH = resources.getString(R.string.zh);
        String sFR = resources.getString(R.string.fr);
        String sJA = resources.getString(R.string.ja);
        String sDE = resources.getString(R.string.de);
        String sNL = resources.getString(R.string.nl);
        String sTA = resources.getString(R.string.ta);
        String sEL = resources.getString(R.string.el);
        String sNO = resources.getString(R.string.no);
        String sBN = resources.getString(R.string.bn);
        String sTR = resources.getString(R.string.tr);
        String sTE = resources.getString(R.string.te);
        String sIT = resources.getString(R.string.it);
        String sPA = resources.getString(R.string.pa);
        String sVI = resources.getString(R.string.vi);
        String sGU = resources.getString(R.string.gu);
        String sFA = resources.getString(R.string.fa);
        String sPL = resources.getString(R.string.pl);
        String sML = resources.getString(R.string.ml);
        String sKN = resources.getString(R.string.kn);
        String sMS = resources.getString(R.string.ms);
        String sMR = resources.getString(R.string.mr);
        String sUR = resources.getString(R.string.ur);

        // Comparisons run top to bottom and the first equal string wins, so if two resources held
        // the same text the earlier branch would decide.
        if(currentLanguage.equals(sHI))
            return "hi";
        else if(currentLanguage.equals(sRU))
            return "ru";
        else if(currentLanguage.equals(sZH))
            return "zh";
        else if(currentLanguage.equals(sAR))
            return "ar";
        else if(currentLanguage.equals(sPT))
            return "pt";

        else if(currentLanguage.equals(sKO))
            return "ko";
        else if(currentLanguage.equals(sIN))
            return "in";
        else if(currentLanguage.equals(sFR))
            return "fr";
        else if(currentLanguage.equals(sJA))
            return "ja";
        else if(currentLanguage.equals(sES))
            return "es";

        else if(currentLanguage.equals(sNL))
            return "nl";
        else if(currentLanguage.equals(sDE))
            return "de";
        else if(currentLanguage.equals(sEL))
            return "el";
        else if(currentLanguage.equals(sTA))
            return "ta";
        else if(currentLanguage.equals(sNO))
            return "no";

        else if(currentLanguage.equals(sBN))
            return "bn";
        else if(currentLanguage.equals(sTR))
            return "tr";
        else if(currentLanguage.equals(sTE))
            return "te";
        else if(currentLanguage.equals(sPL))
            return "pl";
        else if(currentLanguage.equals(sFA))
            return "fa";

        else if(currentLanguage.equals(sIT))
            return "it";
        else if(currentLanguage.equals(sPA))
            return "pa";
        else if(currentLanguage.equals(sVI))
            return "vi";
        else if(currentLanguage.equals(sGU))
            return "gu";

        else if(currentLanguage.equals(sML))
            return "ml";
        else if(currentLanguage.equals(sKN))
            return "kn";
        else if(currentLanguage.equals(sMR))
            return "mr";
        else if(currentLanguage.equals(sUR))
            return "ur";
        else if(currentLanguage.equals(sMS))
            return "ms";
        return "en";
    }

    /**
     * Reads the saved code from the Mydata preferences under SELECTED_LANGUAGE; a null context, a
     * missing entry or any exception yields defaultLanguage.
     */
    public static String getPersistedData(Context context, String defaultLanguage) {
        if(context == null)
            return defaultLanguage;
        try {
            SharedPreferences preferences = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
        }catch (Exception e){
            e.printStackTrace();
        }

        return defaultLanguage;
    }


    /**
     * set the current locale
     */
    public static void onCreate(Context context) {
        // The device's current default language is the fallback when nothing has been saved yet.
        String lang = getPersistedData(context, Locale.getDefault().getLanguage());
        // Normalising before setLocale means only a code from languages, or en, gets persisted
        // here.
        lang = getValidLang(lang, context);
        setLocale(context, lang);
        // Must follow setLocale so the titles are read with the new configuration.
        loadTabTitles(context);
        language = lang;
    }

    /**
     * Returns the first code in languages that occurs anywhere in lang, not only an exact match:
     * en-US gives en, and pt_BR gives pt. Null or empty input gives en silently. Input containing
     * no listed code is reported through ExceptionHandler and also gives en.
     */
    public static String getValidLang(String lang, Context context) {
        if (lang == null || lang.length() == 0)
            return "en";
        for (int i = 0; i < languages.length; i++) {
            try {
                if (lang.indexOf(languages[i]) != -1)
                    return languages[i];
            } catch (Exception e) {
                new ExceptionHandler();
                ExceptionHandler.handleException(e, context);
            }
        }
        Exception exception = new MessageConstraintException("Invalid lang: " + lang);
        ExceptionHandler.handleException(exception, context);
        return "en";
    }

    /**
     * Updates the static field, stores the code, then applies it to the resources. The context
     * must be non-null, because persist calls getSharedPreferences on it before
     * applyLocaleConfig's null check is reached.
     */
    public static void setLocale(Context context, String lang) {
        language = lang;
        persist(context, lang);
        applyLocaleConfig(context, lang);
    }

    /**
     * update the localization when context changes
     */
    public static Context updateContext(Context context) {
        // Returns null for a null context and also when anything below throws, so callers must
        // handle a null result.
        if(context == null)
            return null;
        try {
            // Uses the stored value as it is, without passing it through getValidLang.
            String lang = getPersistedData(context, Locale.getDefault().getLanguage());
            Locale locale = new Locale(lang);

            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            // Updates the given context's own resources too, not only the returned context.
            res.updateConfiguration(config, res.getDisplayMetrics());
            context = context.createConfigurationContext(config);
            return context;
        }catch (Exception e){
            new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
            return null;
        }
    }

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * immediate getPersistedData already sees the new code.
     */
    private static void persist(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    /**
     * These four flags are public shared state; this class neither sets nor reads them.
     */
    public static boolean homeFragmentSettingsUpdateNeeded = false;

    public static boolean displayNameHomeSettingsUpdateNeeded;

    public static boolean userProfileSettingsUpdateNeeded;

    public static boolean updateNeeded = false;
}
