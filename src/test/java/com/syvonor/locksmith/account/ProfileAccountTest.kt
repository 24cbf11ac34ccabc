/*
 * Tests the logout and deactivate actions of the profile tab. The profile helper opens
 * MainActivity, switches to the profile tab and waits for the account name. Logout must clear
 * Session and send a later splash start to login. Deactivation runs through a confirm dialog and
 * then a password dialog. A short password is refused on the device. A wrong one is refused by the
 * backend and keeps the account. The right one deletes the account, stops the keep-alive service,
 * resets SvConfig, and makes the phone unknown at login.
 */
package com.syvonor.locksmith.account

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.SvConfig
import com.syvonor.locksmith.push.KeepAliveService
import com.syvonor.locksmith.stub.accountOfPhone
import com.syvonor.locksmith.ui.LoginActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The account jobs of the profile tab: log out and deactivate. */
@RunWith(RobolectricTestRunner::class)
class ProfileAccountTest {
    @Before fun setUp() { Stand.fresh() }

    /**
     * The name check makes sure the profile fragment shows the logged-in account before any of its
     * buttons is clicked.
     */
    private fun profile(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_profile
        idle()
        assertEquals("张师傅", main.findViewById<TextView>(R.id.tvName).text.toString())
        return main
    }

    @Test fun logOut() {
        Stand.loggedIn()
        val main = profile()
        click(main, R.id.btnLogout)
        assertEquals(LoginActivity::class.java.name, nextStarted(main))
        assertTrue(main.isFinishing)
        assertFalse(Session.isLoggedIn)
        // Logout resets the id to 0 as well as ending the login.
        assertEquals(0L, Session.locksmithId)
        // The next start routes to login.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the main looper 800 ms lets the splash screen's delayed routing run.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertEquals(LoginActivity::class.java.name, nextStarted(splash))
    }

    /** Deactivating asks for the 6-digit password; a wrong one is refused, the right one ends the account. */
    @Test fun deactivate() {
        val acc = Stand.loggedIn(password = "123456")
        val main = profile()
        // The deactivate button first shows a confirm dialog. Its positive button, followed by
        // idle, opens a second dialog with the password field. The helper is called again after a
        // failure because a backend refusal closes that dialog.
        fun passwordDialog(): AlertDialog {
            val confirm = dialogOf { click(main, R.id.btnDeactivate) } as AlertDialog
            return dialogOf { confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() } as AlertDialog
        }
        var d = passwordDialog()
        val pwd = editTextIn(d.window!!.decorView)!!
        // Five digits are refused locally with a toast, and the dialog stays open for another try.
        pwd.setText("12345")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("请输入 6 位数字登录密码", toast())
        assertTrue(d.isShowing)
        // Six digits pass the local check, but the backend refuses them: the dialog closes and the
        // account stays.
        pwd.setText("111111")
        assertEquals("密码错误", toastOf { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertFalse(d.isShowing)
        assertTrue(Session.isLoggedIn)
        assertNotNull(Stand.backend.accountOfPhone(acc.phone))

        d = passwordDialog()
        editTextIn(d.window!!.decorView)!!.setText("123456")
        // Waiting for SvConfig to reach ON makes the later UNKNOWN a result of deactivation, not
        // the starting state.
        Stand.waitFor { SvConfig.state == SvConfig.State.ON }
        val app = shadowOf(main.application)
        // Drains earlier service stops so the check after deactivation sees only the stop it
        // caused.
        while (app.nextStoppedService != null) continue
        assertEquals("账号已注销", toastOf { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertEquals(LoginActivity::class.java.name, nextStarted(main))
        assertTrue(main.isFinishing)
        assertFalse(Session.isLoggedIn)
        // As on logging out, the keep-alive stops and the short-video state is forgotten.
        assertEquals(KeepAliveService::class.java.name, app.nextStoppedService?.component?.className)
        assertEquals(SvConfig.State.UNKNOWN, SvConfig.state)
        assertNull(Stand.backend.accountOfPhone(acc.phone))

        // Logging in again is refused.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.etPhone, acc.phone)
        type(login, R.id.etPassword, "123456")
        // Logging in again with the old phone and password is reported as unregistered.
        assertTrue(toastOf { click(login, R.id.btnLogin) }.contains("未注册"))
        assertFalse(Session.isLoggedIn)
    }
}
