/*
 * Drives the login screen against the stub backend, which Stand.fresh resets before each test.
 * Each case checks what a tap on the login button leaves in Session, which toast shows and which
 * activity starts next. The login helper builds a new LoginActivity and types both fields, so
 * every case starts from an empty form. Bad input is refused before anything reaches Session. A
 * backend refusal keeps the button usable, and an unknown phone offers the register screen.
 */
package com.syvonor.locksmith.account

import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.DISTRICTS
import com.syvonor.locksmith.stub.createAccount
import com.syvonor.locksmith.ui.LoginActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() { Stand.fresh() }

    private fun login(phone: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(a, R.id.etPhone, phone)
        type(a, R.id.etPassword, password)
        return a
    }

    @Test fun logIn() {
        val acc = Stand.backend.createAccount("李师傅", "110101199001011234", "13900000002", "246810")
        // The account gets a district from the stub table before login, and with name, ID card and
        // district all present the login ends with profileCompleted true.
        acc.district = DISTRICTS.first { it.code == "440305" }
        // The spaces around the phone are accepted, so the phone is trimmed before it is checked,
        // unlike the password.
        val a = login(" 13900000002 ", "246810")
        assertEquals("登录成功", toastOf { click(a, R.id.btnLogin) })
        assertEquals(MainActivity::class.java.name, nextStarted(a))
        assertTrue(a.isFinishing)
        assertEquals(acc.token, Session.token)
        assertEquals(acc.id, Session.locksmithId)
        assertEquals("李师傅", Session.name)
        assertTrue(Session.profileCompleted)
    }

    /** An account another channel made without name and ID card logs in with the profile incomplete. */
    @Test fun logInWithoutRegistrationData() {
        Stand.backend.createAccount("", "", "13900000002", "246810")
        assertEquals("登录成功", toastOf { click(login("13900000002", "246810"), R.id.btnLogin) })
        assertFalse(Session.profileCompleted)
    }

    @Test fun inputChecksSendNothing() {
        Stand.backend.createAccount("李师傅", "110101199001011234", "13900000002", "246810")
        // Each phone fails: empty, ten digits, twelve digits, a leading 2, and a +86 prefix. The
        // phone is the assertion message, so a failure names its case.
        for (phone in listOf("", "1390000000", "139000000021", "23900000002", "+8613900000002")) {
            val a = login(phone, "246810")
            click(a, R.id.btnLogin)
            assertEquals(phone, "请输入正确的手机号", toast())
        }
        click(login("13900000002", ""), R.id.btnLogin)
        assertEquals("请输入登录密码", toast())
        assertFalse(Session.isLoggedIn)
    }

    @Test fun refusals() {
        Stand.backend.createAccount("李师傅", "110101199001011234", "13900000002", "246810")
        // The password is sent untrimmed, so a stray space makes it wrong.
        var a = login("13900000002", "246810 ")
        assertEquals("密码错误", toastOf { click(a, R.id.btnLogin) })
        assertFalse(Session.isLoggedIn)
        // After a refused login the button is usable again, so a second try needs no restart of
        // the screen.
        assertTrue(a.findViewById<android.view.View>(R.id.btnLogin).isEnabled)

        a = login("13900000003", "246810")
        // An unknown phone yields both a toast containing 未注册 and a dialog whose positive button
        // opens registration.
        val d = dialogOf { click(a, R.id.btnLogin) } as AlertDialog
        assertTrue(toast()!!.contains("未注册"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(RegisterActivity::class.java.name, nextStarted(a))
        assertFalse(Session.isLoggedIn)

        // The register link on the same screen opens RegisterActivity directly, without the
        // dialog.
        click(a, R.id.tvRegister)
        assertEquals(RegisterActivity::class.java.name, nextStarted(a))
    }
}
