package com.syvonor.locksmith.shortvideo

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.syvonor.locksmith.core.SvShareHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** shareOrFallback's steps: Douyin, Kuaishou, the chooser, launching the app, the store, the failure dialog. */
@RunWith(RobolectricTestRunner::class)
class SvShareHelperTest {
    private val douyin = "com.ss.android.ugc.aweme"
    private val kuaishou = "com.smile.gifmaker"
    private val caption = "防盗门锁芯升级怎么选｜朝阳区张师傅"

    private lateinit var act: Activity
    private var launched = 0

    @Before fun setUp() {
        SvKit.forgetFileProviderRoots()
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(SvKit.app).checkActivities(true)
    }

    private fun share(file: File): Intent? {
        SvShareHelper.shareOrFallback(act, file, caption) { launched++ }
        return shadowOf(act).nextStartedActivity
    }

    private fun video(name: String = "solo_1.mp4") =
        File(act.filesDir, "sv_videos/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { 1 }) }

    private fun failMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test fun nothingToShareTo() {
        assertEquals(null, share(File(act.filesDir, "sv_videos/none.mp4")))
        assertTrue(failMessage().contains("原因：视频文件不存在或为空，请重新生成"))
        assertEquals(caption, SvKit.clip())

        // Neither app installed and no store: the failure dialog.
        assertEquals(null, share(video()))
        assertTrue(failMessage().contains("原因：未检测到已安装的抖音/快手"))
        // With a store: it opens Douyin's page and the caption is copied.
        SvKit.filter(ComponentName("com.store", "com.store.Detail"), IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        val store = share(video())!!
        assertEquals("market://details?id=$douyin", store.dataString)
        assertEquals("未检测到抖音，已为你打开应用市场；文案已复制", ShadowToast.getTextOfLatestToast())
        assertEquals(0, launched)
    }

    @Test fun targetsInTurn() {
        // Douyin takes no shared video and nothing else does: it is launched, caption copied, manual steps shown.
        SvKit.install(douyin, share = false)
        val launch = share(video())!!
        assertEquals(ComponentName(douyin, "$douyin.Main"), launch.component)
        assertEquals(caption, SvKit.clip())
        assertEquals("请在抖音里手动发布", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Another app takes shared videos: the chooser.
        SvKit.filter(ComponentName("com.other", "com.other.Share"), IntentFilter(Intent.ACTION_SEND).apply { addDataType("video/*") })
        SvKit.filter(ComponentName("android", "com.android.internal.app.ChooserActivity"), IntentFilter(Intent.ACTION_CHOOSER))
        assertEquals(Intent.ACTION_CHOOSER, share(video())!!.action)

        // Kuaishou takes shared videos: sent to it directly, with the caption and the video's content URI.
        SvKit.install(kuaishou, share = true)
        val send = share(video())!!
        assertEquals(kuaishou, send.`package`)
        assertEquals(caption, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("content://com.syvonor.locksmith.fileprovider/sv_videos/solo_1.mp4",
            send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals("正在打开快手…", ShadowToast.getTextOfLatestToast())
        // Douyin too: it comes first.
        SvKit.install(douyin, share = true)
        assertEquals(douyin, share(video())!!.`package`)
        assertEquals(4, launched)
    }
}
