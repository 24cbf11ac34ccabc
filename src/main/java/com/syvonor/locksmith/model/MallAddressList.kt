package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 收货地址列表；缺少 "list" 时为空列表。 */
data class MallAddressList(
    @SerializedName("list") val list: List<MallAddress> = emptyList(),
)
