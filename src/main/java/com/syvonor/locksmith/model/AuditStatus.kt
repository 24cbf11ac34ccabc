/*
 * Gson-mapped audit state for one locksmith, nesting the latest audit record as an AuditLast.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class AuditStatus(
    @SerializedName("locksmithId")    val locksmithId: Long? = null,
    @SerializedName("name")           val name: String? = null,
    @SerializedName("auditStatus")    val auditStatus: String? = null,
    @SerializedName("auditRemark")    val auditRemark: Any? = null,
    @SerializedName("auditReason")    val auditReason: String? = null,
    @SerializedName("faceAuthScore")  val faceAuthScore: Double? = null,
    @SerializedName("idcardVerified") val idcardVerified: Boolean = false,
    @SerializedName("verifiedAt")     val verifiedAt: String? = null,
    @SerializedName("createdAt")      val createdAt: String? = null,
    @SerializedName("lastAudit")      val lastAudit: AuditLast? = null,
)
