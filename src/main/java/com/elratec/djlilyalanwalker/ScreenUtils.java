package com.elratec.djlilyalanwalker;

import android.content.Context;

/**
 * The app's screen settings, read from its resources.
 */
public final class ScreenUtils {
    private ScreenUtils() { }

    /**
     * @return whether grids adapt their column count to the width they get
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * @return the width in pixels that the default number of columns should fill together
     */
    public static int getColumnsWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.columns_width);
    }
}
