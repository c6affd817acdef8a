/*
 * Static helpers that read the screen size class and the shorter screen side from the context's
 * resources.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager bases its column count on.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The size classes grow from small to xlarge, so large or more is a comparison. An undefined
     * size (0) counts as not large.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other layout bits packed
        // into the same int.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, so that a large screen turned to landscape
     * has a list wider than this and gains columns.
     */
    public static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080 x 1920 screen this gives 1080 whether the device is held upright or turned
        // sideways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
