/*
 * Landscape chart page opened from ChartFragment (request 1001) with the product's pricename in
 * "Landscape_chartID". It hosts a ChartFragment2 for that product: the product code is set before
 * the fragment is added, and loadChart runs once the fragment's view exists. Leaving the page
 * returns result 1002 with the product in "Chart_ID".
 */
package com.galrarel.androidtrade.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;

import app.chart.ChartFragment2;
import app.db.DataRepository;

public class horizontal_chart extends FragmentActivity {
    private static final String CHART_TAG = "horizontal_chart";
    public static final int RESULT_CHART = 1002;

    private String productCode;
    private ChartFragment2 chartFragment;
    private boolean chartLoaded = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_horizontal_chart);
        ActivityBarUtils.showStatusBar(this, R.id.horizontal_title_bar);

        productCode = getIntent().getStringExtra("Landscape_chartID");
        DataRepository priceStore = new DataRepository(this);
        String name = priceStore.getDisplayName(productCode);
        priceStore.close();
        ((TextView) findViewById(R.id.horizontal_title)).setText(TextUtils.isEmpty(name) ? productCode : name);
        findViewById(R.id.horizontal_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A fragment restored after a configuration change gets the product again before its view
        // is created (at onStart).
        FragmentManager fragmentManager = getSupportFragmentManager();
        chartFragment = (ChartFragment2) fragmentManager.findFragmentByTag(CHART_TAG);
        if (chartFragment == null) {
            chartFragment = new ChartFragment2();
            chartFragment.setProductCode(productCode);
            fragmentManager.beginTransaction().add(R.id.horizontal_chart_container, chartFragment, CHART_TAG).commitNow();
        } else {
            chartFragment.setProductCode(productCode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view, and with it the chart's table name, exists only from here on.
        if (!chartLoaded) {
            chartLoaded = true;
            chartFragment.loadChart();
            // The strip that swipes back to the trade screen's order page has no pager here.
            chartFragment.getView().findViewById(R.id.chart_swipe_strip).setVisibility(View.GONE);
        }
    }

    /**
     * Every way out (back key or back button) hands the product back to ChartFragment.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("Chart_ID", productCode);
        setResult(RESULT_CHART, data);
        super.finish();
    }
}
