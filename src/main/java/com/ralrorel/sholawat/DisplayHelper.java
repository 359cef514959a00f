/*
 * Reads two display values from a context: the shorter side of the screen in pixels, and whether
 * the adaptive columns preference is on. It holds no state of its own.
 */
package com.ralrorel.sholawat;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayHelper {
    /** The key of the adaptive columns setting in res/xml/settings.xml. */
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayHelper() {
    }

    /**
     * The width of the screen held upright, in pixels: the shorter side of the display.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Reads the default shared preferences. The setting counts as on until the user turns it off,
     * because true is the fallback when the key was never stored.
     */
    static boolean isAdaptiveColumnsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }
}
