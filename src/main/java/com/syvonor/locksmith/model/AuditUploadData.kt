/*
 * Gson-mapped result of an audit upload, carrying nullable status, score, reason and file count.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class AuditUploadData(
    @SerializedName("status")    val status: String? = null,
    @SerializedName("score")     val score: Double? = null,
    @SerializedName("reason")    val reason: String? = null,
    @SerializedName("fileCount") val fileCount: Int? = null,
)
