package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 上传图片返回：素材 id + URL，警告走 warn 字段 */
data class SvImageUpload(
    @SerializedName("asset_id") val assetId: Long = 0,
    @SerializedName("url") val url: String? = null,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("warn") val warn: String? = null,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("reused") val reused: Boolean = false,
)
