package com.syvonor.locksmith.ui

import android.net.Uri
import android.widget.TextView
import android.widget.Toast

import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.AuditUploader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 提审页上传并校验头像：返回 code 为 0 表示通过，结果写到 tvSt。 */
internal suspend fun AuditUploadActivity.checkAvatar(tvSt: TextView, uri: Uri) {
    try {
        // The file is read into the upload part on the IO dispatcher, and the trailing lambda does
        // nothing.
        val part = withContext(Dispatchers.IO) { AuditUploader.buildPart(contentResolver, "file", uri) {} }
        // runCatching turns any upload exception into null, so failures from the call show the
        // generic message below rather than reaching the catch.
        val r = runCatching { ApiClient.service.uploadAvatar(part) }.getOrNull()
        val ok = r != null && r.code == 0
        if (ok) {
            tvSt.text = "✅ 头像已通过校验，可用于生成视频"
            tvSt.setTextColor(0xFF00994C.toInt())
            Toast.makeText(this, "头像已通过校验", Toast.LENGTH_SHORT).show()
        } else {
            // The server's message is preferred; the fixed text is used when the call failed or
            // the message is null.
            val msg = r?.message ?: "头像校验失败"
            tvSt.text = "❌ $msg"
            tvSt.setTextColor(0xFFD93025.toInt())
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // This catch is reached only when building the part throws.
        tvSt.text = "❌ 上传失败：${e.message}"
        tvSt.setTextColor(0xFFD93025.toInt())
    }
}
