package com.pelrevex.audioplayer.util;

import android.content.Context;

public class DensityUtils {

    /** Converts density-independent pixels to pixels of the context's display */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
