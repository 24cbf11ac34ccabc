/*
 * Gson wrapper holding a nullable list of Sv2Job under the key "list".
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class Sv2JobList(
    @SerializedName("list") val list: List<Sv2Job>? = null,
)
