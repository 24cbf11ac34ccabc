/*
 * Gson-mapped page of ledger items with its page number and total.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * Without those keys, the list is empty and the page is 1.
 */
data class LedgerData(
    @SerializedName("list") val list: List<LedgerItem> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0
)
