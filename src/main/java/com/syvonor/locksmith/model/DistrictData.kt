package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 服务片区（省 / 市 / 区县 + 区县 adcode）。
 */
data class DistrictData(
    @SerializedName("province") val province: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("adcode") val adcode: String? = null
) {
    /** 区县名非空才算已有片区。 */
    val hasDistrict: Boolean get() = !district.isNullOrBlank()

    /** 省、市、区县都有才算完整片区。 */
    fun isFullDistrict(): Boolean = hasDistrict && !province.isNullOrBlank() && !city.isNullOrBlank()

    /** 省市区依次拼接，相同的相邻名称（直辖市）只出现一次。 */
    fun displayName(): String =
        listOfNotNull(province, city, district).filter { it.isNotBlank() }.distinct().joinToString(" ")
}
