/*
 * Scales dp by screen density and adds 0.5 before truncating, so 3 dp at density 1.5 gives 5 px.
 */
package com.telroto.rd.desal.util

import android.content.Context

object DisplayUtil {
    /**
     * Density-independent pixels to pixels, rounded.
     */
    @JvmStatic
    fun dip2px(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
