/*
 * Turns the server's certificate-upload status into what the driver sees: countdown text, a
 * suspension message and a reminder popup. fetch loads a CertStatusData, and the other functions
 * take it, or null, and decide the text or whether to show a dialog. The popup keeps the last day
 * it was shown in SharedPreferences, one key per reminder.
 */
package com.syvonor.locksmith.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.model.CertStatusData
import com.syvonor.locksmith.ui.AuditUploadActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CertStatusRepo {
    const val SUSPEND_FALLBACK = "接单已暂停：证件资料超期未补齐，请上传完整证件并等待审核通过后恢复"
    private const val PREFS = "locksmith_prefs"
    private const val KEY_POPUP_3 = "cert_popup_3"
    private const val KEY_POPUP_1 = "cert_popup_1"

    suspend fun fetch(): CertStatusData? {
        // Any failed call becomes null, so callers cannot tell "no status" from "request failed".
        val r = ApiClient.safe { ApiClient.service.certStatus() }
        return if (r.ok) r.data else null
    }

    fun countdownText(d: CertStatusData?): String? {
        if (d == null) return null
        // Checked before the deadline, so a driver who has uploaded everything sees the review
        // text even when past the deadline.
        if (d.allCertUploaded) return "证件已提交，等待平台审核"
        // daysLeft 0 with overdue false still shows "0 days left"; daysLeft -1 falls through to
        // the overdue text.
        if (!d.overdue && d.daysLeft >= 0) {
            val date = d.deadlineAt?.trim()?.take(10).orEmpty()
            return if (date.isNotEmpty()) "证件上传剩余 ${d.daysLeft} 天（截止 $date）" else "证件上传剩余 ${d.daysLeft} 天"
        }
        return "证件上传已超期，请立即补齐"
    }

    fun isOverdue(d: CertStatusData?): Boolean {
        // Uses the same test as countdownText's overdue branch, except it is false for null input.
        return d != null && !d.allCertUploaded && (d.overdue || d.daysLeft < 0)
    }

    fun isComplete(d: CertStatusData?): Boolean = d?.allCertUploaded == true

    fun suspendText(d: CertStatusData?): String? {
        if (d?.suspended != true) return null
        val s = d.suspendReason?.trim().orEmpty()
        // A blank reason or the literal text "null" is replaced by the fallback message.
        return if (s.isEmpty() || s.equals("null", ignoreCase = true)) SUSPEND_FALLBACK else s
    }

    fun suspendTextFromMessage(msg: String?): String? {
        val s = msg?.trim().orEmpty()
        return if (s.isEmpty() || s.equals("null", ignoreCase = true)) SUSPEND_FALLBACK else s
    }

    fun maybeShowPopup(activity: Activity?, d: CertStatusData?) {
        if (activity == null || d == null || activity.isFinishing || activity.isDestroyed) return
        if (d.allCertUploaded || d.suspended) return
        val left = d.daysLeft
        // Only exactly 3 or 1 days left open a reminder; 2 or 0 show nothing.
        if (left != 3 && left != 1) return
        val key = if (left == 3) KEY_POPUP_3 else KEY_POPUP_1
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each reminder is shown at most once per calendar day
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        if (prefs.getString(key, null) == today) return
        // The day is saved before the dialog opens, so a reminder dismissed with "later" is not
        // shown again that day.
        prefs.edit().putString(key, today).apply()
        AlertDialog.Builder(activity)
            .setTitle("证件上传提醒")
            .setMessage("您的证件上传还剩 $left 天。\n逾期未补齐将暂停接单，请尽快上传身份证正反面、营业执照、公安开锁备案证明。")
            .setPositiveButton("去上传") { _, _ -> activity.startActivity(Intent(activity, AuditUploadActivity::class.java)) }
            .setNegativeButton("稍后", null)
            .show()
    }
}
