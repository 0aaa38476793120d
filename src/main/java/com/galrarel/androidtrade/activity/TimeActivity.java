/*
 * Base screen of LimitedAddActivity. It only applies the stored app language before any
 * resources are loaded, as the other screens do; the subclass registers its own clock receiver.
 */
package com.galrarel.androidtrade.activity;

import android.app.Activity;
import android.content.Context;

import com.galrarel.androidtrade.util.AppLanguageUtils;

public abstract class TimeActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(base, AppLanguageUtils.getAppLanguage(base)));
    }
}
