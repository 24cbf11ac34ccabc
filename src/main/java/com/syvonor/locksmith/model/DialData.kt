package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 拨号结果：拨号后才下发的客户电话。
 */
data class DialData(
    @SerializedName("customer_phone") val customerPhone: String? = null
)
