/*
 * Gson-mapped template video record whose two computed properties turn raw duration and size into
 * display text, showing "-" when the needed values are not positive.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 高清模板视频 */
data class SvHqVideo(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("fps") val fps: String? = null,
    @SerializedName("district_code") val districtCode: String? = null,
    @SerializedName("today_job") val todayJob: SvHqTodayJob? = null,
) {
    /**
     * Milliseconds to seconds with one decimal, e.g. 2500 gives "2.5 秒".
     */
    val durationText: String
        get() = if (durationMs > 0) "%.1f 秒".format(durationMs / 1000.0) else "-"

    /**
     * Both dimensions must be positive, e.g. 1920 and 1080 give "1920×1080".
     */
    val resolutionText: String
        get() = if (width > 0 && height > 0) "${width}×${height}" else "-"
}
