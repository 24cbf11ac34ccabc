/*
 * Holds a Gson-decoded user profile in which every field is nullable and defaults to null, so
 * callers must handle each absent value.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("accept_orders") val acceptOrders: Int? = null,
    @SerializedName("profile_completed") val profileCompleted: Int? = null,
    @SerializedName("audit_status") val auditStatus: String? = null
)
