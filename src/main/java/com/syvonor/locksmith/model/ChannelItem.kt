package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 频道条目
 */
data class ChannelItem(
    @SerializedName("code")   val code: String? = null,
    @SerializedName("name")   val name: String?  = null,
    @SerializedName("status") val status: String? = null
)
