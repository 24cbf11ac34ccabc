/*
 * Tests the certificate upload screen, AuditUploadActivity, against the stub backend in
 * Stand.backend. The top-level helpers write PNGs or filler bytes into the app cache. pick feeds
 * one of them through a pick button by answering the GET_CONTENT request with its file Uri, and
 * latestDialog and message read the last AlertDialog. Each test starts from Stand.fresh(), logs
 * in, opens the screen, acts, then waits with Stand.waitFor for the screen text, and reads the
 * backend's audit record (files, submissions, pledge) to see what arrived.
 */
package com.syvonor.locksmith.audit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.AvatarStatusRepo
import com.syvonor.locksmith.stub.acceptBlockedReason
import com.syvonor.locksmith.stub.auditOf
import com.syvonor.locksmith.stub.reviewAudit
import com.syvonor.locksmith.ui.AuditUploadActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A picture in the app's cache, offered as a file: Uri. */
fun picture(name: String, w: Int, h: Int): Uri = offer(name) { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }

/** A file that is no picture, [size] bytes long. */
fun junk(name: String, size: Int): Uri = offer(name) { it.writeBytes(ByteArray(size) { i -> ('a' + i % 26).code.toByte() }) }

/**
 * Calls write with the file in cacheDir before building the Uri, so a reused name such as
 * front.png is written again before it is offered.
 */
private fun offer(name: String, write: (File) -> Unit): Uri {
    val app = RuntimeEnvironment.getApplication()
    return Uri.fromFile(File(app.cacheDir, name).also(write))
}

/** Taps [button] and answers the picker it opens with [uri]. */
fun Activity.pick(button: Int, uri: Uri) {
    findViewById<View>(button).performClick()
    // The click must have started an activity for result; this takes it off the queue, and the
    // action check confirms it is a content picker.
    val started = shadowOf(this).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
    // Answers that same request with RESULT_OK and the Uri as data, as a picker would, so the
    // activity matches it to its request.
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Null when no dialog has shown or the latest one is not an AlertDialog.
 */
fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

/**
 * Reads the platform message view; the !! throws when the dialog has none.
 */
fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class AuditUploadTest {
    // Resets the stand so no account, audit or file from another test is seen.
    @Before fun setUp() { Stand.fresh() }

    // Builds the activity and runs it through setup; each call gives a new instance that loads its
    // state from the backend again.
    private fun open(): AuditUploadActivity =
        Robolectric.buildActivity(AuditUploadActivity::class.java).setup().get()

    private fun AuditUploadActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AuditUploadActivity.upload() {
        findViewById<Button>(R.id.btnUpload).performClick()
    }

    @Test fun uploadCertificatesThenSeeTheReview() {
        val a = Stand.loggedIn()
        val act = open()
        // The status is filled after the screen opens, so pictures are picked only once it has
        // loaded.
        Stand.waitFor { act.text(R.id.tvAuditStatus) == "审核状态：未提交" }
        act.pick(R.id.btnFront, picture("front.png", 640, 400))
        act.pick(R.id.btnBack, picture("back.png", 640, 400))
        act.pick(R.id.btnLicense, picture("license.png", 400, 600))
        act.pick(R.id.btnPermit, picture("permit.png", 400, 600))
        assertNotNull(act.findViewById<ImageView>(R.id.ivFront).drawable)
        act.upload()
        // The upload counts as done when the status says submitted and the button is enabled
        // again.
        Stand.waitFor { act.text(R.id.tvAuditStatus) == "审核状态：已提交，等待平台审核" && act.findViewById<Button>(R.id.btnUpload).isEnabled }
        assertEquals("证件已提交，等待平台审核", ShadowToast.getTextOfLatestToast())
        assertEquals(100, act.findViewById<ProgressBar>(R.id.pb).progress)
        val au = Stand.backend.auditOf(a)
        assertEquals(setOf("id_card_front", "id_card_back", "business_license", "police_permit"), au.files.keys)
        // A width of 640 shows the front picture reached the backend at its full width.
        assertEquals(640, ImageIO.read(au.files["id_card_front"]!!.bytes.inputStream()).width)
        assertEquals("pending", au.submissions.single().status)
        Stand.waitFor { act.text(R.id.tvCertDetail).contains("证件已提交，等待平台审核") }

        // The reviewer rejects: the screen shows why, and the rejected pictures no longer count.
        Stand.backend.reviewAudit(a, approve = false, reason = "身份证人像面模糊")
        val again = open()
        Stand.waitFor { again.findViewById<View>(R.id.tvRejectBanner).visibility == View.VISIBLE }
        assertTrue(again.text(R.id.tvRejectBanner).contains("身份证人像面模糊"))
        // After rejection the rejected pictures no longer count, so the upload countdown shows
        // again.
        Stand.waitFor { again.text(R.id.tvCertDetail).contains("证件上传剩余 7 天") }
        assertEquals("审核状态：已驳回（驳回原因：身份证人像面模糊）", again.text(R.id.tvAuditStatus))
    }

    @Test fun uploadWithoutAPictureOrPledgeIsStopped() {
        val a = Stand.loggedIn()
        val act = open()
        act.upload()
        assertEquals("请先选择要上传的证件照片", ShadowToast.getTextOfLatestToast())
        // Choosing the no-crime record hides the permit row and shows the no-crime row and the
        // pledge card.
        act.findViewById<View>(R.id.rbNoCrime).performClick()
        assertEquals(View.GONE, act.findViewById<View>(R.id.rowPermit).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.rowNoCrime).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.cardPledge).visibility)
        act.pick(R.id.btnFront, picture("front.png", 640, 400))
        act.pick(R.id.btnNoCrime, picture("nocrime.png", 400, 600))
        act.upload()
        // With the no-crime record chosen, the pledge must be ticked; nothing reaches the backend.
        assertEquals("选择无犯罪记录证明时，请先阅读并勾选同意《承诺书》", ShadowToast.getTextOfLatestToast())
        assertTrue(Stand.backend.auditOf(a).submissions.isEmpty())

        // Reading the pledge and agreeing ticks the box; the upload signs it and sends the no-crime record.
        act.findViewById<View>(R.id.btnViewPledge).performClick()
        Stand.waitFor { latestDialog()?.isShowing == true }
        assertTrue(latestDialog()!!.message().startsWith("本人承诺"))
        // Agreeing in the dialog ticks the box once the main looper has run the queued work.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.findViewById<CheckBox>(R.id.cbPledge).isChecked)
        act.upload()
        Stand.waitFor { act.text(R.id.tvAuditStatus) == "审核状态：已提交，等待平台审核" }
        assertTrue(act.text(R.id.tvPledgeStatus).startsWith("✅ 承诺书已签署"))
        val au = Stand.backend.auditOf(a)
        assertNotNull(au.pledgeSignedAt)
        // Only the two pictures chosen are sent.
        assertEquals(setOf("id_card_front", "no_crime_record"), au.files.keys)
    }

    @Test fun certStatusFollowsUploadsAndDeadline() {
        val a = Stand.loggedIn()
        // Backdating the account by 8 days puts it past the upload deadline, so the screen opens
        // with order taking paused.
        a.createdAt = LocalDateTime.now().minusDays(8)
        val act = open()
        Stand.waitFor { act.text(R.id.tvCertDetail).startsWith("接单已暂停：证件资料超期未补齐") }
        assertTrue(act.text(R.id.tvCertDetail).contains("证件上传已超期，请立即补齐"))
        // The full set with the no-crime record instead of the police permit completes it and lifts the stop.
        act.findViewById<View>(R.id.rbNoCrime).performClick()
        act.pick(R.id.btnFront, picture("front.png", 640, 400))
        act.pick(R.id.btnBack, picture("back.png", 640, 400))
        act.pick(R.id.btnLicense, picture("license.png", 400, 600))
        act.pick(R.id.btnNoCrime, picture("nocrime.png", 400, 600))
        // Ticking the box directly also satisfies the pledge check.
        act.findViewById<CheckBox>(R.id.cbPledge).isChecked = true
        act.upload()
        Stand.waitFor { act.text(R.id.tvCertDetail).startsWith("证件已提交，等待平台审核") }
        assertTrue(act.text(R.id.tvCertDetail).contains("⬜公安开锁备案证明  ✅无犯罪记录证明"))
        // A full set with the no-crime record leaves the backend with no reason to block accepting
        // orders.
        assertEquals(null, Stand.backend.acceptBlockedReason(a))
    }

    @Test fun picturesThatFailToCompress() {
        // BitmapFactory now rejects bytes that are no image, so the junk files cannot be decoded
        // or compressed.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val a = Stand.loggedIn()
        val act = open()
        // Over 10 MB and not compressible: the user is told to fix it by hand and nothing is sent.
        act.pick(R.id.btnFront, junk("huge.jpg", 11 * 1024 * 1024))
        act.upload()
        Stand.waitFor { latestDialog()?.isShowing == true }
        assertTrue(latestDialog()!!.message().contains("超过 10MB") && latestDialog()!!.message().contains("· 身份证人像面"))
        // After the dialog the oversized picture is dropped and the button is usable again, so the
        // next upload finds nothing chosen.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(act.findViewById<Button>(R.id.btnUpload).isEnabled)
        act.upload()
        assertEquals("请先选择要上传的证件照片", ShadowToast.getTextOfLatestToast())

        // Small but not compressible: asked; cancel sends nothing, continue sends the original.
        act.pick(R.id.btnFront, junk("broken.jpg", 2000))
        act.upload()
        Stand.waitFor { latestDialog()?.isShowing == true && latestDialog()!!.message().contains("压缩失败") }
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Stand.waitFor { act.findViewById<Button>(R.id.btnUpload).isEnabled }
        assertTrue(Stand.backend.auditOf(a).submissions.isEmpty())
        act.upload()
        Stand.waitFor { latestDialog()?.isShowing == true && latestDialog()!!.message().contains("压缩失败") }
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The original is no picture: the upload comes back rejected, with its reason in a dialog.
        Stand.waitFor { latestDialog()?.isShowing == true && latestDialog()!!.message().startsWith("驳回原因") }
        assertTrue(latestDialog()!!.message().contains("身份证人像面 无法识别为图片"))
        assertTrue(act.text(R.id.tvAuditStatus).startsWith("审核状态：已驳回（驳回原因：身份证人像面 无法识别为图片"))
        // The original 2000 bytes reached the backend unchanged.
        assertEquals(2000, Stand.backend.auditOf(a).files["id_card_front"]!!.bytes.size)
    }

    @Test fun avatarIsChecked() {
        val a = Stand.loggedIn()
        val act = open()
        // 240×240 passes the check; the 40×40 one below fails the 100×100 minimum.
        act.pick(R.id.btnAvatar, picture("me.png", 240, 240))
        Stand.waitFor { act.text(R.id.tvAvatarStatus) == "✅ 头像已通过校验，可用于生成视频" }
        assertNotNull(Stand.backend.auditOf(a).avatar)
        // A passing avatar leaves no to-do text.
        assertNull(AvatarStatusRepo.todoText(runBlocking { AvatarStatusRepo.fetch() }))

        act.pick(R.id.btnAvatar, picture("tiny.png", 40, 40))
        // A timeout is rethrown with the status actually shown, so the failure says what the
        // screen displayed.
        try { Stand.waitFor { act.text(R.id.tvAvatarStatus) == "❌ 头像尺寸过小（至少 100×100 像素）" } } catch (e: AssertionError) { throw AssertionError(act.text(R.id.tvAvatarStatus)) }
        assertEquals("🟡 头像未通过，点击重传（出片需要合格头像 ›）", AvatarStatusRepo.todoText(runBlocking { AvatarStatusRepo.fetch() }))
    }
}
