/*
 * Gson model of one job record read from snake_case JSON keys. Absent fields keep their defaults:
 * 0 for numbers and null for the rest.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * audioAt is the only nullable number, so a missing value stays distinct from 0.
 */
data class Sv2Job(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("hq_video_id") val hqVideoId: Long = 0,
    @SerializedName("district") val district: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("out_url") val outUrl: String? = null,
    @SerializedName("render_ms") val renderMs: Int = 0,
    @SerializedName("audio_at") val audioAt: Double? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
