package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 素材（含校验状态） */
data class SvAsset(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("url") val url: String? = null,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("validate_status") val validateStatus: String? = null,
    @SerializedName("validate_code") val validateCode: String? = null,
    @SerializedName("validate_msg") val validateMsg: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
