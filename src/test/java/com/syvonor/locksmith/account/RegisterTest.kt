/*
 * Tests the registration form end to end. fill types valid values into every field and ticks the
 * agreement. pick walks the district picker's dialogs one level at a time. Submitting creates the
 * account in the stub backend, stores its token in Session and shows a dialog offering the audit
 * upload now or later. The validation test sets the fields one by one in a fixed order to show
 * that each check blocks submission with its own message and creates no account. The other tests
 * cover a phone that is already registered, the refusal of a completed profile, and the agreement
 * dialog with its tabs, error view and browser link.
 */
package com.syvonor.locksmith.account

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.accountOfPhone
import com.syvonor.locksmith.stub.accounts
import com.syvonor.locksmith.stub.createAccount
import com.syvonor.locksmith.ui.AuditUploadActivity
import com.syvonor.locksmith.ui.LoginActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.RegisterActivity
import com.syvonor.locksmith.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import android.app.AlertDialog as FrameworkAlertDialog

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @Before fun setUp() { Stand.fresh() }

    private fun open() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    /**
     * Leaves the district unset; callers pick one or test the missing-district message.
     */
    private fun fill(a: RegisterActivity, phone: String = "13700000007") {
        type(a, R.id.etName, "王师傅")
        type(a, R.id.etIdCard, "33010219851231002x")
        type(a, R.id.etPhone, phone)
        type(a, R.id.etPassword, "135790")
        a.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
    }

    /** Picks one item per level of the DistrictPicker. */
    private fun pick(a: RegisterActivity, vararg indices: Int) {
        // The first click opens the top level. Each index but the last picks an item and captures
        // the next level's dialog, and the last pick completes the choice. For example, pick(a, 0,
        // 0, 2) gives 北京市 北京市 朝阳区.
        var level = dialogOf { click(a, R.id.btnPickDistrict) }
        for (i in indices.dropLast(1)) level = dialogOf { pickItem(level, i) }
        pickItem(level, indices.last())
    }

    /**
     * The returned dialog is the framework AlertDialog, unlike the appcompat dialogs of the other
     * screens, so its buttons come from DialogInterface.
     */
    private fun submitToAvatarDialog(a: RegisterActivity): FrameworkAlertDialog {
        val d = dialogOf { click(a, R.id.btnSubmit) }
        assertEquals("入驻申请已提交", toast())
        return d as FrameworkAlertDialog
    }

    @Test fun registerThenUploadNow() {
        val a = open()
        fill(a)
        // 浙江省 → 宁波市: the built-in table has no districts there, so level 3 comes from the API.
        pick(a, 2, 1, 1)
        assertEquals("浙江省 宁波市 鄞州区", a.findViewById<TextView>(R.id.tvDistrict).text.toString())
        val d = submitToAvatarDialog(a)
        // Registration also logs in: the stored account carries the chosen district, and Session
        // holds its token.
        val acc = Stand.backend.accountOfPhone("13700000007")!!
        assertEquals("王师傅", acc.name)
        assertEquals("330212", acc.district?.code)
        assertEquals(acc.token, Session.token)

        // The positive button is the upload-now choice.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Main first, the upload screen on top (nextStartedActivity gives the latest first).
        assertEquals(AuditUploadActivity::class.java.name, nextStarted(a))
        assertEquals(MainActivity::class.java.name, nextStarted(a))
        assertTrue(a.isFinishing)
    }

    @Test fun registerThenLater() {
        val a = open()
        fill(a)
        pick(a, 0, 0, 2) // 北京市 北京市 朝阳区, all from the built-in table
        assertEquals("北京市 北京市 朝阳区", a.findViewById<TextView>(R.id.tvDistrict).text.toString())
        // The negative button defers the upload: only MainActivity starts, and nothing follows it.
        submitToAvatarDialog(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(a))
        assertEquals(null, nextStarted(a))
        assertEquals("110105", Stand.backend.accountOfPhone("13700000007")!!.district?.code)
        // The next start of the app opens the main screen, not this form again.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, nextStarted(splash))
    }

    /** The six checks run in order; each stops the submit with its own message. */
    @Test fun sixChecksInOrder() {
        val a = open()
        fun submit(): String? { click(a, R.id.btnSubmit); return toast() }
        // An empty name and a whitespace-only name give the same message, so the name is trimmed
        // before the check.
        assertEquals("请输入真实姓名", submit())
        type(a, R.id.etName, "  ")
        assertEquals("请输入真实姓名", submit())
        type(a, R.id.etName, "王师傅")
        // Variants of the ID number, each refused: empty, one character short, a leading zero, an
        // impossible year, month or day in the middle, and a final Y. The accepted value below
        // ends in a lowercase x.
        for (id in listOf("", "33010219851231002", "03010219851231002X", "330102185512310021",
                "330102198513310021", "330102198512320021", "33010219851231002Y")) {
            type(a, R.id.etIdCard, id)
            assertEquals(id, "身份证号格式不正确", submit())
        }
        type(a, R.id.etIdCard, "33010219851231002x")
        type(a, R.id.etPhone, "1370000000")
        assertEquals("请输入正确的手机号", submit())
        // A phone with surrounding spaces passes, so the next message concerns the missing
        // password.
        type(a, R.id.etPhone, " 13700000007 ")
        assertEquals("请设置登录密码", submit())
        // Five digits, seven digits, a letter, and a leading space all fail, so the password is
        // not trimmed.
        for (p in listOf("12345", "1234567", "12345a", " 13579")) {
            type(a, R.id.etPassword, p)
            assertEquals(p, "密码须为 6 位纯数字", submit())
        }
        type(a, R.id.etPassword, "135790")
        assertEquals("请先阅读并同意入驻协议", submit())
        a.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        // The agreement is checked before the district, which is the last of the checks.
        assertEquals("请先选择服务片区", submit())
        // No failed submit reached the backend.
        assertTrue(Stand.backend.accounts.byId.isEmpty())
    }

    @Test fun phoneAlreadyRegistered() {
        Stand.backend.createAccount("王师傅", "33010219851231002x", "13700000007", "135790")
        val a = open()
        fill(a)
        pick(a, 0, 0, 0)
        // A taken phone sends the user to login and finishes the form; the backend still holds
        // only the first account.
        assertTrue(toastOf { click(a, R.id.btnSubmit) }.contains("已注册"))
        assertEquals(LoginActivity::class.java.name, nextStarted(a))
        assertTrue(a.isFinishing)
        assertTrue(Session.profileCompleted)
        assertEquals(1, Stand.backend.accounts.byId.size)
    }

    @Test fun loggedInWithCompletedProfileIsTurnedAway() {
        Stand.loggedIn()
        // A session with a completed profile closes the form at once with a toast; with
        // profileCompleted false the form stays open.
        assertTrue(open().isFinishing)
        assertEquals("你已完成入驻，无需重复填写", toast())
        Session.profileCompleted = false
        assertFalse(open().isFinishing)
    }

    @Test fun agreementDialog() {
        val a = open()
        // The dialog opens on the user agreement. The privacy tab loads its own page and takes the
        // highlight colour from the user tab. The progress bar shows while a page loads.
        val d = dialogOf { click(a, R.id.tvAgreementLink) } as FrameworkAlertDialog
        val web = d.findViewById<WebView>(R.id.webAgreement)
        assertEquals("https://app.example/h5/user-agreement.html", shadowOf(web).lastLoadedUrl)
        d.findViewById<View>(R.id.tabPrivacy).performClick()
        assertEquals("https://app.example/h5/privacy-policy.html", shadowOf(web).lastLoadedUrl)
        assertEquals(0xFF1E6FFF.toInt(), d.findViewById<TextView>(R.id.tabPrivacy).currentTextColor)
        assertEquals(0xFF909399.toInt(), d.findViewById<TextView>(R.id.tabUser).currentTextColor)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.pbAgreement).visibility)

        // A load error shows the error layout and hides the progress bar. Switching tabs hides the
        // error again.
        shadowOf(web).webViewClient.onReceivedError(web, null, null)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.llError).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.pbAgreement).visibility)
        d.findViewById<View>(R.id.tabTerms).performClick()
        assertEquals(View.GONE, d.findViewById<View>(R.id.llError).visibility)

        // The browser button opens the current tab's page, here the terms, with ACTION_VIEW.
        d.findViewById<View>(R.id.btnOpenBrowser).performClick()
        val browse = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://app.example/h5/terms.html", browse.dataString)

        assertFalse(a.findViewById<CheckBox>(R.id.cbAgree).isChecked)
        // The positive button ticks the agreement box and closes the dialog; idle lets the tick
        // reach the activity.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.findViewById<CheckBox>(R.id.cbAgree).isChecked)
        assertFalse(d.isShowing)
    }
}
