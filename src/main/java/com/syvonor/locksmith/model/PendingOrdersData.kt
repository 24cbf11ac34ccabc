/*
 * Wraps PendingOrder items with a count read from its own JSON key, not from list.size.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class PendingOrdersData(
    @SerializedName("list")
    val list: List<PendingOrder> = emptyList(),

    @SerializedName("count")
    val count: Int = 0
)
