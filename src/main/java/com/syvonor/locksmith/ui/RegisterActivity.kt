/*
 * Drives locksmith sign-up. onCreate exits early when the session already has a completed profile;
 * otherwise it binds the form. submit() checks every field locally before posting the registration
 * through ApiClient. The chosen service district is kept in four nullable fields:
 * showDistrictPicker fills them, renderDistrict displays them, and submit sends them to
 * DistrictRepo only after Session has saved the new login. On success the user is offered an
 * avatar upload before reaching MainActivity, while a failure whose message contains the
 * already-registered text sends them to LoginActivity.
 */
package com.syvonor.locksmith.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.DistrictRepo
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.push.PushBootstrap
import kotlinx.coroutines.launch

/**
 * 锁匠入驻注册：
 * 填资料（真实姓名 / 身份证号 / 手机号 / 6位数字密码）+ 选择服务片区 + 同意协议
 * → 提交 → 保存登录态 → 提交所选片区 → 引导上传本人头像后进主界面。
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * These are bound in onCreate after setContentView. The early-return path leaves them unbound,
     * and it registers no listeners either.
     */
    private lateinit var etName: EditText
    private lateinit var etIdCard: EditText
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var cbAgree: CheckBox
    private lateinit var tvAgreementLink: TextView
    private lateinit var btnSubmit: Button

    // 服务片区选择（必选）
    private lateinit var tvDistrict: TextView
    private lateinit var btnPickDistrict: Button
    /**
     * All four stay null until the picker callback runs. districtSelected looks only at the first
     * three, so the adcode can still be null when it is submitted.
     */
    private var districtProvince: String? = null
    private var districtCity: String? = null
    private var districtDistrict: String? = null
    private var districtAdcode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 已登录且资料已完成的锁匠，无需再填注册表单
        if (Session.isLoggedIn && Session.profileCompleted) {
            Toast.makeText(this, "你已完成入驻，无需重复填写", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The layout is inflated only after the guard above, so a user who has already finished
        // onboarding never sees the form.
        setContentView(R.layout.activity_register)

        etName = findViewById(R.id.etName)
        etIdCard = findViewById(R.id.etIdCard)
        etPhone = findViewById(R.id.etPhone)
        etPassword = findViewById(R.id.etPassword)
        cbAgree = findViewById(R.id.cbAgree)
        tvAgreementLink = findViewById(R.id.tvAgreementLink)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvDistrict = findViewById(R.id.tvDistrict)
        btnPickDistrict = findViewById(R.id.btnPickDistrict)

        btnSubmit.setOnClickListener { submit() }
        tvAgreementLink.setOnClickListener { showAgreement() }
        btnPickDistrict.setOnClickListener { showDistrictPicker() }
        // On first display all district fields are null, so this shows the placeholder label.
        renderDistrict()
    }

    /** 协议中心：内嵌 WebView 展示各协议 H5，另给外部浏览器。 */
    private fun showAgreement() {
        // The order here must match the tabs list below, because tab i loads items[i].url. Index 0
        // is the page shown when the dialog opens.
        val items = listOf(
            Agreement("用户服务协议", "https://app.example/h5/user-agreement.html"),
            Agreement("隐私政策", "https://app.example/h5/privacy-policy.html"),
            Agreement("服务条款与免责声明", "https://app.example/h5/terms.html"),
            Agreement("锁匠入驻协议", "https://app.example/h5/locksmith-agreement.html"),
        )
        val view = layoutInflater.inflate(R.layout.dialog_agreement, null)
        val webView = view.findViewById<WebView>(R.id.webAgreement)
        val progress = view.findViewById<View>(R.id.pbAgreement)
        val llError = view.findViewById<View>(R.id.llError)
        val btnOpenBrowser = view.findViewById<Button>(R.id.btnOpenBrowser)
        val tabs = listOf(
            view.findViewById<TextView>(R.id.tabUser),
            view.findViewById<TextView>(R.id.tabPrivacy),
            view.findViewById<TextView>(R.id.tabTerms),
            view.findViewById<TextView>(R.id.tabLocksmith),
        )

        // Holds the last URL passed to load, so the browser button opens the active tab's page
        // even when that page failed to load in the WebView.
        var currentUrl = items[0].url

        fun highlight(index: Int) {
            tabs.forEachIndexed { i, tv ->
                tv.setTextColor(if (i == index) 0xFF1E6FFF.toInt() else 0xFF909399.toInt())
            }
        }

        // Hides the error panel and shows the spinner before each request. The WebViewClient
        // callbacks hide the spinner again.
        fun load(index: Int) {
            currentUrl = items[index].url
            llError.visibility = View.GONE
            progress.visibility = View.VISIBLE
            webView.loadUrl(currentUrl)
            highlight(index)
        }

        // 安全设置：关闭 JS / 存储 / 文件访问，防文件读取与脚本执行
        webView.settings.apply {
            javaScriptEnabled = false
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        // Both error callbacks hide the spinner and show the error panel. onPageFinished only
        // hides the spinner, so the panel is cleared by the next load call, not by a later page
        // finishing.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
            }
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                progress.visibility = View.GONE
                llError.visibility = View.VISIBLE
            }
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                progress.visibility = View.GONE
                llError.visibility = View.VISIBLE
            }
        }

        tabs.forEachIndexed { i, tv -> tv.setOnClickListener { load(i) } }
        // runCatching swallows the failure when no app can handle the view intent, so the tap then
        // does nothing.
        btnOpenBrowser.setOnClickListener {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)))
            }
        }

        // 初始加载 tab 0
        load(0)

        // The positive button only ticks cbAgree; it does not submit. The checkbox is checked
        // again in submit.
        val dialog = AlertDialog.Builder(this)
            .setTitle("协议与政策")
            .setView(view)
            .setPositiveButton("我已阅读并同意") { _, _ ->
                cbAgree.isChecked = true
            }
            .setNegativeButton("关闭", null)
            .create()
        // 弹窗关闭时停掉加载 + 销毁 WebView，释放资源
        dialog.setOnDismissListener {
            // Each opening inflates a new dialog_agreement view with its own WebView, so
            // destroying this one on dismiss does not affect later openings.
            webView.stopLoading()
            webView.destroy()
        }
        dialog.show()
    }

    private data class Agreement(val title: String, val url: String)

    /** 客户端预校验密码（必填 6 位纯数字），返回错误提示或 null */
    private fun passwordError(pwd: String): String? = when {
        pwd.isEmpty() -> "请设置登录密码"
        !Regex("^\\d{6}$").matches(pwd) -> "密码须为 6 位纯数字"
        else -> null
    }

    private fun submit() {
        val name = etName.text.toString().trim()
        val idCard = etIdCard.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        // Unlike the other fields, the password is not trimmed, so leading or trailing spaces make
        // it fail the six-digit check.
        val pwd = etPassword.text.toString()

        // Checks run in field order and stop at the first failure, so each tap shows at most one
        // toast.
        if (name.isEmpty()) { Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show(); return }
        // Expects 18 characters: a non-zero digit, five digits, a year starting with 19 or 20,
        // month 01–12, day 01–31, three digits, and a final digit or X/x. Only the shape is
        // checked, so a value such as month 02 with day 31 passes.
        if (!Regex("^[1-9]\\d{5}(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$").matches(idCard)) {
            Toast.makeText(this, "身份证号格式不正确", Toast.LENGTH_SHORT).show(); return
        }
        // Accepts exactly 11 digits that start with 1, e.g. 13800000000.
        if (!Regex("^1\\d{10}$").matches(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return
        }
        // The return inside this inline let lambda exits submit itself, not just the lambda.
        passwordError(pwd)?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show(); return }
        if (!cbAgree.isChecked) {
            Toast.makeText(this, "请先阅读并同意入驻协议", Toast.LENGTH_SHORT).show(); return
        }
        if (!districtSelected()) {
            Toast.makeText(this, "请先选择服务片区", Toast.LENGTH_SHORT).show(); return
        }

        // Disabled while the request is in flight to stop repeat taps. The finally block
        // re-enables it on every outcome, including the paths that call finish.
        btnSubmit.isEnabled = false
        lifecycleScope.launch {
            try {
                val r = ApiClient.safe {
                    ApiClient.service.locksmithRegister(
                        mapOf("name" to name, "id_card" to idCard, "phone" to phone, "password" to pwd)
                    )
                }
                // A response counts as success only when r.ok is true and data is non-null. A true
                // ok with missing data takes the failure branch.
                val data = r.data
                if (r.ok && data != null) {
                    val info = data.userInfo
                    // A missing token is saved as an empty string, and a missing profileCompleted
                    // is saved as 1.
                    Session.saveLogin(
                        data.token ?: "",
                        info?.id, info?.name, info?.phone, info?.status, info?.acceptOrders,
                        info?.profileCompleted ?: 1,
                    )
                        // 选中的片区立即提交到后端
                        if (districtSelected()) {
                            // Called only after saveLogin. Null province, city or district are
                            // sent as empty strings, while the adcode is passed through unchanged.
                            DistrictRepo.confirmDistrict(
                                districtProvince.orEmpty(), districtCity.orEmpty(),
                                districtDistrict.orEmpty(), districtAdcode,
                            )
                        }
                    Toast.makeText(this@RegisterActivity, "入驻申请已提交", Toast.LENGTH_LONG).show()
                    // Any exception from push setup is swallowed, so the avatar prompt below is
                    // still shown.
                    runCatching { PushBootstrap.refreshAndInit(this@RegisterActivity) }
                    // The dialog cannot be cancelled, so the user must pick one of the two
                    // buttons, and both start MainActivity and close this screen.
                    AlertDialog.Builder(this@RegisterActivity)
                        .setTitle("上传本人头像")
                        .setMessage(
                            "短视频出片必须使用本人真人头像。\n" +
                            "要求：本人单人正脸清晰照；不能带手机号、地址、微信/QQ、二维码、水印网址。\n" +
                            "不合格的头像无法上传，也无法生成视频。\n\n" +
                            "现在就去上传吗？（也可稍后在「我的 → 证件上传/入驻审核」上传）"
                        )
                        .setPositiveButton("现在上传") { _, _ ->
                            startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                            // Started after MainActivity so the upload screen sits on top of it.
                            startActivity(Intent(this@RegisterActivity, AuditUploadActivity::class.java))
                            finish()
                        }
                        .setNegativeButton("稍后") { _, _ ->
                            startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    // Falls back to a generic text when the server sends no message.
                    val msg = r.message ?: "提交失败"
                    Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_LONG).show()
                    // 该手机号已注册 → 标记资料已完成，转去登录页
                    if (msg.contains("已注册")) {
                        Session.profileCompleted = true
                        startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                        finish()
                    }
                }
            } finally {
                btnSubmit.isEnabled = true
            }
        }
    }

    // ---- 服务片区选择（必选）----
    private fun districtSelected(): Boolean =
        !(districtProvince.isNullOrBlank() && districtCity.isNullOrBlank() && districtDistrict.isNullOrBlank())

    /**
     * Blank parts are dropped before joining. For example, province "A", a null city and district
     * " B " render as "A B".
     */
    private fun renderDistrict() {
        val parts = listOf(districtProvince, districtCity, districtDistrict)
            .mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
        tvDistrict.text = if (parts.isEmpty()) "未选择" else parts.joinToString(" ")
    }

    private fun showDistrictPicker() {
        // The callback overwrites all four fields together, then refreshes the label so the shown
        // text matches what submit will send.
        DistrictPicker(this, lifecycleScope, { p, c, d, a ->
            districtProvince = p; districtCity = c; districtDistrict = d; districtAdcode = a
            renderDistrict()
        }).show()
    }
}
