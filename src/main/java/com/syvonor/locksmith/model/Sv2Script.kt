package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 区域话术及其素材要求项 */
data class Sv2Script(
    @SerializedName("district") val district: String? = null,
    @SerializedName("script") val script: String? = null,
    @SerializedName("requirements") val requirements: List<String>? = null
)
