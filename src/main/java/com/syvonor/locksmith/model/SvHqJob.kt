/*
 * Holds one HQ compose job as Gson reads it from JSON, with zero or null for absent fields; two
 * derived properties read the raw status string, one for a display label and one for whether the
 * output can play.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** HQ 合成任务 */
data class SvHqJob(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("hq_video_id") val hqVideoId: Long = 0,
    @SerializedName("day_date") val dayDate: String? = null,
    @SerializedName("status") val status: String? = null,   // queued/rendering/rendered/failed
    @SerializedName("out_url") val outUrl: String? = null,
    @SerializedName("render_ms") val renderMs: Int = 0,
    @SerializedName("error_msg") val errorMsg: String? = null,
    @SerializedName("checks") val checks: SvHqChecks? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("finished_at") val finishedAt: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0
) {
    /**
     * Null or any status outside the four known values, including case variants, gives 未知.
     */
    val statusText: String
        get() = when (status) {
            "queued" -> "排队中"
            "rendering" -> "加工中"
            "rendered" -> "已完成"
            "failed" -> "加工失败"
            else -> "未知"
        }

    /**
     * A rendered job with a null or blank outUrl is not playable.
     */
    val playable: Boolean
        get() = status == "rendered" && !outUrl.isNullOrBlank()
}
