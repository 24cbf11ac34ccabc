/*
 * Gson-mapped payload holding an optional fee amount and a deduped flag.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class AcceptData(
    @SerializedName("fee_amount") val feeAmount: Double? = null,
    @SerializedName("deduped")    val deduped: Boolean = false,
)
