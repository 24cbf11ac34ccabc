package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 逆地理编码结果。
 */
data class H5RegeoData(
    @SerializedName("province") val province: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("adcode") val adcode: String? = null
)
