package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 发布任务携带的素材包（标题、文案、视频与封面链接等）。 */
data class SvPublishPayload(
    @SerializedName("title") val title: String? = null,
    @SerializedName("script") val script: String? = null,
    @SerializedName("lockid") val lockid: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("bytes") val bytes: Long = 0L,
    @SerializedName("day_date") val dayDate: String? = null,
)
