/*
 * Gson-mapped record of one audit, with nullable score, review type, admin name, remark and
 * creation time; AuditStatus nests it as lastAudit.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class AuditLast(
    @SerializedName("totalScore")  val totalScore: Double? = null,
    @SerializedName("reviewType")  val reviewType: String? = null,
    @SerializedName("adminName")   val adminName: String? = null,
    @SerializedName("remark")      val remark: String? = null,
    @SerializedName("createdAt")   val createdAt: String? = null,
)
