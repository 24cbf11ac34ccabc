/*
 * Runs the short-video player against videos the backend serves. One download succeeds, plays from
 * the private files dir and is saved into the media store. One fails and leaves the screen in its
 * loading state. player() passes the URL and a 12500 ms duration, which the failure case shows as
 * 12.5 seconds.
 */
package com.syvonor.locksmith.shortvideo

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.stub.addShortVideo
import com.syvonor.locksmith.ui.shortvideo.SvPlayerActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SvPlayerTest {
    @Before fun setUp() { Stand.fresh() }

    private fun player(url: String) = Robolectric.buildActivity(
        SvPlayerActivity::class.java,
        Intent(SvKit.app, SvPlayerActivity::class.java).putExtra("sv_video_url", url).putExtra("sv_duration_ms", 12500),
    ).setup().get()

    /** Preview downloads the video into files/sv_videos and plays it; 保存 puts it in Movies/青禾安居. */
    @Test fun previewAndSave() {
        val item = Stand.backend.addShortVideo(Stand.loggedIn())
        val act = player(item.videoUrl)
        // A hidden loading box means the download finished and playback was set up.
        Stand.waitFor { act.findViewById<View>(R.id.loadingBox).visibility == View.GONE }
        val file = File(act.filesDir, "sv_videos/solo_${item.id}.mp4")
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so a real MP4 was written.
        assertEquals("ftyp", String(file.readBytes(), 4, 4))
        assertTrue(act.findViewById<TextView>(R.id.tvInfo).text.startsWith("路径：私有目录 solo_${item.id}.mp4"))
        // The VideoView plays the local copy, not the remote URL.
        assertEquals(file.absolutePath, shadowOf(act.findViewById<android.widget.VideoView>(R.id.video)).videoPath)

        val resolver = shadowOf(act.contentResolver)
        val saved = ByteArrayOutputStream()
        // Bytes written to this media URI land in saved, so the exported copy can be compared with
        // the download.
        resolver.registerOutputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)
        act.findViewById<View>(R.id.tvSave).performClick()
        Stand.waitFor { ShadowToast.getTextOfLatestToast() == "已保存到相册（Movies/青禾安居）" }
        // Exactly one insert was made, with the relative path under Movies.
        val row = resolver.insertStatements.single().contentValues
        assertEquals("Movies/青禾安居", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertArrayEquals(file.readBytes(), saved.toByteArray())
    }

    /** A video the backend won't serve (not rendered yet) ends in the failure text; nothing to save. */
    @Test fun downloadFails() {
        val item = Stand.backend.addShortVideo(Stand.loggedIn(), status = "rendering")
        // The item is not rendered yet, so downloading this relative path fails.
        val act = player("/media/sv/solo_${item.id}.mp4")
        val loading = act.findViewById<TextView>(R.id.tvLoading)
        Stand.waitFor { loading.text.toString() == "成片下载失败，请返回重试（或检查网络）" }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.loadingBox).visibility)
        // After failure the loading box stays but its progress bar hides, and the info line keeps
        // 12500 ms shown as 12.5 s.
        assertEquals(View.GONE, act.findViewById<View>(R.id.pb).visibility)
        assertEquals("成片加载中…（约 12.5 秒）", act.findViewById<TextView>(R.id.tvInfo).text.toString())
        act.findViewById<View>(R.id.tvSave).performClick()
        // Saving before a finished download only shows a toast.
        assertEquals("成片尚未下载完成", ShadowToast.getTextOfLatestToast())
    }
}
