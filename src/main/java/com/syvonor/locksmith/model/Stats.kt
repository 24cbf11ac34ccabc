package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 钱包接单统计：接单数 / 完成率（百分数，如 95.5 表示 95.5%）。
 */
data class Stats(
    @SerializedName("total_orders") val totalOrders: Int = 0,
    @SerializedName("completion_rate") val completionRate: Double = 0.0
)
