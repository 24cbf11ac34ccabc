/*
 * Turns a picked image Uri into a JPEG in the cache directory, aiming for at most TARGET_BYTES.
 * compress first copies the stream into cacheDir/picked via copyToCache. compressFile then decodes
 * that copy subsampled, rotates it upright from EXIF and re-encodes it at falling quality,
 * downscaling once more if it is still too large. All work is blocking. Failures are logged and
 * end in a null result, or fall back to the unrotated or unscaled bitmap. The object holds no
 * mutable state; the only shared places are the picked and compressed subdirectories, where file
 * names combine the prefix and the current milliseconds.
 */
package com.syvonor.locksmith.core

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * 工单图片压缩工具。
 *
 * 处理流程（同步、阻塞，应在 IO 线程执行）：
 *   1) BitmapFactory 仅读尺寸，按长边上限算 inSampleSize。
 *   2) 解码 + EXIF 旋正。
 *   3) JPEG 质量按 QUALITY_STEPS 逐档尝试，直到 ≤ TARGET_BYTES。
 *   4) 若仍 > TARGET_BYTES，再缩一档到 ≤ 1280 px 再压。
 *   5) 写入 cacheDir，返回 Result。
 *
 */
object ImageCompressor {

    private const val TAG = "ImgCompressor"

    /** 压缩后的目标字节数上限 */
    const val TARGET_BYTES = 2_500_000L

    /** 第 1 轮解码的长边上限（通过 inSampleSize 控制） */
    const val MAX_LONG_SIDE = 2048

    /** 第 2 轮解码的长边上限；质量循环到最低档仍超 TARGET_BYTES 时也缩到此长边再压 */
    private const val RETRY_LONG_SIDE = 1280

    /** JPEG 质量逐档尝试 */
    private val QUALITY_STEPS = intArrayOf(92, 84, 76, 68, 60)

    /**
     * file is the written JPEG in cacheDir/compressed, bytes is its length on disk, and width and
     * height are the final bitmap's size after rotation and any downscale.
     */
    data class Result(val file: File, val bytes: Long, val width: Int, val height: Int)

    /** 跟 [compress] 类似，但只把图片安全地拷到 cache 子目录，**不做压缩**。
     *  打 logcat tag="ImgCompressor" 记录每步。 */
    fun copyToCache(
        resolver: ContentResolver,
        uri: Uri,
        cacheDir: File,
        prefix: String,
    ): File? {
        // Any Throwable from the resolver, mkdirs or the copy is logged and turned into null.
        return try {
            val srcDir = File(cacheDir, "picked").apply { mkdirs() }
            // The name ends in .jpg whatever the source format; compressFile decodes by content,
            // not by extension.
            val src = File(srcDir, "${prefix}_${System.currentTimeMillis()}.jpg")
            // openInputStream can return null; that case is logged and returns null before any
            // output file is opened.
            val ins = resolver.openInputStream(uri)
            if (ins == null) {
                Log.w(TAG, "copy fail: openInputStream null, prefix=$prefix")
                return null
            }
            ins.use { input ->
                FileOutputStream(src).use { out -> input.copyTo(out, bufferSize = 64 * 1024) }
            }
            // A zero-length copy, such as one from an empty stream, counts as failure.
            if (!src.exists() || src.length() <= 0) {
                Log.w(TAG, "copy fail: empty file, prefix=$prefix")
                return null
            }
            Log.i(TAG, "copy ok: $prefix -> ${src.length()}B")
            src
        } catch (t: Throwable) {
            Log.w(TAG, "copy fail: $prefix ${t.javaClass.simpleName}: ${t.message}", t)
            null
        }
    }

    /** 在 IO 线程调用。任意阶段异常都吞掉并返回 null，由调用方跳过该图。 */
    fun compress(
        resolver: ContentResolver,
        uri: Uri,
        cacheDir: File,
        prefix: String,
    ): Result? {
        // 直接用上面 copyToCache 的逻辑（拆一层，方便只 copy 不压缩的场景）
        val src = copyToCache(resolver, uri, cacheDir, prefix) ?: return null
        // The copy stays in cacheDir/picked; compressFile writes a separate file under
        // cacheDir/compressed.
        return compressFile(src, cacheDir, prefix)
    }

    /** 压缩一张**已经在 cache 里**的文件 */
    fun compressFile(src: File, cacheDir: File, prefix: String): Result? {
        // 两轮：第1轮最大边 MAX_LONG_SIDE，第2轮最大边 RETRY_LONG_SIDE 强压
        var lastErr: String? = null
        // A successful pass returns from compressFile directly, so the second pass runs only after
        // return@repeat or a caught Throwable, and it decodes with the smaller RETRY_LONG_SIDE
        // target.
        repeat(2) { attempt ->
            val targetSide = if (attempt == 0) MAX_LONG_SIDE else RETRY_LONG_SIDE
            try {
                // 1) 仅看尺寸
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds the decoder only fills outWidth and outHeight and
                // returns no bitmap; non-positive sizes mean the file could not be read as an
                // image.
                BitmapFactory.decodeFile(src.absolutePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    lastErr = "decodeBounds failed (${bounds.outWidth}x${bounds.outHeight})"
                    return@repeat
                }

                // 2) 算 sampleSize（最大边 ≤ targetSide）
                val sample = sampleSizeFor(bounds.outWidth, bounds.outHeight, targetSide)
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val raw = BitmapFactory.decodeFile(src.absolutePath, opts)
                if (raw == null) {
                    lastErr = "decodeFile null (sample=$sample)"
                    return@repeat
                }

                // 3) EXIF 旋正
                var bmp = rotateByExif(src, raw)

                // 4) 质量循环
                var bytes = encode(bmp, QUALITY_STEPS.first())
                // Tries 92, 84, 76, 68 and 60 in order and stops at the first that fits; if none
                // fits, bytes holds the quality-60 output.
                for (q in QUALITY_STEPS) {
                    bytes = encode(bmp, q)
                    if (bytes.size() <= TARGET_BYTES) break
                }

                // 仍超限则缩到 RETRY_LONG_SIDE 再压
                if (bytes.size() > TARGET_BYTES && max(bmp.width, bmp.height) > RETRY_LONG_SIDE) {
                    val downscaled = scaleTo(bmp, RETRY_LONG_SIDE)
                    // scaleTo returns the same instance when scaling fails, so identity here means
                    // there is no new bitmap to encode.
                    if (downscaled !== bmp) {
                        bmp = downscaled
                        for (q in QUALITY_STEPS) {
                            bytes = encode(bmp, q)
                            if (bytes.size() <= TARGET_BYTES) break
                        }
                    }
                }

                // 5) 写入 compressed 目录
                val compressedDir = File(cacheDir, "compressed").apply { mkdirs() }
                val out = File(compressedDir, "${prefix}_${System.currentTimeMillis()}.jpg")
                FileOutputStream(out).use { it.write(bytes.toByteArray()) }

                Log.i(TAG, "ok $prefix: ${bounds.outWidth}x${bounds.outHeight} sample=$sample -> ${bmp.width}x${bmp.height} ${out.length()}B")
                // The byte count in Result is read back from the written file.
                return Result(out, out.length(), bmp.width, bmp.height)
            } catch (t: Throwable) {
                lastErr = "${t.javaClass.simpleName}: ${t.message}"
                Log.w(TAG, "attempt=$attempt fail $prefix: $lastErr", t)
            }
        }
        Log.w(TAG, "compress failed $prefix: $lastErr")
        return null
    }

    /** 算 inSampleSize：以 2 的幂向上取整，确保 sample 后最大边不超 targetSide */
    private fun sampleSizeFor(width: Int, height: Int, targetSide: Int): Int {
        var sample = 1
        val maxSide = max(width, height)
        // Doubles from 1 until the long side divided by sample fits. Integer division means 4100/2
        // = 2050 > 2048, so a 4100-pixel side needs sample 4.
        while (maxSide / sample > targetSide) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    /** 按 EXIF 方向旋正/翻转；读取或旋转失败都吞掉，返回原图。 */
    private fun rotateByExif(file: File, src: Bitmap): Bitmap {
        // A missing or unreadable EXIF block falls back to ORIENTATION_NORMAL, which returns src
        // untouched.
        val orientation = try {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "exif read fail: ${t.message}")
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose and transverse pair a rotation with a horizontal mirror; postScale after
            // postRotate mirrors the already rotated image.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return src
        }
        return try {
            val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            // createBitmap can hand back src itself for an identity transform, so only a distinct
            // original is recycled and the returned bitmap stays usable.
            if (rotated !== src) src.recycle()
            rotated
        } catch (t: Throwable) {
            Log.w(TAG, "rotate fail: ${t.message}")
            src
        }
    }

    /** 等比缩放到最大边 ≤ longSide；失败吞掉，返回原 bitmap */
    private fun scaleTo(src: Bitmap, longSide: Int): Bitmap {
        val maxSide = max(src.width, src.height)
        if (maxSide <= longSide) return src
        val ratio = longSide.toFloat() / maxSide
        // coerceAtLeast(1) keeps a thin image from losing a dimension: 5000x2 scaled to 1280 gives
        // 2 × 0.256 = 0.512, which truncates to 0 and becomes 1.
        val w = (src.width * ratio).toInt().coerceAtLeast(1)
        val h = (src.height * ratio).toInt().coerceAtLeast(1)
        return try {
            Bitmap.createScaledBitmap(src, w, h, true)
        } catch (t: Throwable) {
            Log.w(TAG, "scale fail: ${t.message}")
            src
        }
    }

    private fun encode(bmp: Bitmap, quality: Int): ByteArrayOutputStream {
        val bos = ByteArrayOutputStream()
        // Each call encodes the whole bitmap into a fresh in-memory buffer; callers compare its
        // size() with TARGET_BYTES.
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos)
        return bos
    }
}
