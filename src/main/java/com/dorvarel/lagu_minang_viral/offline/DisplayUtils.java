package com.dorvarel.lagu_minang_viral.offline;

import android.content.Context;
import android.content.res.Configuration;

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
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
