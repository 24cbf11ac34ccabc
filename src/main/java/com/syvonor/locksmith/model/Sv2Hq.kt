package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** v2 高清模板视频（区域在外层 Sv2HqList.district 给出）。 */
data class Sv2Hq(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("fps") val fps: String? = null,
)
