/*
 * Tests ProfileFragment inside MainActivity. open builds the activity through an
 * ActivityController kept in ctl, selects the profile tab and drains the looper; views are then
 * looked up on the activity. Tests pause and resume the controller to make the fragment reload.
 * Each test taps switches, radio buttons, rows and dialogs, then checks the account stub, Session,
 * toasts, dialog texts and started intents. The top-level texts helper flattens a dialog's visible
 * text for contains checks, and tokenValid flips the account token so backend calls fail or work.
 */
package com.syvonor.locksmith.profile

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.account.dialogOf
import com.syvonor.locksmith.account.pickItem
import com.syvonor.locksmith.account.toastOf
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.ui.AboutActivity
import com.syvonor.locksmith.ui.AuditUploadActivity
import com.syvonor.locksmith.ui.ChangePasswordActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.PermissionGuideActivity
import com.syvonor.locksmith.ui.binding.MyBindingsActivity
import com.syvonor.locksmith.ui.incentive.IncentiveActivity
import com.syvonor.locksmith.ui.mall.MallActivity
import com.syvonor.locksmith.ui.profile.ProfileFragment
import com.syvonor.locksmith.ui.shortvideo.Sv3HomeActivity
import com.syvonor.locksmith.ui.wallet.WalletHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** Every text shown in [d] (title, message, items). */
fun texts(d: Dialog): String {
    // Depth-first walk of the dialog's views. Any TextView subclass, buttons and edit fields
    // included, gives its text, and groups recurse into their children in index order.
    fun walk(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    // The separator keeps texts of different views apart for contains checks.
    return walk(d.window!!.decorView).joinToString("|")
}

/** Makes the app's token stale on the backend (every call is refused) or valid again. */
fun Account.tokenValid(on: Boolean) = synchronized(Stand.backend.lock) { token = if (on) "token-$phone" else "stale" }


@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var acc: Account
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * Reads ctl at each use; before open() has run, ctl is uninitialized and this throws.
     */
    private val main get() = ctl.get()

    @Before fun setUp() {
        Stand.fresh()
        acc = Stand.loggedIn()
    }

    private fun open(): ProfileFragment {
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_profile
        // Runs the fragment switch that the nav selection queued, so the cast below finds
        // ProfileFragment. The cast throws if another fragment is in the container.
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ProfileFragment
    }

    private fun <T : View> v(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()

    /** Waits out the API calls in flight and checks that no more toasts follow. */
    private fun quiet() {
        // Thirty rounds of idle plus a 10 ms sleep give background calls time to post. The toast
        // count is then taken and must not change over a second, equal wait. This catches a revert
        // that sets off another save and toast.
        repeat(30) { idle(); Thread.sleep(10) }
        val n = ShadowToast.shownToastCount()
        repeat(30) { idle(); Thread.sleep(10) }
        assertEquals(n, ShadowToast.shownToastCount())
    }

    @Test fun workStatusSavesGoesOnlineWithPromptsAndRevertsOnFailure() {
        open()
        v<RadioButton>(R.id.rbBusy).performClick()
        Stand.waitToast("已切换为忙碌")
        assertEquals("busy", acc.workStatus)
        assertEquals("busy", Session.workStatus)

        v<RadioButton>(R.id.rbOnline).performClick()
        Stand.waitToast("已切换为在线")
        assertEquals("online", Session.workStatus)
        // Going online also records today among the account's online days.
        assertEquals(setOf(LocalDate.now()), acc.onlineDays)
        // The latest toast is a warning shown after the success toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ 请勿在最近任务上滑划掉"))
        // The full-screen-intent dialog (neither full-screen notices nor overlays are on), once.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("锁屏抢单弹窗未就绪"))
        assertTrue(Session.fsiGateTipShown)

        acc.tokenValid(false)
        v<RadioButton>(R.id.rbOffline).performClick()
        Stand.waitToast("切换失败，请检查网络")
        // After the failed switch, the radio group goes back to online, and neither Session nor
        // the account changes.
        assertTrue(v<RadioButton>(R.id.rbOnline).isChecked)
        assertEquals("online", Session.workStatus)
        assertEquals("online", acc.workStatus)
    }

    @Test fun acceptSwitchSavesAndRevertsOnFailureWithoutLooping() {
        open()
        val sw = v<SwitchCompat>(R.id.swAccept)
        // Accepting orders starts on for a new account.
        assertTrue(sw.isChecked)
        assertEquals("已关闭接单", toastOf { sw.performClick() })
        assertFalse(acc.acceptOrders)
        assertFalse(Session.acceptOrders)

        acc.tokenValid(false)
        // The switch is off here, so this tap tries to turn it on; with a stale token the call
        // fails.
        assertEquals("登录已失效，请重新登录", toastOf { sw.performClick() })
        quiet()
        // The switch is back off, and quiet above proved that the revert did not start another
        // save.
        assertFalse(sw.isChecked)
        assertFalse(Session.acceptOrders)
        assertFalse(acc.acceptOrders)
    }

    @Test fun radiusMustBeOneToFifty() {
        open()
        val et = v<EditText>(R.id.etRadius)
        assertEquals("30", et.text.toString())
        // Empty, zero, above fifty and a decimal are all refused with the same toast, and the
        // stored radius stays at 30.
        for (bad in listOf("", "0", "51", "5.5")) {
            et.setText(bad)
            v<View>(R.id.btnSaveRadius).performClick()
            assertEquals("请输入 1~50 之间的半径", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(30, acc.radiusKm)
        // Fifty is the top value that passes; it is saved to both the account and Session.
        et.setText("50")
        assertEquals("接单半径已设为 50 公里", toastOf { v<View>(R.id.btnSaveRadius).performClick() })
        assertEquals(50, acc.radiusKm)
        assertEquals(50, Session.radiusKm)
    }

    @Test fun voiceAndVideoPushSwitches() {
        open()
        assertEquals("已关闭语音播报", toastOf { v<View>(R.id.swTts).performClick() })
        assertFalse(Session.ttsEnabled)

        val sw = v<SwitchCompat>(R.id.swSvPush)
        // The video push switch stays disabled while its state is being read, so each step waits
        // for it to be enabled again.
        Stand.waitFor { sw.isEnabled }
        assertTrue(sw.isChecked)
        sw.performClick()
        Stand.waitFor { sw.isEnabled }
        assertFalse(acc.svPush)
        assertFalse(sw.isChecked)

        // A failed read greys the switch out and shows the hint; a tap on the row reads again.
        acc.tokenValid(false)
        // Pausing and resuming makes the fragment read the state again, and that read fails with
        // the stale token.
        ctl.pause().resume()
        Stand.waitFor { v<View>(R.id.tvSvPushHint).visibility == View.VISIBLE }
        assertFalse(sw.isEnabled)
        acc.tokenValid(true)
        // Tapping the row retries the read. On success the hint hides and the switch shows the
        // saved off state.
        v<View>(R.id.rowSvPush).performClick()
        Stand.waitFor { sw.isEnabled }
        assertEquals(View.GONE, v<View>(R.id.tvSvPushHint).visibility)
        assertFalse(sw.isChecked)
    }

    /** Answers the system's permission screen that [a] opened last: all [grant]ed or all denied. */
    private fun answerPermissions(a: MainActivity, grant: Boolean) {
        // Pulls started-for-result intents until it reaches the permission request.
        // generateSequence stops at null, so first throws when none was started.
        val req = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = req.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Only a grant changes the shadow application's permissions; a denial just reports
        // PERMISSION_DENIED for every name.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { state }))
        idle()
    }

    /** "重新定位" asks for the permission, then the device's location sets the district. */
    @Test fun relocateAsksPermissionThenReportsLocation() {
        open()
        // Answered first so that the request taken later is the location one.
        answerPermissions(main, grant = false)          // the notification prompt of the start
        val lm = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The location is simulated before relocating, so it is ready once permission arrives.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.26; longitude = 120.13; time = System.currentTimeMillis()
        })
        pickItem(dialogOf { v<View>(R.id.rowDistrict).performClick() }, 0)
        idle()
        // Nothing is reported until permission is granted.
        assertEquals(null, acc.lat)
        answerPermissions(main, grant = true)
        Stand.waitFor { acc.district?.code == "330106" }
        assertEquals(30.26, acc.lat!!, 1e-9)
        // Advances the main looper 1.2 s; the district toast is expected only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        Stand.waitToast("片区已更新")
        assertEquals("浙江省 杭州市 西湖区", text(R.id.tvDistrict))
    }

    /** "手动切换片区" walks the picker and confirms; the hall's todo row opens the picker directly. */
    @Test fun pickDistrictByHand() {
        open()
        val actions = dialogOf { v<View>(R.id.rowDistrict).performClick() }
        // Each pick in one dialog opens the next level's dialog; item 1 of the action list starts
        // the manual switch.
        var level = dialogOf { pickItem(actions, 1) }
        level = dialogOf { pickItem(level, 1) }       // 广东省
        level = dialogOf { pickItem(level, 1) }       // 深圳市
        assertEquals("片区已切换", toastOf { pickItem(level, 1) })   // 南山区
        assertEquals("440305", acc.district?.code)
        assertEquals("广东省 深圳市 南山区", text(R.id.tvDistrict))

        // A static request flag: the next resume opens the province picker and clears the flag.
        ProfileFragment.requestOpenDistrictPicker = true
        assertTrue(texts(dialogOf { ctl.pause().resume() }).contains("选择省份"))
        assertFalse(ProfileFragment.requestOpenDistrictPicker)
    }

    @Test fun myLinkCopiesOrOpens() {
        open()
        val d = dialogOf { v<View>(R.id.rowMyLink).performClick() } as AlertDialog
        // The link is built from the local backend's port and this account's id.
        val url = "http://127.0.0.1:${Stand.backend.port}/h5/order?ls=${acc.id}"
        assertTrue(texts(d).contains(url))
        assertEquals("接单链接已复制", toastOf { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        val cb = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, cb.primaryClip!!.getItemAt(0).text.toString())

        val again = dialogOf { v<View>(R.id.rowMyLink).performClick() } as AlertDialog
        // The neutral button opens the link with an ACTION_VIEW intent.
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
    }

    @Test fun certBannersAndRows() {
        open()
        val countdown = v<TextView>(R.id.tvCertCountdown)
        Stand.waitFor { countdown.visibility == View.VISIBLE }
        // A new account sees a 7-day upload countdown in the accent colour and no suspension
        // banner.
        assertTrue(countdown.text.startsWith("证件上传剩余 7 天（截止 "))
        assertEquals(ContextCompat.getColor(main, R.color.accent), countdown.currentTextColor)
        assertEquals(View.GONE, v<View>(R.id.tvCertSuspend).visibility)

        // Back-dating the account 8 days puts it past the upload window, and the resume reloads
        // the banners.
        synchronized(Stand.backend.lock) { acc.createdAt = LocalDateTime.now().minusDays(8) }
        ctl.pause().resume()
        Stand.waitFor { v<View>(R.id.tvCertSuspend).visibility == View.VISIBLE }
        assertTrue(text(R.id.tvCertSuspend).startsWith("接单已暂停：证件资料超期未补齐"))
        assertEquals("证件上传已超期，请立即补齐", countdown.text.toString())
        assertEquals(ContextCompat.getColor(main, R.color.red), countdown.currentTextColor)

        idle()
        // Drains every activity started so far, so each nextStartedActivity below belongs to its
        // own click.
        while (shadowOf(main).nextStartedActivity != null) Unit
        mapOf(
            R.id.tvCertSuspend to AuditUploadActivity::class, R.id.tvCertCountdown to AuditUploadActivity::class,
            R.id.btnAudit to AuditUploadActivity::class, R.id.rowMyBindings to MyBindingsActivity::class,
            R.id.rowIncentive to IncentiveActivity::class, R.id.rowMall to MallActivity::class,
            R.id.rowVideo to Sv3HomeActivity::class, R.id.rowWallet to WalletHostActivity::class,
            R.id.rowChangePwd to ChangePasswordActivity::class, R.id.rowPermissionGuide to PermissionGuideActivity::class,
            R.id.rowAbout to AboutActivity::class,
        ).forEach { (id, target) ->
            v<View>(id).performClick()
            // A click that starts nothing gives null and fails this comparison.
            assertEquals(target.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }
}
