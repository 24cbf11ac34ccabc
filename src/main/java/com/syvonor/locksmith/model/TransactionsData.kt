/*
 * Holds one Gson-decoded page of transaction items; missing fields default to an empty list, total
 * 0, page 1 and size 20.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class TransactionsData(
    @SerializedName("list") val list: List<TransactionItem> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("size") val size: Int = 20
)
