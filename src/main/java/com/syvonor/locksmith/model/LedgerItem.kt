/*
 * Gson-mapped ledger entry: an amount with its type, status, reason and optional order id.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * The amount defaults to 0.0 and the id to 0, while orderId stays null when its key is absent.
 */
data class LedgerItem(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("type") val type: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
