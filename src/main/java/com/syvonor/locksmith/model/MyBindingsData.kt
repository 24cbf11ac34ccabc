package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 我的绑定关系分页。A missing list yields an empty list.
 */
data class MyBindingsData(
    @SerializedName("list") val list: List<MyBindingItem> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
