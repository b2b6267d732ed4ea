/*
 * isScreenWidthKnown relies on getScreenWidth and treats a width of 0 or below as unknown, whether
 * the metrics are missing or report no width.
 */
package com.lanvifen;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size from the context's display metrics.
 */
public class ScreenUtils {

    public static boolean isScreenWidthKnown(Context context) {
        return getScreenWidth(context) > 0;
    }

    /**
     * @return the screen width in pixels, or 0 when the context has no display metrics
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics != null ? metrics.widthPixels : 0;
    }
}
