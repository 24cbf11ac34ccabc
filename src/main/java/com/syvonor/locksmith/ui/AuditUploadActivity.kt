package com.syvonor.locksmith.ui

import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonor.locksmith.R

/** 证件 / 头像上传页（上传逻辑见 DoUploadAudit.kt、AuditUploadAvatar.kt）。 */
class AuditUploadActivity : AppCompatActivity() {
    internal val selected = LinkedHashMap<String, Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_upload)
    }

    internal fun pb(): ProgressBar = findViewById(R.id.pb)
    internal fun tvProgress(): TextView = findViewById(R.id.tvProgress)
    internal fun tvAuditStatus(): TextView = findViewById(R.id.tvAuditStatus)
    internal suspend fun refreshPledgeStatus() {}
    internal fun guessSize(uri: Uri): Long = -1L
    internal fun showCompressFailed(keys: List<String>, message: String, canContinue: Boolean) {}
    internal fun labelOf(key: String): String = key
    internal suspend fun askCompressFailedThenContinue(keys: List<String>): Boolean = false
    internal fun auditRemarkText(reason: String?): String? = reason
    internal fun showRejectDialog(remark: String) {}
    internal fun summary(status: String?, reason: String?): String = status.orEmpty()
    internal fun refreshStatus() {}
}
