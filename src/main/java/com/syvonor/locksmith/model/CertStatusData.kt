/*
 * Holds the certificate collection status parsed by Gson: the deadline, days left, overdue and
 * suspension flags, and a map of upload flags keyed by certificate. allCertUploaded merges the
 * completion flag with that map, checked against CERT_KEYS.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 证照资质采集状态（聚合）。
 */
data class CertStatusData(
    @SerializedName("deadline_days")   val deadlineDays: Int    = 0,
    @SerializedName("deadline_at")     val deadlineAt: String?  = null,
    @SerializedName("days_left")       val daysLeft: Int        = 0,
    @SerializedName("overdue")         val overdue: Boolean     = false,
    @SerializedName("cert_uploaded")   val certUploaded: Map<String, Boolean>? = null,
    @SerializedName("cert_complete")   val certComplete: Boolean = false,
    @SerializedName("suspended")       val suspended: Boolean   = false,
    @SerializedName("suspend_reason")  val suspendReason: String? = null
) {
    companion object {
        /**
         * These four keys must all map to true for allCertUploaded. A key missing from the map
         * counts as not uploaded. A null map makes the check false unless certComplete is set.
         */
        val CERT_KEYS = listOf("id_card_front", "id_card_back", "business_license", "police_permit")
    }

    /** 已标记完成，或 4 张证件均已录入 */
    val allCertUploaded: Boolean
        get() = certComplete || certUploaded?.let { m -> CERT_KEYS.all { m[it] == true } } == true
}
