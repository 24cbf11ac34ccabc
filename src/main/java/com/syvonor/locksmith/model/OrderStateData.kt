package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 订单状态数据
 */
data class OrderStateData(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("locksmith_id") val locksmithId: Long? = null,
    @SerializedName("order_mode") val orderMode: String? = null,
    @SerializedName("accept_seq") val acceptSeq: Int? = null,
    @SerializedName("is_winner") val isWinner: Boolean = false,
    @SerializedName("can_dial") val canDial: Boolean = false,
    @SerializedName("phone_visible") val phoneVisible: Boolean = false,
    @SerializedName("server_time") val serverTime: String? = null
)
