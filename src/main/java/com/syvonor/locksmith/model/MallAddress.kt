package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 收货地址。is_default is an integer flag, and only 1 counts as the default address.
 */
data class MallAddress(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("contact_name") val contactName: String? = null,
    @SerializedName("contact_phone") val contactPhone: String? = null,
    @SerializedName("province") val province: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("detail") val detail: String? = null,
    @SerializedName("tag") val tag: String? = null,
    @SerializedName("is_default") val isDefault: Int = 0,
) {
    /** Derived from is_default, so Gson neither reads nor writes it. */
    val isDefaultAddress: Boolean get() = isDefault == 1

    /** 省市区 + 详细地址，跳过空白部分直接拼接；全空时为 ""。 */
    fun fullAddress(): String =
        listOf(province, city, district, detail)
            .mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
            .joinToString("")
}
