package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 音频素材上传结果（含音量与静音占比） */
data class SvAudioUpload(
    @SerializedName("asset_id") val assetId: Long = 0,
    @SerializedName("url") val url: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("mean_volume_db") val meanVolumeDb: Double = 0.0,
    @SerializedName("max_volume_db") val maxVolumeDb: Double = 0.0,
    @SerializedName("silence_ratio") val silenceRatio: Double = 0.0,
    @SerializedName("reused") val reused: Boolean = false
)
