/*
 * Captures mono 16 kHz 16-bit PCM from the microphone with AudioRecord and delivers it as fixed
 * 6400-byte frames from a dedicated thread. start runs its checks in order (busy, permission,
 * buffer support, recorder state), then sets running and launches readLoop on the worker. stop
 * clears running, stops the recorder so a blocked read returns, and briefly joins the worker. The
 * running flag is shared by the caller and the worker. Once started, readLoop owns releasing the
 * AudioRecord and ends with onStopped on every exit path.
 */
package com.syvonor.locksmith.asr

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.math.max

/**
 * 单声道采集源（MIC）。
 *
 * - SAMPLE_RATE = 16000Hz，CHANNEL = MONO，FORMAT = PCM_16BIT
 * - 每帧 200ms = 3200 sample = 6400 byte
 * - read 循环结束（running=false）后要释放 AudioRecord，避免泄露
 *
 * 线程模型：read 循环放到独立 Thread，onChunk / onStopped 等回调直接在该线程中调用。
 */
class CallAudioSource(
    private val context: Context
) {

    companion object {
        private const val TAG = "CallAudioSource"

        // 16000Hz / 单声道 / 16bit PCM —— ASR WS 协议要求
        const val SAMPLE_RATE = 16000

        // 每帧 200ms = 16000 * 2 字节 * 0.2 s = 6400 字节
        const val CHUNK_MS = 200
        /**
         * Here 16000 * 2 * 200 / 1000 = 6400. Multiplying before dividing keeps the integer
         * arithmetic exact.
         */
        const val CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000

        // ----- 错误码（直接透传给上层 UI）-----
        const val ERR_PERMISSION = "AUDIO_NO_PERMISSION"
        const val ERR_BUSY = "AUDIO_BUSY"
        const val ERR_INIT = "AUDIO_INIT_FAILED"
        const val ERR_UNSUPPORTED = "AUDIO_FORMAT_UNSUPPORTED"
        const val ERR_READ = "AUDIO_READ_FAILED"
    }

    /** 业务侧回调（采集中的回调在采集线程调用） */
    interface Listener {
        /** 收到 6400 字节 PCM 帧 */
        fun onChunk(pcm: ByteArray)

        /** 启动或采集过程中发生错误 */
        fun onError(code: String, message: String)

        /** 采集结束、资源已释放 */
        fun onStopped()
    }

    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * The caller's thread writes this in start and stop, and the worker clears it on exit. Both
     * loop conditions in readLoop read it.
     */
    @Volatile
    private var running: Boolean = false

    /**
     * This is kept only so stop can halt the recorder. readLoop works on its own reference.
     */
    private var record: AudioRecord? = null

    private var worker: Thread? = null

    /** 是否有 RECORD_AUDIO 权限 */
    fun hasPermission(): Boolean {
        // Any exception from the permission check is treated as not granted.
        return try {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        } catch (e: Throwable) {
            false
        }
    }

    val isRunning: Boolean get() = running

    /** 启动采集线程；已经在采集中则回调 ERR_BUSY */
    fun start(listener: Listener) {
        // Errors found here are reported synchronously on the caller's thread, and onStopped is
        // not called.
        if (running) {
            listener.onError(ERR_BUSY, "音频采集已在进行中")
            return
        }
        if (!hasPermission()) {
            listener.onError(ERR_PERMISSION, "缺少录音权限，请在系统设置中允许录音")
            return
        }

        // 取最小缓冲，并至少 4 帧，避免读慢
        val minBuf = try {
            // A non-positive result means the device rejects this rate or format. A thrown
            // exception is mapped to -1 so it takes the same path.
            AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat)
        } catch (e: Throwable) {
            -1
        }
        if (minBuf <= 0) {
            listener.onError(ERR_UNSUPPORTED, "设备不支持 ${SAMPLE_RATE}Hz 单声道 16 位采集")
            return
        }
        // For example, a minBuf of 1280 gives max(1280, 25600) = 25600 bytes, which is four frames
        // or 800 ms of audio.
        val bufSize = max(minBuf, CHUNK_BYTES * 4)

        val rec = try {
            createRecorder(bufSize)
        } catch (e: Throwable) {
            listener.onError(ERR_INIT, "创建 AudioRecord 失败：${e.message}")
            return
        }

        // The constructor can succeed yet leave the recorder uninitialized, so it is released here
        // before reporting.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            try { rec.release() } catch (_: Throwable) {}
            listener.onError(ERR_INIT, "AudioRecord 初始化失败")
            return
        }

        record = rec
        // running is set before the thread starts, so readLoop's loop condition sees true on
        // entry.
        running = true
        worker = Thread({ readLoop(rec, listener) }, "asr-audio-capture").apply {
            start()
        }
    }

    /** 停止采集并释放资源。允许在 worker 中调用（不会死锁） */
    fun stop() {
        // Nothing is done when capture is idle and no worker is left.
        if (!running && worker == null) return
        running = false
        // 先 stop 让 read() 立即返回；相应线程会在循环中退出后释放
        val rec = record
        if (rec != null) {
            // Stopping the recorder makes a blocked read() return, so the worker can notice
            // running is false.
            try { rec.stop() } catch (e: Throwable) {
                Log.w(TAG, "stop recording failed: ${e.message}")
            }
        }
        // 等 worker 退出（最多 500ms）
        record = null
        val t = worker
        worker = null
        if (t != null) {
            // The wait is bounded to 500 ms. If the worker is still running, stop returns anyway
            // and readLoop still does the release. An interrupt is re-flagged rather than
            // swallowed.
            try { t.join(500) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        }
    }

    /**
     * Permission is verified by hasPermission in start before this is reached.
     */
    @SuppressLint("MissingPermission")
    private fun createRecorder(bufSize: Int): AudioRecord {
        return AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            channelConfig,
            audioFormat,
            bufSize
        )
    }

    private fun readLoop(rec: AudioRecord, listener: Listener) {
        // 尝试把线程优先级调高，降低读 stall 风险（API 可能静默失败）
        try {
            // Audio priority lowers the risk of buffer overruns while reading.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        } catch (_: Throwable) {
            // 不支持就忽略
        }
        // 必须在 read 前 startRecording
        try {
            rec.startRecording()
        } catch (e: Throwable) {
            // On this early exit the same cleanup contract holds: onError, then release, then
            // onStopped.
            running = false
            listener.onError(ERR_INIT, "启动录音失败：${e.message}")
            releaseQuietly(rec)
            listener.onStopped()
            return
        }

        val frame = ByteArray(CHUNK_BYTES)
        try {
            while (running) {
                var off = 0
                // read may return fewer bytes than asked, so this loop fills the frame piecewise.
                // For example, two reads of 3200 bytes bring off to 6400.
                while (off < CHUNK_BYTES && running) {
                    val n = rec.read(frame, off, CHUNK_BYTES - off)
                    // A negative value is an AudioRecord error code. Returning here still runs the
                    // finally block.
                    if (n < 0) {
                        listener.onError(ERR_READ, "读取音频失败，错误码 $n")
                        return
                    }
                    if (n == 0) {
                        // 未读到数据，继续读
                        continue
                    }
                    off += n
                }
                // A frame left partly filled because running was cleared is dropped and never
                // sent.
                if (off < CHUNK_BYTES) break
                // 给上层的副本（避免上层持有 frame 后被复用覆盖）
                listener.onChunk(frame.copyOf())
            }
        } catch (e: Throwable) {
            // An exception after stop has cleared running counts as normal shutdown and is not
            // reported.
            if (running) {
                listener.onError(ERR_READ, "读取音频异常：${e.message}")
            }
        } finally {
            running = false
            // The recorder is stopped only if still recording, since stop() may already have
            // stopped it.
            try { if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) rec.stop() }
                catch (_: Throwable) {}
            releaseQuietly(rec)
            listener.onStopped()
        }
    }

    private fun releaseQuietly(rec: AudioRecord) {
        try { rec.release() } catch (_: Throwable) {}
    }
}
