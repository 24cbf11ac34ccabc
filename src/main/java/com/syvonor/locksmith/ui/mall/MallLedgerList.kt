package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

/** 后端 MallLedgerList：list + page + total。 */
data class MallLedgerList(
    @SerializedName("list") val list: List<MallLedger> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0
)
