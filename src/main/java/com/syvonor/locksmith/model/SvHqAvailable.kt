package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 区域可用高清视频列表 data（含语音素材就绪状态） */
data class SvHqAvailable(
    @SerializedName("district_code") val districtCode: String? = null,
    @SerializedName("district_name") val districtName: String? = null,
    @SerializedName("voice_ready") val voiceReady: Boolean = false,
    @SerializedName("voice_duration_ms") val voiceDurationMs: Int = 0,
    @SerializedName("list") val list: List<SvHqVideo>? = null
)
