/*
 * Static helpers that change an Activity window's system bars: status and navigation bar colours,
 * icon appearance, hiding and showing the bars, and reading bar heights in pixels from platform
 * dimension resources. Every public method returns at once, or yields 0, when its Activity or
 * Fragment argument is null, so a possibly absent host can be passed. The show and hide methods
 * each fetch a WindowInsetsControllerCompat from WindowCompat.getInsetsController for the window and its decor view on every call rather than
 * keeping one, so the class holds no state between calls.
 */
package com.galrarel.androidtrade.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;

/**
 * @description:  界面对应的全面屏适配
 */
public class ActivityBarUtils {

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        // The colour is written straight to the window; it shows only when the window draws system
        // bar backgrounds and the status bar is not translucent, which showStatusBar arranges.
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        activity.getWindow().setNavigationBarColor(color);
    }

    public static void setNavigationBarLightMode(Activity activity, boolean isLight) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View view = window.getDecorView();
        // isLight is passed to setAppearanceLightNavigationBars on the WindowInsetsControllerCompat for this window and decor view; setStatusBarLightMode
        // below differs only in calling setAppearanceLightStatusBars.
        WindowCompat.getInsetsController(window, view).setAppearanceLightNavigationBars(isLight);
    }

    public static void setStatusBarLightMode(Activity activity, boolean isLight) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View view = window.getDecorView();
        WindowCompat.getInsetsController(window, view).setAppearanceLightStatusBars(isLight);
    }


    //隐藏三个按键
    public static void hideNavBar(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        // Calls hide with navigationBars() and then setSystemBarsBehavior(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) on the same controller; showNavBar passes the
        // same navigationBars() value to show instead.
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void showNavBar(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
    }

    //隐藏statusbar
    public static void hideStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        // Passes statusBars() and navigationBars() to hide; the Fragment overload passes the same
        // values and also calls setSystemBarsBehavior(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE).
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
    }


    //展示statusbar, 传入statusbar需要margin的view
    public static void showStatusBar(Activity activity, int resId) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // Looked up only to decide whether the notch check at the end runs; a resId not found in
        // the current layout skips that check.
        View titleView = activity.findViewById(resId);
        WindowCompat.setDecorFitsSystemWindows(window, true);
        // Clearing both translucent flags and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to come
        // before setStatusBarColor, because the platform ignores the bar colour unless the window
        // draws the bar backgrounds itself and the status bar is not translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
        windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(activity, R.color.color_page_background));
        // setAppearanceLightStatusBars(false) is the same call setStatusBarLightMode(activity, false) makes.
        windowInsetsController.setAppearanceLightStatusBars(false);
        //判断是否挖孔屏
        if (titleView != null) {
            NotchScreenUtil.checkNotchScreen(activity);
        }
    }

    public static void hideStatusBar(Fragment fragment) {
        // Both checks guard the later requireActivity() call; with either the fragment or fragment.getActivity() null,
        // the window is left unchanged.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Window window = fragment.requireActivity().getWindow();
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void showStatusBar(Fragment fragment, View view, int resId) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Activity activity = fragment.requireActivity();
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // Unlike the Activity overload, resId is searched inside the passed view; a null view
        // means the notch check never runs.
        View titleView = view != null ? view.findViewById(resId) : null;
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
        windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(activity, R.color.color_page_background));
        windowInsetsController.setAppearanceLightStatusBars(false);
        //判断是否挖孔屏
        if (titleView != null) {
            NotchScreenUtil.checkNotchScreen(activity);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // getIdentifier returns 0 when the platform has no such dimen, which leaves the height at
        // 0; otherwise the size is in pixels, e.g. a 24dp dimen at density 3.0 yields 72.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
        }
        return statusBarHeight;
    }

    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // Same lookup pattern with the navigation bar dimen; 0 means the name was not found or the
        // Activity was null.
        int resId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int result = 0;
        if (resId > 0) {
            result = activity.getResources().getDimensionPixelSize(resId);
        }
        return result;
    }


    /**
     * 设置 View应该 增加 marginTop=状态栏高度
     */
    private static void addMarginTopEqualStatusBarHeight(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        // 防止多次添加
        Object tag = view.getTag(R.id.status_bar_margin_added);
        // The tag holds true only after a margin was added, so repeated calls on the same view add
        // the status bar height once; an absent tag reads as false.
        boolean hasAdded = tag != null && (Boolean) tag;
        if (hasAdded) {
            return;
        }
        int marginTop = getStatusBarHeight(activity);
        // A zero height leaves the layout untouched and the tag unset, so a later call can still
        // try again.
        if (marginTop <= 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only margin-capable layout params are changed, and the tag is set only in that case.
        // Example: topMargin 16 with a 72 pixel status bar becomes 88, and setLayoutParams
        // requests a new layout.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.topMargin = params.topMargin + marginTop;
            view.setLayoutParams(params);
            view.setTag(R.id.status_bar_margin_added, true);
        }
    }


    //支持 bangs 屏
    private static void setupDisplayCutoutMode(Window window) {
        if (window == null) {
            return;
        }
        // The short-edges cutout constant exists only from API 28, hence the version check;
        // windows on older versions are left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // setAttributes hands the edited attributes back so the window applies them.
            window.setAttributes(attributes);
        }
    }


}
