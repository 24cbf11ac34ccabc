package com.syvonor.locksmith.account

import android.view.View
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.hashPassword
import com.syvonor.locksmith.ui.ChangePasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {
    @Before fun setUp() { Stand.fresh() }

    private fun open(old: String, new: String, confirm: String): ChangePasswordActivity {
        val a = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        type(a, R.id.etOldPassword, old)
        type(a, R.id.etNewPassword, new)
        type(a, R.id.etConfirmPassword, confirm)
        return a
    }

    @Test fun changePassword() {
        val acc = Stand.loggedIn(password = "123456")
        // The fields are trimmed before the checks and the request.
        val a = open(" 123456", "654321 ", " 654321")
        // toastOf waits for a new toast because the success message follows a network answer. The
        // stored hash shows that the trimmed new password was sent.
        assertEquals("密码修改成功", toastOf { click(a, R.id.btnSubmit) })
        assertTrue(a.isFinishing)
        assertEquals(hashPassword("654321"), acc.passwordHash)
    }

    @Test fun wrongOldPasswordIsRefused() {
        val acc = Stand.loggedIn(password = "123456")
        val a = open("111111", "654321", "654321")
        assertEquals("原密码错误", toastOf { click(a, R.id.btnSubmit) })
        assertFalse(a.isFinishing)
        val btn = a.findViewById<android.widget.Button>(R.id.btnSubmit)
        // After a refused request, the button must be enabled again and show its original label.
        assertTrue(btn.isEnabled)
        assertEquals("确认修改", btn.text.toString())
        assertEquals(hashPassword("123456"), acc.passwordHash)
    }

    /** The seven checks, in order; none sends anything. */
    @Test fun sevenChecksInOrder() {
        val acc = Stand.loggedIn(password = "123456")
        // Each case gives the three field texts, the expected toast and the field that must hold
        // focus. The six-digit rule has three cases (five digits, seven digits, a letter), so
        // eight cases cover seven checks. " " trims to empty, and " 123456 " trims to the old
        // password.
        for ((fields, msg, focus) in listOf(
            Triple(listOf(" ", "654321", "654321"), "请输入原密码", R.id.etOldPassword),
            Triple(listOf("123456", "", ""), "请输入新密码", R.id.etNewPassword),
            Triple(listOf("123456", "65432", ""), "新密码须为 6 位纯数字", R.id.etNewPassword),
            Triple(listOf("123456", "6543210", ""), "新密码须为 6 位纯数字", R.id.etNewPassword),
            Triple(listOf("123456", "65432a", ""), "新密码须为 6 位纯数字", R.id.etNewPassword),
            Triple(listOf("123456", " 123456 ", ""), "新密码不能与原密码相同", R.id.etNewPassword),
            Triple(listOf("123456", "654321", ""), "请再次输入新密码", R.id.etConfirmPassword),
            Triple(listOf("123456", "654321", "654320"), "两次输入的新密码不一致", R.id.etConfirmPassword),
        )) {
            // Each case uses a new activity. The toast is read right after the click because these
            // checks answer without a request, and the field list labels any failing assertion.
            val a = open(fields[0], fields[1], fields[2])
            click(a, R.id.btnSubmit)
            assertEquals(fields.toString(), msg, toast())
            assertTrue(msg, a.findViewById<View>(focus).isFocused)
            assertFalse(a.isFinishing)
        }
        // With the session gone, even valid input is refused with the expired-login message and
        // the screen closes. The unchanged hash shows that no case changed the password.
        Session.logout()
        val a = open("123456", "654321", "654321")
        click(a, R.id.btnSubmit)
        assertEquals("登录已过期，请重新登录", toast())
        assertTrue(a.isFinishing)
        assertEquals(hashPassword("123456"), acc.passwordHash)
    }
}
