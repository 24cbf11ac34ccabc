package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 单子详情
 */
data class OrderDetail(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("service_type") val serviceType: String? = null,
    @SerializedName("service_name") val serviceName: String? = null,
    @SerializedName("urgency") val urgency: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("address_city") val addressCity: String? = null,
    @SerializedName("address_district") val addressDistrict: String? = null,
    @SerializedName("channel") val channel: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("locksmith_id") val locksmithId: Long? = null,
    @SerializedName("customer_id") val customerId: Long? = null,
    @SerializedName("customer_phone") val customerPhone: String? = null,
    @SerializedName("customer_phone_visible") val customerPhoneVisible: Boolean = false,
    @SerializedName("customer_lat") val customerLat: Double? = null,
    @SerializedName("customer_lng") val customerLng: Double? = null,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("accepted_at") val acceptedAt: String? = null,
    @SerializedName("dialed_at") val dialedAt: String? = null,
    @SerializedName("completed_at") val completedAt: String? = null
)
