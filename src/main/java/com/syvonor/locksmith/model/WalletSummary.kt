/*
 * Holds wallet and fee-rate figures decoded by Gson, keeping loosely typed fields as raw
 * JsonElement and converting them on every read through computed properties. The fee-rate getters
 * pull keys out of the fee_rates object via feeRateField, try an alternate key name when the first
 * is missing, and pass a companion default or another field to the converter. Nothing is cached,
 * so each read re-parses the JSON.
 */
package com.syvonor.locksmith.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class WalletSummary(
    @SerializedName("balance") val balance: Double = 0.0,
    @SerializedName("current_fee_rate") val currentFeeRate: Double = 0.0,
    @SerializedName("current_month_orders") val currentMonthOrders: Int = 0,
    @SerializedName("month_fee") val monthFee: Double = 0.0,
    @SerializedName("total_fee") val totalFee: Double = 0.0,
    @SerializedName("fee_switch") val feeSwitch: JsonElement? = null,
    @SerializedName("recharge_enabled") val rechargeEnabled: JsonElement? = null,
    @SerializedName("fee_rates") val feeRates: JsonElement? = null,
    @SerializedName("fee_balance") val feeBalance: JsonElement? = null
) {
    // Falls back to balance when fee_balance is absent or unparsable
    val feeBalanceValue: Double
        get() = feeBalance.jsonToDouble(balance)

    val feeSwitchFlag: Int
        get() = feeSwitch.jsonToInt(0)

    /**
     * Both conditions must hold, so a fee_switch other than 1 turns recharge off whatever
     * recharge_enabled says.
     */
    val canRecharge: Boolean
        get() = feeSwitchFlag == 1 && rechargeEnabled.jsonToBool(true)

    /**
     * 未绑定时每单费用
     * 对应：fee_rates.unbound
     */
    val feeUnbound: Double
        get() = feeRateField("unbound").jsonToDouble(DEFAULT_FEE_UNBOUND)

    /**
     * 已绑定时每单费用
     * 对应：fee_rates.bound
     */
    val feeBound: Double
        get() = feeRateField("bound").jsonToDouble(DEFAULT_FEE_BOUND)

    /**
     * 统一费率下每单费用
     * 对应：fee_rates.uniform_rate / after5
     */
    val feeUniformRate: Double
        get() = (feeRateField("uniform_rate") ?: feeRateField("after5")).jsonToDouble(DEFAULT_FEE_UNIFORM_RATE)

    /**
     * 从第几单开始按统一费率计费
     * 对应：fee_rates.uniform_from_order / tier_threshold
     */
    val uniformFromOrder: Int
        get() = (feeRateField("uniform_from_order") ?: feeRateField("tier_threshold")).jsonToInt(DEFAULT_UNIFORM_FROM_ORDER)

    /**
     * 当月收单数
     * 对应：fee_rates.month_order_count
     */
    val monthOrderCount: Int
        get() = feeRateField("month_order_count").jsonToInt(currentMonthOrders)

    /**
     * Yields Kotlin null when fee_rates is null, is not a JSON object, or lacks the key, and turns
     * any exception into null too. A key sent as JSON null comes back as JsonNull, which is
     * non-null, so the elvis chains above do not move on to the alternate key in that case.
     */
    private fun feeRateField(key: String): JsonElement? = try {
        feeRates
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get(key)
    } catch (_: Exception) {
        null
    }

    /**
     * These constants are the fallback arguments the fee_rates getters hand to the converters.
     */
    companion object {
        const val DEFAULT_FEE_UNBOUND = 6.99
        const val DEFAULT_FEE_BOUND = 3.99
        const val DEFAULT_FEE_UNIFORM_RATE = 3.99
        const val DEFAULT_UNIFORM_FROM_ORDER = 6
    }
}
