/*
 * Describes one pending order, mapping snake_case JSON keys such as order_no onto camelCase
 * properties.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so keys absent from the JSON leave id at 0 and the strings null.
 */
data class PendingOrder(
    @SerializedName("id")
    val id: Long = 0L,

    @SerializedName("order_no")
    val orderNo: String? = null,

    @SerializedName("service_type")
    val serviceType: String? = null,

    @SerializedName("service_name")
    val serviceName: String? = null,

    @SerializedName("urgency")
    val urgency: String? = null,

    @SerializedName("address")
    val address: String? = null,

    @SerializedName("address_city")
    val addressCity: String? = null,

    @SerializedName("address_district")
    val addressDistrict: String? = null,

    @SerializedName("channel")
    val channel: String? = null,

    @SerializedName("created_at")
    val createdAt: String? = null
)
