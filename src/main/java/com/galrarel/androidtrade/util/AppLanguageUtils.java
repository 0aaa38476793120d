/*
 * Maps a short language code to a Locale, keeps the chosen code in the private languageUtil
 * preferences under the key language, and applies the Locale to a Context's resources. Codes are
 * matched exactly and case-sensitively against seven fixed keys; anything else falls back to the
 * device locale or to English. changeAppLanguage saves the code and updates the current Resources,
 * while attachBaseContext on API 24 and above returns a new configured Context instead.
 */
package com.galrarel.androidtrade.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * 应用的语言一般设置为：
 * 英（en），
 * 繁体中文（zh-hant，以台湾、香港和澳门为代表的繁体文字区域），
 * 简体中文（zh，以及其他非繁体文字区域），
 * 法（fr），德（de），印地（hi），意大利（it）
 */


public class AppLanguageUtils {

    private static HashMap<String, Locale> mAllLanguages = new HashMap<String, Locale>(7) {
        {
            //英文
            put("en", Locale.ENGLISH);
            //中文，包括简体和繁体中文使用的字符并不完全一样
            put("zh", Locale.SIMPLIFIED_CHINESE);
            // Keys must match exactly: for instance zh-Hant or zh-TW is not a key and takes the
            // fallback path in getLocaleByLanguage.
            put("zh-hant", Locale.TRADITIONAL_CHINESE);
            //法文
            put("fr", Locale.FRANCE);
            //德语
            put("de", Locale.GERMANY);
            //印地语
            put("hi", new Locale("hi", "IN"));
            //意大利
            put("it", Locale.ITALY);
        }
    };

    /**
     * 在attachBaseContext中调用
     */
    public static Context attachBaseContext(Context context, String language) {
        // Below API 24 the context comes back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        return context;
    }

    /**
     * 在setContentLayout之前调用
     */
    public static void changeAppLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale sysLocale = getLocaleByLanguage(language);
        configuration.setLocale(sysLocale);
        // The raw language is saved even when unsupported, so getAppLanguage later returns it as
        // given while the Locale applied here may be a fallback.
        saveLocale(context, language);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * 获取运行所需的语言环境
     */
    public static String getAppLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("languageUtil", Context.MODE_PRIVATE);
        String lang_name = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the first entry of the user's locale list is the default; a
            // saved value always wins over it, e.g. with nothing saved and French first, the
            // result is fr.
            lang_name = LocaleList.getDefault().get(0).getLanguage();
        } else {
            Locale locale = Locale.getDefault();
            lang_name = locale.getLanguage();
        }
        // trim also applies to a saved value, so " en " reads back as en.
        return preferences.getString("language", lang_name).trim();
    }

    /**
     * 当传过来的language非法时，获取当前手机设备默认语言
     */
    public static Locale getLocaleByLanguage(String language) {
        if (isSupportLanguage(language)) {
            return mAllLanguages.get(language);
        }
        Locale locale = Locale.getDefault();
        // For an unknown code, the device Locale itself, country included, is returned when its
        // language matches any mapped Locale: language ja on a zh_TW device yields zh_TW because
        // SIMPLIFIED_CHINESE also has language zh, while a ja_JP device yields ENGLISH.
        for (String key : mAllLanguages.keySet()) {
            if (TextUtils.equals(mAllLanguages.get(key).getLanguage(), locale.getLanguage())) {
                return locale;
            }
        }
        //默认手机中英文
        return Locale.ENGLISH;
    }

    public static String getSupportLanguage(String language) {
        if (isSupportLanguage(language)) {
            return language;
        }
        return "en";
    }

    /**
     * The map holds no null key, so a null language counts as unsupported.
     */
    private static boolean isSupportLanguage(String lang) {
        return mAllLanguages.containsKey(lang);
    }


    private static void saveLocale(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences("languageUtil", Context.MODE_PRIVATE).edit();
        editor.putString("language", language);
        // commit writes synchronously, so the value is stored before the configuration update that
        // follows in changeAppLanguage.
        editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Resources res = context.getResources();
        Locale locale = getLocaleByLanguage(language);
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        // createConfigurationContext returns a new Context whose resources use config;
        // attachBaseContext returns this in place of the incoming context.
        return context.createConfigurationContext(config);
    }

}
