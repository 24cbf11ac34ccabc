/*
 * Builds multipart parts for document images, from a content Uri or a File. Each part's body
 * streams its source in 8 KiB chunks and reports a running byte count after each chunk. The stream
 * is opened inside writeTo, so every write of the body reopens its source.
 */
package com.syvonor.locksmith.core

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * 证件上传的 multipart 分片：边写边回调本分片已写出的累计字节数。
 */
object AuditUploader {
    private const val CHUNK = 8 * 1024

    fun buildPart(cr: ContentResolver, name: String, uri: Uri, onProgress: (Long) -> Unit): MultipartBody.Part {
        val type = (cr.getType(uri) ?: "image/jpeg").toMediaTypeOrNull()
        // A missing content type falls back to image/jpeg, and a missing or blank last path
        // segment falls back to the part name plus .jpg, so name 'front' gives 'front.jpg'.
        val fileName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "$name.jpg"
        // Length -1 marks the size as unknown to OkHttp, while the File variant passes
        // file.length().
        val body = ProgressBody(type, -1L, { cr.openInputStream(uri) ?: error("无法读取 $uri") }, onProgress)
        return MultipartBody.Part.createFormData(name, fileName, body)
    }

    fun buildPartFromFile(name: String, file: File, onProgress: (Long) -> Unit): MultipartBody.Part {
        val type = (if (file.extension.equals("png", true)) "image/png" else "image/jpeg").toMediaTypeOrNull()
        val body = ProgressBody(type, file.length(), { file.inputStream() }, onProgress)
        return MultipartBody.Part.createFormData(name, file.name, body)
    }

    private class ProgressBody(
        private val type: MediaType?,
        private val length: Long,
        private val open: () -> InputStream,
        private val onProgress: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType? = type
        override fun contentLength(): Long = length

        override fun writeTo(sink: BufferedSink) {
            var sent = 0L
            open().use { input ->
                val buf = ByteArray(CHUNK)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    sent += n
                    // Progress counts only this body, so a 20000-byte file reports 8192, 16384,
                    // then 20000.
                    onProgress(sent)
                }
            }
        }
    }
}
