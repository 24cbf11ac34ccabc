/*
 * Checks the today's-videos screen: card status lines and suggested slots, which buttons a card
 * enables, refresh, preview, caption and link copying, and one-tap publish to an installed app.
 * Views are found through SvKit by walking the tree and matching text. open() waits until the
 * container holds the expected cards and the screen is not busy. Backend items are changed
 * directly, then 刷新 is clicked so the screen reloads them.
 */
package com.syvonor.locksmith.shortvideo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.stub.addShortVideo
import com.syvonor.locksmith.stub.setShortVideoEnabled
import com.syvonor.locksmith.stub.shortVideos
import com.syvonor.locksmith.stub.todayVideos
import com.syvonor.locksmith.ui.AuditUploadActivity
import com.syvonor.locksmith.ui.shortvideo.Sv3HomeActivity
import com.syvonor.locksmith.ui.shortvideo.SvPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Sv3HomeTest {
    /**
     * Clearing FileProvider's cached roots lets the content URI in oneTapPublish resolve under
     * this test's files dir.
     */
    @Before fun setUp() { Stand.fresh(); SvKit.forgetFileProviderRoots() }

    private fun open(cards: Int): Sv3HomeActivity {
        val act = Robolectric.buildActivity(Sv3HomeActivity::class.java).setup().get()
        // Both must hold: enough cards and the busy flag down, so a load still running cannot
        // replace cards under the checks.
        Stand.waitFor { act.container.childCount >= cards && !act.busy }
        return act
    }

    private fun card(act: Sv3HomeActivity, i: Int) = act.container.getChildAt(i) as LinearLayout
    /**
     * The publish button is the last Button among a card's views.
     */
    private fun publish(card: View) = SvKit.all(card).filterIsInstance<Button>().last()

    /** The seeded day as cards with status and slot, refresh, and the preview. */
    @Test fun todaysVideos() {
        val a = Stand.loggedIn()
        val act = open(cards = 2)
        val root = act.window.decorView
        assertTrue(SvKit.textOf(root).contains("今日成片 2 条，待确认 1 条 · 版式已锁定（底部人物排 + 抖音下单条）"))
        assertTrue(SvKit.textOf(card(act, 0)).any { it.startsWith("已生成 · 待确认发布 · 建议发布 ") && it.endsWith(" 11:30") })
        assertTrue(SvKit.textOf(card(act, 1)).any { it.startsWith("生成中… · 建议发布 ") && it.endsWith(" 19:00") })
        assertTrue(publish(card(act, 0)).isEnabled)
        // Only the rendered card can publish; the one still generating cannot.
        assertFalse(publish(card(act, 1)).isEnabled)

        // The second video finishes rendering; 刷新 shows it ready.
        Stand.backend.todayVideos(a)[1].status = "rendered"
        // The backend item changes first; the card only shows it after the refresh click.
        SvKit.byText<TextView>(root, "刷新").performClick()
        Stand.waitFor { SvKit.textOf(card(act, 1)).any { it.startsWith("已生成") } }
        assertTrue(publish(card(act, 1)).isEnabled)

        SvKit.byText<Button>(card(act, 0), "预览").performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(SvPlayerActivity::class.java.name, started.component?.className)
        // Preview passes the item's video URL to the player as an extra.
        assertEquals(Stand.backend.todayVideos(a)[0].videoUrl, started.getStringExtra("sv_video_url"))
    }

    /** Which buttons an item enables, and the refusal when short video is off. */
    @Test fun buttonsFollowTheItem() {
        val a = Stand.loggedIn()
        Stand.backend.addShortVideo(a, status = "rendered")
        Stand.backend.addShortVideo(a, status = "rendered").publishState = "published"
        Stand.backend.addShortVideo(a, status = "queued")
        Stand.backend.addShortVideo(a, status = "failed")
        val act = open(cards = 4)
        // Only a rendered, unpublished item enables publish; published, queued and failed ones do
        // not.
        assertEquals(listOf(true, false, false, false), (0..3).map { publish(card(act, it)).isEnabled })
        // A published item's button reads done instead of publish.
        assertEquals("已完成", publish(card(act, 1)).text.toString())
        assertTrue(SvKit.textOf(card(act, 2)).any { it.startsWith("排队生成中…") })
        assertTrue(SvKit.textOf(card(act, 3)).any { it.startsWith("生成失败（请联系平台）") })
        SvKit.byText<Button>(card(act, 2), "预览").performClick()
        // Preview of an unrendered item only shows a toast and starts no activity.
        assertEquals("成片还没生成好", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(act).nextStartedActivity)

        Stand.backend.setShortVideoEnabled(a, false)
        SvKit.byText<TextView>(act.window.decorView, "刷新").performClick()
        // With short video switched off, refresh shows the refusal and removes every card.
        Stand.waitFor { act.tvError.visibility == View.VISIBLE }
        assertEquals("短视频功能暂未开启，请联系平台管理员", act.tvError.text.toString())
        assertEquals(0, act.container.childCount)
    }

    @Test fun copyCaption() {
        val a = Stand.loggedIn()
        val act = open(cards = 2)
        SvKit.byText<Button>(card(act, 0), "复制文案").performClick()
        Stand.waitFor { ShadowToast.getTextOfLatestToast() == "文案已复制（含独立下单链接）" }
        val caption = SvKit.clip()!!
        // The caption starts with the item's title and carries the order link with the account id.
        assertTrue(caption.startsWith(Stand.backend.todayVideos(a)[0].hqTitle))
        assertTrue(caption.contains("/h5/order?ls=${a.id}"))
    }

    /** My order link: shown, copied and opened; the avatar banner opens the audit screen. */
    @Test fun myLinkAndAvatarBanner() {
        val a = Stand.loggedIn()
        val act = open(cards = 2)
        val root = act.window.decorView
        // The expected link is built from the backend's port and the account id.
        val link = "http://127.0.0.1:${Stand.backend.port}/h5/order?ls=${a.id}"
        Stand.waitFor { SvKit.textOf(root).contains(link) }
        SvKit.byText<Button>(root, "复制链接").performClick()
        assertEquals(link, SvKit.clip())
        assertEquals("接单链接已复制", ShadowToast.getTextOfLatestToast())
        SvKit.byText<Button>(root, "打开看看").performClick()
        val view = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // 打开看看 opens the same link in a VIEW intent.
        assertEquals(Uri.parse(link), view.data)

        (SvKit.byText<TextView>(root, "还没有合格头像，成片无法生成 · 去上传本人头像 ›").parent as View).performClick()
        // The click goes to the banner text's parent view, which starts the audit upload screen.
        assertEquals(AuditUploadActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }

    /** 一键发布: the video goes to Douyin with the caption, then the link is recorded and the card reads done. */
    @Test fun oneTapPublish() {
        val a = Stand.loggedIn()
        // Douyin is installed with an activity taking shared videos, so the send is addressed to
        // its package.
        SvKit.install("com.ss.android.ugc.aweme", share = true)
        val act = open(cards = 2)
        publish(card(act, 0)).performClick()
        // The confirm dialog appears after the share, so the started intent is read only once it
        // is up.
        Stand.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val send = shadowOf(act).nextStartedActivity
        val item = Stand.backend.todayVideos(a)[0]
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.ss.android.ugc.aweme", send.`package`)
        // The video goes out as a FileProvider content URI under sv_videos, named by item id.
        assertEquals("content://com.syvonor.locksmith.fileprovider/sv_videos/solo_${item.id}.mp4",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/h5/order?ls=${a.id}"))

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The platform link is typed into the dialog's only text field before confirming.
        SvKit.all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("https://v.douyin.com/abc/")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stand.waitFor { publish(card(act, 0)).text.toString() == "已完成" }
        assertEquals("已记账：发布成功", ShadowToast.getTextOfLatestToast())
        assertEquals("published", item.publishState)
        assertEquals("https://v.douyin.com/abc/", item.platformUrl)
        assertFalse(publish(card(act, 0)).isEnabled)
        // Exactly one item is published, so the confirm touched only this card's item.
        assertEquals(1, Stand.backend.shortVideos.items.values.count { it.publishState == "published" })
    }
}
