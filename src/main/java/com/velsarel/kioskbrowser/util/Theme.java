/*
 * Applies the theme colour chosen in settings (PreferencesHelper.getTheme: blue, cyan, green,
 * grey, orange, pink, purple, red, teal or yellow, in any case) to an activity by setting the
 * matching AppTheme.<Colour> style; an unknown value keeps the base AppTheme. When the
 * colour-navigation-bar setting is on, the navigation bar takes the theme's dark primary colour,
 * else it is black. On a screen whose views already stand (called again after setContentView, as
 * settings does on resume and on a theme change) the action bar and the status bar take the
 * theme's colours at once. With actionBar false the activity gets no window action bar, for
 * screens that set their own toolbar as the action bar; call it before setContentView.
 */
package com.velsarel.kioskbrowser.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.util.Locale;

public class Theme {
    public static void setTheme(Context context, Activity activity) {
        setTheme(context, activity, true);
    }

    public static void setTheme(Context context, Activity activity, boolean actionBar) {
        if (!actionBar && activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        applyTheme(activity);
    }

    /**
     * The same styles for the old settings screen, an AppCompatPreferenceActivity.
     */
    public static void setAppCompatPreferenceActivityTheme(Context context, Activity activity) {
        applyTheme(activity);
    }

    private static void applyTheme(Activity activity) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        activity.setTheme(getStyle(preferencesHelper.getTheme()));

        int navigationBarColour = Color.BLACK;
        TypedValue primaryDark = new TypedValue();
        if (preferencesHelper.colourNavigationBar()
                && activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, primaryDark, true)) {
            navigationBarColour = primaryDark.data;
        }
        activity.getWindow().setNavigationBarColor(navigationBarColour);

        TypedValue primary = new TypedValue();
        ActionBar bar = activity instanceof AppCompatActivity && activity.getWindow().peekDecorView() != null
                ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (bar != null && activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)) {
            bar.setBackgroundDrawable(new ColorDrawable(primary.data));
            if (activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, primaryDark, true))
                activity.getWindow().setStatusBarColor(primaryDark.data);
        }
    }

    static int getStyle(String themeColour) {
        switch (themeColour == null ? "" : themeColour.toLowerCase(Locale.ROOT)) {
            case "blue": return R.style.AppTheme_Blue;
            case "cyan": return R.style.AppTheme_Cyan;
            case "green": return R.style.AppTheme_Green;
            case "grey": return R.style.AppTheme_Grey;
            case "orange": return R.style.AppTheme_Orange;
            case "pink": return R.style.AppTheme_Pink;
            case "purple": return R.style.AppTheme_Purple;
            case "red": return R.style.AppTheme_Red;
            case "teal": return R.style.AppTheme_Teal;
            case "yellow": return R.style.AppTheme_Yellow;
            default: return R.style.AppTheme;
        }
    }
}
