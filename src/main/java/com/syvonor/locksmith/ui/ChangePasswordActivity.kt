/*
 * Screen that changes the login password. submit checks the three inputs in a fixed order. Only if
 * every check passes and a session is active does it send the new and old passwords on the
 * lifecycle coroutine scope. The submitting flag, kept by setSubmitting, blocks repeat requests. A
 * zero response code closes the screen; any failure re-enables the button.
 */
package com.syvonor.locksmith.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.Session
import kotlinx.coroutines.launch

/**
 * Change the login password. The new password must be exactly 6 numeric
 * digits (checked client-side before submit). On success the screen closes.
 */
class ChangePasswordActivity : AppCompatActivity() {

    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnSubmit: Button
    /**
     * Set to true when a request starts and cleared only on failure; on success it stays true
     * while the screen finishes.
     */
    private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // Any failure setting the status bar colour is ignored, so the layout still loads.
        try { window.statusBarColor = 0xFF0F1115.toInt() } catch (_: Throwable) {}
        etOldPassword = findViewById(R.id.etOldPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnSubmit = findViewById(R.id.btnSubmit)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        if (submitting) return
        // Input is trimmed and null text becomes empty, so " 123456 " is checked as "123456".
        val oldPwd     = etOldPassword.text?.toString()?.trim().orEmpty()
        val newPwd     = etNewPassword.text?.toString()?.trim().orEmpty()
        val confirmPwd = etConfirmPassword.text?.toString()?.trim().orEmpty()

        // Each check shows one toast, focuses its field and returns, so only the first failing
        // rule is reported.
        if (oldPwd.isEmpty()) {
            toast("请输入原密码"); etOldPassword.requestFocus(); return
        }
        if (newPwd.isEmpty()) {
            toast("请输入新密码"); etNewPassword.requestFocus(); return
        }
        // Exactly six digits: "12345" and "1234567" both fail.
        if (!newPwd.matches(Regex("^\\d{6}$"))) {
            toast("新密码须为 6 位纯数字"); etNewPassword.requestFocus(); return
        }
        if (newPwd == oldPwd) {
            toast("新密码不能与原密码相同"); etNewPassword.requestFocus(); return
        }
        if (confirmPwd.isEmpty()) {
            toast("请再次输入新密码"); etConfirmPassword.requestFocus(); return
        }
        if (confirmPwd != newPwd) {
            toast("两次输入的新密码不一致"); etConfirmPassword.requestFocus(); return
        }
        // The session check runs only after all local checks pass.
        if (!Session.isLoggedIn) {
            toast("登录已过期，请重新登录"); finish(); return
        }

        setSubmitting(true)
        lifecycleScope.launch {
            try {
                val resp = ApiClient.safe {
                    ApiClient.service.setPassword(
                        mapOf("password" to newPwd, "oldPassword" to oldPwd)
                    )
                }
                // Any nonzero code shows the server message if it is non-blank, and generic text
                // otherwise.
                if (resp.code == 0) {
                    toast("密码修改成功")
                    finish()
                } else {
                    toast(resp.message?.takeIf { it.isNotBlank() } ?: "修改失败，请稍后重试")
                    setSubmitting(false)
                }
            } catch (e: Exception) {
                toast("修改失败：" + (e.message ?: "网络异常，请稍后重试"))
                setSubmitting(false)
            }
        }
    }

    /**
     * Keeps the flag, the button's enabled state and its label in step.
     */
    private fun setSubmitting(v: Boolean) {
        submitting = v
        btnSubmit.isEnabled = !v
        btnSubmit.text = if (v) "提交中…" else "确认修改"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
