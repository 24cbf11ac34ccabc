package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 贡献值变动记录。points 可为负（扣分）；remark 优先展示，缺省时按 reason_type 兜底。
 */
data class ContributionItem(
    @SerializedName("reason_type") val reasonType: String? = null,
    @SerializedName("points")      val points: Int = 0,
    @SerializedName("remark")      val remark: String? = null,
    @SerializedName("created_at")  val createdAt: String? = null
)
