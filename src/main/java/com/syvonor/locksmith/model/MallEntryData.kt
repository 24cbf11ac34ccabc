/*
 * Holds the mall's integer flags and hint texts, and derives from the nested entries object which
 * entry points to show.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class MallEntryData(
    @SerializedName("mall_enabled") val mallEnabled: Int = 0,
    @SerializedName("sup_mall_enabled") val supMallEnabled: Int = 0,
    @SerializedName("cust_mall_enabled") val custMallEnabled: Int = 0,
    @SerializedName("entries") val entries: MallEntries? = null,
    @SerializedName("pay_enabled") val payEnabled: Int = 0,
    @SerializedName("pay_hint") val payHint: String? = null,
    @SerializedName("closed_hint") val closedHint: String? = null,
) {
    /**
     * A null entries object makes this null == 1, so the result is false, and values such as 2 are
     * also false.
     */
    val supplierMallVisible: Boolean get() = entries?.supplierMall == 1
    val myShopVisible: Boolean get() = entries?.myShop == 1
    /**
     * True when at least one entry is visible, and false whenever entries is null.
     */
    val anyVisible: Boolean get() = supplierMallVisible || myShopVisible
}
