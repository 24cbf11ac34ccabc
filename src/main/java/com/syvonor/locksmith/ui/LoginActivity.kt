/*
 * Logs a locksmith in by phone and password, checking the input locally before calling the login
 * API on the activity's lifecycle scope. On success it stores the session and starts location
 * reporting, a district fetch and push setup. It then opens the main screen and closes itself. On
 * failure it shows the server's message, and when that message says the number is not registered
 * it offers registration instead.
 */
package com.syvonor.locksmith.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.DistrictRepo
import com.syvonor.locksmith.core.LocationReporter
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.model.ApiResponse
import com.syvonor.locksmith.model.LoginData
import com.syvonor.locksmith.push.PushBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvRegister: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etPhone = findViewById(R.id.etPhone)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvRegister = findViewById(R.id.tvRegister)

        btnLogin.setOnClickListener {
            login()
        }

        tvRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun login() {
        val phone = etPhone.text.toString().trim()
        val password = etPassword.text.toString()

        // Accepts exactly 11 digits starting with 1, so "13812345678" passes and "2381234567"
        // fails; the phone is trimmed but the password is not, so its spaces are kept.
        if (!phone.matches(Regex("^1\\d{10}$"))) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button blocks a second submit while a request is running; the finally
        // block re-enables it even if the call throws.
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = ApiClient.safe {
                    ApiClient.service.locksmithPasswordLogin(mapOf("phone" to phone, "password" to password))
                }
                handleLogin(res)
            } finally {
                btnLogin.isEnabled = true
            }
        }
    }

    private fun handleLogin(res: ApiResponse<LoginData>) {
        val data = res.data
        if (res.ok && data != null) {
            val session = data.userInfo
            // A missing token is stored as an empty string, and profileCompleted falls back to 1
            // when userInfo or the field is null.
            Session.saveLogin(
                token = data.token ?: "",
                id = session?.id,
                name = session?.name,
                phone = session?.phone,
                status = session?.status,
                acceptOrders = session?.acceptOrders,
                profileCompleted = session?.profileCompleted ?: 1
            )
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
            // Location is reported only if fine-location permission was already granted; this
            // screen never asks for it.
            if (LocationReporter.hasFinePermission(this)) LocationReporter.requestAndReport(this)
            // Not in this screen's scope: finish() below would cancel the fetch.
            CoroutineScope(Dispatchers.IO).launch { DistrictRepo.fetchMyDistrict() }
            PushBootstrap.refreshAndInit(this)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            val msg = res.message ?: "登录失败"
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            // The dialog appears only when the failure message contains that phrase; any other
            // failure shows just the toast.
            if (msg.contains("未注册")) askToRegister()
        }
    }

    /**
     * The positive button opens registration without finishing this activity, so going back
     * returns here; the negative button only dismisses the dialog.
     */
    private fun askToRegister() {
        AlertDialog.Builder(this)
            .setTitle("该手机号尚未入驻")
            .setMessage("该手机号还没有锁匠账号。\n如果你已经是入驻锁匠，请检查手机号是否填写正确。")
            .setPositiveButton("立即入驻") { _, _ ->
                startActivity(Intent(this, RegisterActivity::class.java))
            }
            .setNegativeButton("返回登录", null)
            .show()
    }
}
