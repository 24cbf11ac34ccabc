/*
 * Uploads the audit documents selected in an AuditUploadActivity, running network calls and UI
 * updates in the caller's coroutine. When optionB is set, it first signs the pledge and stops if
 * signing fails. Next, it copies and compresses each selected image on the IO dispatcher and lets
 * the user decide what to do about failed compressions. It then sends all documents in one
 * multipart request. Progress callbacks from every part feed two shared atomic counters that drive
 * the progress bar, and each exit path hides the bar, clears the text and re-enables btnUpload.
 */
package com.syvonor.locksmith.ui

import android.view.View
import android.widget.Button
import android.widget.Toast
import com.google.gson.JsonObject
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.AuditUploader
import com.syvonor.locksmith.core.ImageCompressor
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AuditUploadActivity.doUploadAudit(optionB: Boolean, btnUpload: Button) {
    if (optionB) {
        // runCatching turns a network exception into null, so a thrown error and a response whose
        // ok isn't true both take the failure branch.
        val signed = runCatching {
            ApiClient.service.signPledge(
                JsonObject().apply { addProperty("agree", true) }
            )
        }.getOrNull()
        if (signed?.ok != true) {
            pb().visibility = View.GONE
            tvProgress().text = ""
            btnUpload.isEnabled = true
            Toast
                .makeText(
                    this,
                    signed?.message ?: "承诺书签署失败，请检查网络后重试",
                    Toast.LENGTH_LONG
                )
                .show()
            return
        }
        refreshPledgeStatus()
    }
    val prepared = withContext(Dispatchers.IO) {
        // Each key maps to a pair of the cached original copy and its compressed file; either can
        // be null, and a failed copy skips compression.
        selected.mapValues { (key, uri) ->
            val origin = ImageCompressor.copyToCache(contentResolver, uri, cacheDir, "orig_$key")
            val compressed = origin?.let {
                ImageCompressor.compressFile(it, cacheDir, "audit_$key")?.file
            }
            origin to compressed
        }
    }
    val compressFailed = selected.keys.filter { key ->
        prepared[key]?.second == null
    }
    if (compressFailed.isNotEmpty()) {
        // Size falls back to guessSize on the URI when the cache copy failed; anything above 10 *
        // 1024 * 1024 = 10485760 bytes stops the upload outright.
        val fileTooLarge = compressFailed.filter { key ->
            val size = prepared[key]?.first?.length()
                ?: guessSize(selected[key]!!)
            size > 10L * 1024 * 1024
        }
        if (fileTooLarge.isNotEmpty()) {
            pb().visibility = View.GONE
            tvProgress().text = ""
            btnUpload.isEnabled = true
            showCompressFailed(
                fileTooLarge,
                "以下资料超过 10MB，且自动压缩失败，请手动处理（用手机相册裁剪或重新拍摄）后重试：\n" +
                    fileTooLarge.joinToString("\n") { "· ${labelOf(it)}" },
                false
            )
            return
        }
        val proceed = withContext(Dispatchers.IO) {
            askCompressFailedThenContinue(compressFailed)
        }
        if (!proceed) {
            pb().visibility = View.GONE
            tvProgress().text = ""
            btnUpload.isEnabled = true
            return
        }
    }
    val totalBytes = AtomicLong(0L)
    val uploadedBytes = AtomicLong(0L)
    // Sizes follow the part-building order below: compressed file, then the original copy, then
    // the guessed size. Non-positive sizes are skipped, so a zero total makes the bar
    // indeterminate.
    selected.forEach { (key, uri) ->
        val bytes = prepared[key]?.second?.length()
            ?: prepared[key]?.first?.length()
            ?: guessSize(uri)
        if (bytes > 0L) totalBytes.addAndGet(bytes)
    }
    val parts = selected.map { (key, uri) ->
        var lastUploaded = 0L
        // Each part reports its own cumulative byte count; only the delta is added to the overall total.
        val onProgress: (Long) -> Unit = { cumulative ->
            val delta = cumulative - lastUploaded
            lastUploaded = cumulative
            uploadedBytes.addAndGet(delta)
            val total = totalBytes.get()
            runOnUiThread {
                if (total > 0) {
                    // With 3 MB sent of a 12 MB total, pct is 25; coerceIn keeps it within 0..100
                    // when guessed sizes undercount.
                    val pct = ((uploadedBytes.get() * 100) / total).toInt().coerceIn(0, 100)
                    pb().isIndeterminate = false
                    pb().progress = pct
                    tvProgress().text = "上传中 $pct%"
                } else {
                    tvProgress().text = "上传中…"
                }
            }
        }
        val upload = prepared[key]
        // Falls back to streaming from the content URI only when neither cached file exists on
        // disk.
        val tmp = upload?.second ?: upload?.first
        if (tmp != null && tmp.exists()) {
            AuditUploader.buildPartFromFile(key, tmp, onProgress)
        } else {
            AuditUploader.buildPart(contentResolver, key, uri, onProgress)
        }
    }
    pb().isIndeterminate = totalBytes.get() <= 0L
    tvProgress().text = "上传中…"
    val result = runCatching {
        ApiClient.service.uploadAuditDocs(parts)
    }
    // The UI is reset before the result is inspected, so every outcome leaves the button enabled.
    pb().visibility = View.GONE
    tvProgress().text = ""
    btnUpload.isEnabled = true
    result.onSuccess { resp ->
        if (resp.ok) {
            val data = resp.data
            // Rejected and auto-rejected statuses open the reject dialog; any other status,
            // including missing data, is passed to summary.
            val rejected = data?.status == "rejected" || data?.status == "auto_rejected"
            if (rejected) {
                val remark = auditRemarkText(data?.reason) ?: "请按页面提示补正资料后重新提交"
                tvAuditStatus().text = "审核状态：已驳回（驳回原因：$remark）"
                showRejectDialog(remark)
            } else {
                tvAuditStatus().text = "审核状态：${summary(data?.status, data?.reason)}"
                Toast.makeText(
                    this,
                    resp.message ?: "证件已上传",
                    Toast.LENGTH_SHORT
                ).show()
            }
            refreshStatus()
        } else {
            Toast.makeText(this, resp.message ?: "上传失败", Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(this, "上传失败：${it.message}", Toast.LENGTH_SHORT).show()
    }
}
