/*
 * Holds a Gson-decoded work status snapshot in which every field is nullable with a null default,
 * so absent keys stay null.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class WorkStatusData(
    @SerializedName("work_status") val workStatus: String? = null,
    @SerializedName("accept_orders") val acceptOrders: Int? = null,
    @SerializedName("radius_km") val radiusKm: Int? = null,
    @SerializedName("pending_count") val pendingCount: Int? = null
)
