/*
 * Gson model of a membership payload. Three switches are kept as raw elements so that booleans,
 * 0/1 numbers or strings all parse. The getters convert them through jsonToBool, each with its own
 * default.
 */
package com.syvonor.locksmith.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class MembershipData(
    @SerializedName("paid") val paid: JsonElement? = null,
    @SerializedName("balance") val balance: Double = 0.0,
    @SerializedName("threshold") val threshold: Double = 0.0,
    @SerializedName("freeMode") val freeMode: JsonElement? = null,
    @SerializedName("paidSince") val paidSince: String? = null,
    @SerializedName("totalRecharged") val totalRecharged: Double = 0.0,
    @SerializedName("rechargeEnabled") val rechargeEnabled: JsonElement? = null,
    @SerializedName("minAmount") val minAmount: Double = 0.0,
    @SerializedName("amountOptions") val amountOptions: List<Double> = emptyList(),
    @SerializedName("channels") val channels: List<ChannelItem> = emptyList(),
    @SerializedName("manualGuide") val manualGuide: ManualGuide? = null,
    @SerializedName("rights") val rights: List<RightItem> = emptyList()
) {
    val paidFlag: Boolean get() = paid.jsonToBool(false)
    /**
     * Unlike the other two flags, this defaults to true, so a missing or unreadable freeMode means
     * free mode is on.
     */
    val freeModeFlag: Boolean get() = freeMode.jsonToBool(true)
    val rechargeEnabledFlag: Boolean get() = rechargeEnabled.jsonToBool(false)
}
