/*
 * Downloads a short video and plays it in a loop, then lets the user save it to the gallery.
 * onCreate reads the URL and duration from the intent, wires the back and save buttons, and calls
 * load. load downloads off the main thread while showing progress, keeps the result in localFile,
 * then starts playback. save waits for localFile and copies through SvShareHelper on the IO
 * dispatcher. A private saveToGallery holds a copy into shared Movies storage that differs by
 * Android version.
 */
package com.syvonor.locksmith.ui.shortvideo

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.SvMedia
import com.syvonor.locksmith.core.SvShareHelper

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 短视频播放页：下载成片后循环播放，并提供「保存到相册」。
 */
class SvPlayerActivity : AppCompatActivity() {

    /**
     * Keys that callers use to put values into the intent that launches this screen.
     */
    companion object {
        const val EXTRA_TASK_ID = "sv_task_id"
        const val EXTRA_VIDEO_URL = "sv_video_url"
        const val EXTRA_COVER_URL = "sv_cover_url"
        const val EXTRA_DURATION_MS = "sv_duration_ms"
    }

    private lateinit var video: VideoView
    private lateinit var pb: ProgressBar
    private lateinit var tvLoading: TextView
    private lateinit var loadingBox: View
    private lateinit var tvInfo: TextView

    /**
     * Stays null if the extra is absent, and is passed as is to the download call.
     */
    private var videoPath: String? = null
    /**
     * Set only after a download produces a non-empty file; save checks it before copying.
     */
    private var localFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sv_player)

        video = findViewById(R.id.video)
        pb = findViewById(R.id.pb)
        tvLoading = findViewById(R.id.tvLoading)
        loadingBox = findViewById(R.id.loadingBox)
        tvInfo = findViewById(R.id.tvInfo)

        videoPath = intent.getStringExtra(EXTRA_VIDEO_URL)
        // A missing extra gives 0, which hides the estimate; 15500 ms shows as 15.5 seconds.
        val duration = intent.getIntExtra(EXTRA_DURATION_MS, 0)

        findViewById<View>(R.id.tvBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvSave).setOnClickListener { save() }

        tvInfo.text = "成片加载中…" + (if (duration > 0) "（约 ${duration / 1000.0} 秒）" else "")
        load()
    }

    /** 下载成片并播放；失败则提示返回重试 */
    private fun load() {
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                // The progress callback may run off the main thread, so view updates go through
                // runOnUiThread; p is shown as a percentage.
                SvMedia.downloadVideo(applicationContext, videoPath) { p ->
                    runOnUiThread { pb.isIndeterminate = false; pb.progress = p; tvLoading.text = "正在下载成片… $p%" }
                }
            }
            // A null, missing or zero-length file counts as failure: the loading box stays visible
            // with the bar hidden, and no playback starts.
            if (file == null || !file.exists() || file.length() <= 0) {
                loadingBox.visibility = View.VISIBLE; pb.visibility = View.GONE
                tvLoading.text = "成片下载失败，请返回重试（或检查网络）"
                return@launch
            }
            localFile = file
            loadingBox.visibility = View.GONE
            // Size in MiB, bytes divided by 1024×1024; 3145728 bytes shows as 3.00.
            tvInfo.text = "路径：私有目录 ${file.name}　大小：${file.length().let { String.format("%.2f", it / 1048576.0) }} MB　点右上角「保存」可存入相册"
            try {
                video.setVideoPath(file.absolutePath)
                // Looping can be set only once the MediaPlayer is prepared, so playback starts
                // inside this listener.
                video.setOnPreparedListener { mp -> mp.isLooping = true; video.start() }
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                video.setOnErrorListener { _, what, extra ->
                    tvInfo.text = "播放失败（what=$what extra=$extra）"; true
                }
            } catch (e: Throwable) {
                tvInfo.text = "播放器初始化失败：${e.message}"
            }
        }
    }

    /** 保存到相册，完成后提示 */
    private fun save() {
        // A local copy keeps the null check valid inside the coroutine.
        val f = localFile
        if (f == null) { toast("成片尚未下载完成"); return }
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { SvShareHelper.saveToGallery(applicationContext, f) }
            toast(if (ok) "已保存到相册（Movies/青禾安居）" else "保存失败，请重试")
        }
    }

    /** Android 10+ 写入 MediaStore；更低版本复制到应用外部 Movies 目录并通知媒体扫描 */
    private fun saveToGallery(file: File): Boolean {
        return try {
            // A file with an empty name gets a name built from the current timestamp.
            val name = file.name.ifEmpty { "sv_${System.currentTimeMillis()}.mp4" }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/青禾安防")
                    // A pending entry stays hidden from other apps until the copy finishes and the
                    // flag is cleared below.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                // If insert yields no row, nothing was written and the method reports failure.
                val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
                // A failed copy deletes the pending row, so no empty or partial video is left behind.
                try {
                    contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { input -> input.copyTo(out) } }
                } catch (e: Throwable) { contentResolver.delete(uri, null, null); throw e }
                cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
                contentResolver.update(uri, cv, null, null)
                true
            } else {
                // mkdirs failure is not checked here; the copy then throws, and the outer catch
                // returns false.
                val dir = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "青禾安防").apply { mkdirs() }
                val out = File(dir, name)
                file.inputStream().use { input -> out.outputStream().use { o -> input.copyTo(o) } }
                // Scanning lets gallery apps index the new file; no completion callback is needed.
                MediaScannerConnection.scanFile(this, arrayOf(out.absolutePath), arrayOf("video/mp4"), null)
                true
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Shows a short toast tied to this activity.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
