/*
 * Caps a ScrollView's measured height at maxHeightPx by rewriting the height spec before the
 * normal measure pass, so taller content scrolls inside the capped box.
 */
package com.syvonor.locksmith.ui.order

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * 最大高度 ScrollView。
 *
 * 内容超过 [maxHeightPx] 之后在内部滚动；[maxHeightPx] 为 0 时不限制高度。
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    var maxHeightPx: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = if (maxHeightPx > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            if (mode == MeasureSpec.UNSPECIFIED) {
                // An UNSPECIFIED spec carries no size, so the cap becomes an AT_MOST bound.
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
            } else {
                // With EXACTLY 800 and a cap of 300, the spec becomes EXACTLY 300, while AT_MOST
                // 200 stays AT_MOST 200.
                val size = minOf(MeasureSpec.getSize(heightMeasureSpec), maxHeightPx)
                MeasureSpec.makeMeasureSpec(size, mode)
            }
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, spec)
    }
}
