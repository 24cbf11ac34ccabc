/*
 * Models the yearly incentive payload. accrualActiveFlag is a computed getter, so the raw
 * accrual_active value is converted every time it is read rather than stored.
 */
package com.syvonor.locksmith.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * 年度激励：规则 + 我的激励数据 + 累计运行状态。
 * accrual_active 以 [JsonElement] 接收，由 jsonToBool 转为布尔值；缺省视为暂停（false）。
 */
data class IncentiveData(
    @SerializedName("rules")               val rules: IncentiveRules? = null,
    @SerializedName("me")                  val me: IncentiveMe? = null,
    @SerializedName("accrual_active")      val accrualActive: JsonElement? = null,
    @SerializedName("accrual_status_text") val accrualStatusText: String? = null
) {
    val accrualActiveFlag: Boolean get() = accrualActive.jsonToBool(false)
}
