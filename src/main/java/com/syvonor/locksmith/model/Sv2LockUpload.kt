package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 上传锁定视频后的返回结果：状态、verdict、帧数与 message。
 */
data class Sv2LockUpload(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("verdict") val verdict: String? = null,
    @SerializedName("frames") val frames: Int = 0,
    @SerializedName("message") val message: String? = null,
)
