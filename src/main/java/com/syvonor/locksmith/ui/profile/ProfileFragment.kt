/*
 * Builds the account screen: onCreateView binds the views, fills them from Session and wires every
 * row and button, and onResume refreshes the live parts. On each resume it re-selects the
 * work-status radio, reloads the certificate banner and district, re-checks the mall and video
 * rows, reads the short-video push switch, then consumes the one-shot flags held in the companion
 * object. Network work runs in viewLifecycleOwner.lifecycleScope coroutines, so it stops with the
 * view; several callbacks also check isAdded before touching views. Changes the code makes to the
 * switch and radio are fenced by suppress flags, so they do not resend requests, and failed
 * requests restore the earlier value. Logout and deactivation share one teardown order: stop the
 * keep-alive service, clear MallConfig and SvConfig, log out of Session, open LoginActivity and
 * finish the host activity.
 */
package com.syvonor.locksmith.ui.profile

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.CertStatusRepo
import com.syvonor.locksmith.core.DistrictRepo
import com.syvonor.locksmith.core.LocationReporter
import com.syvonor.locksmith.core.MallConfig
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.SvConfig
import com.syvonor.locksmith.core.WorkStatusRepo
import com.syvonor.locksmith.model.CertStatusData
import com.syvonor.locksmith.model.DistrictData
import com.syvonor.locksmith.push.KeepAliveService
import com.syvonor.locksmith.push.PermissionRecovery
import com.syvonor.locksmith.push.PermissionStatus
import com.syvonor.locksmith.push.PushBootstrap
import com.syvonor.locksmith.ui.AboutActivity
import com.syvonor.locksmith.ui.AuditUploadActivity
import com.syvonor.locksmith.ui.ChangePasswordActivity
import com.syvonor.locksmith.ui.DistrictPicker
import com.syvonor.locksmith.ui.LoginActivity
import com.syvonor.locksmith.ui.PermissionGuideActivity
import com.syvonor.locksmith.ui.binding.MyBindingsActivity
import com.syvonor.locksmith.ui.incentive.IncentiveActivity
import com.syvonor.locksmith.ui.mall.MallActivity
import com.syvonor.locksmith.ui.shortvideo.Sv3HomeActivity
import com.syvonor.locksmith.ui.wallet.WalletHostActivity

import kotlinx.coroutines.launch

/** "我的" */
class ProfileFragment : Fragment() {

    /**
     * Every lateinit view is assigned once in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvCertSuspend: TextView
    private lateinit var tvCertCountdown: TextView
    private lateinit var tvDistrict: TextView
    private lateinit var tvName: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvStatus: TextView
    /**
     * Internal rather than private, so other code in the module can reach it; the fragment itself
     * is passed to ToggleOrdersTask.
     */
    internal lateinit var swAccept: SwitchCompat
    private lateinit var swTts: SwitchCompat
    private lateinit var swSvPush: SwitchCompat
    private lateinit var tvSvPushHint: TextView
    private lateinit var rowSvPush: View
    private lateinit var rgWorkStatus: RadioGroup
    private lateinit var rbOnline: RadioButton
    private lateinit var rbBusy: RadioButton
    private lateinit var rbOffline: RadioButton
    internal lateinit var etRadius: EditText
    private lateinit var btnSaveRadius: Button
    private lateinit var btnAudit: Button
    private lateinit var btnLogout: Button
    private lateinit var btnDeactivate: Button
    /**
     * True only while selectStatus checks a radio button. The group listener then ignores the
     * change, so only user taps reach onWorkStatusChanged.
     */
    private var suppressStatusCallback = false
    /**
     * Set around each programmatic swSvPush.isChecked assignment, so restoring or syncing the
     * switch does not call saveSvPush again.
     */
    private var suppressSvPushCallback = false
    /**
     * True while a setSvPush request is in flight. During that time saveSvPush ignores new toggles
     * and loadSvPush does nothing, so a reload cannot overwrite the switch mid-save.
     */
    private var svPushBusy = false
    /**
     * Nullable instead of lateinit, so focusRadiusSection can simply return when the view is
     * missing.
     */
    private var scrollProfile: ScrollView? = null
    private var rowRadius: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val v = inflater.inflate(R.layout.fragment_profile, container, false)
        tvCertSuspend = v.findViewById(R.id.tvCertSuspend)
        tvCertCountdown = v.findViewById(R.id.tvCertCountdown)
        tvDistrict = v.findViewById(R.id.tvDistrict)
        tvName = v.findViewById(R.id.tvName)
        tvPhone = v.findViewById(R.id.tvPhone)
        tvStatus = v.findViewById(R.id.tvStatus)
        swAccept = v.findViewById(R.id.swAccept)
        swTts = v.findViewById(R.id.swTts)
        swSvPush = v.findViewById(R.id.swSvPush)
        tvSvPushHint = v.findViewById(R.id.tvSvPushHint)
        rowSvPush = v.findViewById(R.id.rowSvPush)
        rgWorkStatus = v.findViewById(R.id.rgWorkStatus)
        rbOnline = v.findViewById(R.id.rbOnline)
        rbBusy = v.findViewById(R.id.rbBusy)
        rbOffline = v.findViewById(R.id.rbOffline)
        etRadius = v.findViewById(R.id.etRadius)
        btnSaveRadius = v.findViewById(R.id.btnSaveRadius)
        btnAudit = v.findViewById(R.id.btnAudit)
        btnLogout = v.findViewById(R.id.btnLogout)
        btnDeactivate = v.findViewById(R.id.btnDeactivate)
        scrollProfile = v.findViewById(R.id.scrollProfile)
        rowRadius = v.findViewById(R.id.rowRadius)

        // Falls back to a generic title when Session.name is empty.
        tvName.text = Session.name.ifEmpty { "锁匠师傅" }
        tvPhone.text = Session.phone
        // statusText turns the account status code into a label; an empty code shows the "not
        // certified" text.
        tvStatus.text = statusText(Session.status)

        // 接单开关 + 工作状态
        swAccept.isChecked = Session.acceptOrders
        // Called before the group listener exists, and selectStatus suppresses callbacks anyway,
        // so the initial selection sends no request.
        selectStatus(Session.workStatus)
        rgWorkStatus.setOnCheckedChangeListener { _, id ->
            if (!suppressStatusCallback) onWorkStatusChanged(id)
        }
        // Shows the saved radius as a plain integer string, for example 5 becomes "5".
        etRadius.setText(Session.radiusKm.toString())
        btnSaveRadius.setOnClickListener { saveRadius() }

        // 语音播报：本地开关
        swTts.isChecked = Session.ttsEnabled
        // The TTS switch is local only: it writes Session.ttsEnabled and sends no request.
        swTts.setOnCheckedChangeListener { _, on ->
            Session.ttsEnabled = on
            Toast.makeText(
                requireContext(),
                if (on) "已开启语音播报" else "已关闭语音播报",
                Toast.LENGTH_SHORT
            ).show()
        }

        // The listener is attached after the switch gets its initial value, so that first
        // assignment does not call toggleOrders. A change back to the saved value (the revert after
        // a failure) sends nothing.
        swAccept.setOnCheckedChangeListener { _, on -> if (on != Session.acceptOrders) toggleOrders(on) }

        // 短视频推送：开关不可用时点整行重新读取
        rowSvPush.setOnClickListener {
            // A tap on the row reloads only while the switch is disabled, which is after a failed
            // read or during a load or save. loadSvPush also returns early while a save is busy.
            if (!swSvPush.isEnabled) loadSvPush()
        }
        // User toggles reach saveSvPush. Programmatic ones are dropped by the suppress flag
        // checked on the next line.
        swSvPush.setOnCheckedChangeListener { _, on ->
            if (suppressSvPushCallback) return@setOnCheckedChangeListener
            saveSvPush(on)
        }

        btnAudit.setOnClickListener {
            startActivity(Intent(requireContext(), AuditUploadActivity::class.java))
        }

        // 我的绑定
        v.findViewById<View>(R.id.rowMyBindings).setOnClickListener {
            startActivity(Intent(requireContext(), MyBindingsActivity::class.java))
        }

        // 我的服务片区：支持重新定位 / 手动切换片区
        v.findViewById<View>(R.id.rowDistrict).setOnClickListener { showDistrictActions() }

        // 注册激励
        v.findViewById<View>(R.id.rowIncentive).setOnClickListener {
            startActivity(Intent(requireContext(), IncentiveActivity::class.java))
        }

        // 积分商城
        v.findViewById<View>(R.id.rowMall).setOnClickListener {
            startActivity(Intent(requireContext(), MallActivity::class.java))
        }

        // 短视频（按后端开关显示本行）
        v.findViewById<View>(R.id.rowVideo).setOnClickListener {
            startActivity(Intent(requireContext(), Sv3HomeActivity::class.java))
        }

        // 我的接单链接（H5）
        v.findViewById<View>(R.id.rowMyLink).setOnClickListener { showMyLink() }

        // 钱包
        v.findViewById<View>(R.id.rowWallet).setOnClickListener {
            startActivity(Intent(requireContext(), WalletHostActivity::class.java))
        }

        // 修改登录密码
        v.findViewById<View>(R.id.rowChangePwd).setOnClickListener {
            startActivity(Intent(requireContext(), ChangePasswordActivity::class.java))
        }

        // 权限与省电引导
        v.findViewById<View>(R.id.rowPermissionGuide).setOnClickListener {
            startActivity(Intent(requireContext(), PermissionGuideActivity::class.java))
        }

        // 关于
        v.findViewById<View>(R.id.rowAbout).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }

        // 证件状态：停用原因 / 倒计时 → 点击跳转补传
        val goAudit = View.OnClickListener {
            startActivity(Intent(requireContext(), AuditUploadActivity::class.java))
        }
        tvCertSuspend.setOnClickListener(goAudit)
        tvCertCountdown.setOnClickListener(goAudit)

        btnLogout.setOnClickListener {
            try {
                // Wrapped so that a failure stopping the service cannot block the rest of the
                // logout.
                KeepAliveService.stop(requireContext())
            } catch (_: Throwable) {
            }
            // 清理积分商城与短视频配置缓存
            MallConfig.clear()
            SvConfig.clear()
            // Runs after both config caches are cleared, so the next login fetches fresh mall and
            // video settings.
            Session.logout()
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            // Finishing the host activity keeps Back from returning to a logged-out profile.
            activity?.finish()
        }

        btnDeactivate.setOnClickListener { confirmDeactivate() }

        // 先用本地缓存显示片区
        renderDistrict(DistrictRepo.cached)
        // The district row shows the cached value right away; onResume's loadDistrict may replace
        // it.
        return v
    }

    override fun onResume() {
        super.onResume()
        // 进来时按 Session 同步工作状态
        selectStatus(Session.workStatus)
        loadCertStatus()
        loadDistrict()
        refreshMallEntry()
        refreshVideoEntry()
        // Each resume re-reads the push setting from the server; the switch stays disabled until
        // the reply arrives.
        loadSvPush()
        // 处理跳转带来的意图：唤起片区选择 / 定位到半径设置
        handlePendingFocus()
    }

    /**
     * 消费一次性的聚焦意图：
     *  - requestOpenDistrictPicker：直接唤起片区选择
     *  - requestFocusRadius：滚到"接单半径"行并高亮
     * 进「我的」时按需调用，消费后清零。
     */
    private fun handlePendingFocus() {
        // The outer try swallows every error, so a failed navigation never breaks onResume.
        try {
            // 直达片区选择
            if (requestOpenDistrictPicker) {
                // The flag is cleared before posting. A second resume therefore cannot open the
                // picker twice, and if view is null the request is dropped.
                requestOpenDistrictPicker = false
                // Posting defers the picker until the view has finished its current layout pass.
                view?.post { try { pickDistrict() } catch (_: Throwable) {} }
            }
            // 滚到"接单半径"行并高亮提示
            if (requestFocusRadius) {
                requestFocusRadius = false
                // The same pattern as the picker: clear the flag first, then post the scroll.
                view?.post { try { focusRadiusSection() } catch (_: Throwable) {} }
            }
        } catch (_: Throwable) {}
    }

    /** 把"接单半径"区块滚入视口并短暂高亮（仅 UI 导航，不改数据）。 */
    private fun focusRadiusSection() {
        try {
            // Both views are nullable fields, so a missing scroll view or row quietly ends the
            // method.
            val sv = scrollProfile ?: return
            val row = rowRadius ?: return
            sv.post {
                // Posted so layout has run and row.top is valid. row.top is measured from the
                // row's parent, so the target matches the ScrollView only when that parent is its
                // content.
                try { sv.smoothScrollTo(0, row.top) } catch (_: Throwable) {}
            }
            // 柔和高亮一闪，提示师傅去这里设定半径
            row.setBackgroundColor(Color.parseColor("#FFF3CD"))
            // After 1500 ms the row is set to plain white, not to whatever background it had
            // before.
            row.postDelayed({
                try { row.setBackgroundColor(Color.WHITE) } catch (_: Throwable) {}
            }, 1500)
        } catch (_: Throwable) {}
    }

    // ===== 证件横幅：停用原因 / 倒计时 =====
    private fun loadCertStatus() {
        // The fetch suspends off the click path. The isAdded check stops the banner from being
        // rendered after the fragment has left.
        viewLifecycleOwner.lifecycleScope.launch {
            val st = CertStatusRepo.fetch()
            if (!isAdded) return@launch
            renderCert(st)
            // 按需弹出提醒
            CertStatusRepo.maybeShowPopup(activity, st)
        }
    }

    private fun renderCert(st: CertStatusData?) {
        // 1) 停用原因：有则显示
        val sus = CertStatusRepo.suspendText(st)
        if (sus != null) {
            tvCertSuspend.text = sus
            tvCertSuspend.visibility = View.VISIBLE
        } else tvCertSuspend.visibility = View.GONE

        // 2) 倒计时：绿(已完成) · 红(已超期) · 其余强调色；无则隐藏
        val t = CertStatusRepo.countdownText(st)
        if (t == null) {
            tvCertCountdown.visibility = View.GONE
        } else {
            tvCertCountdown.text = t
            tvCertCountdown.visibility = View.VISIBLE
            // Checks run in order, so a status that is both complete and overdue shows green.
            val color = when {
                CertStatusRepo.isComplete(st) -> R.color.green
                CertStatusRepo.isOverdue(st) -> R.color.red
                else -> R.color.accent
            }
            tvCertCountdown.setTextColor(ContextCompat.getColor(requireContext(), color))
        }
    }

    // ===== 服务片区：本地秒显 + 校验刷新；可重新定位 / 手动更改 =====
    internal fun renderDistrict(d: DistrictData?) {
        // The label is null when d is null or has no district; a null or blank label shows the
        // "tap to locate" prompt.
        val label = d?.takeIf { it.hasDistrict }?.displayName()
        tvDistrict.text = if (label.isNullOrBlank()) "未定位，点击获取" else label
    }

    private fun loadDistrict() {
        // 先显示缓存；本地无片区时才向服务端拉取
        renderDistrict(DistrictRepo.cached)
        // Logged-out users see only the cache; no fetch is made.
        if (!Session.isLoggedIn) return
        val local = DistrictRepo.cached
        // Fetches only when the cache is missing or has no district, so an existing cached
        // district is not rechecked here.
        if (local == null || !local.hasDistrict) {
            viewLifecycleOwner.lifecycleScope.launch {
                // A reply without a district leaves the cached text in place.
                DistrictRepo.fetchMyDistrict()?.takeIf { it.hasDistrict }
                    ?.let { renderDistrict(it) }
            }
        }
    }

    /** 我的接单链接（H5）：复制 / 浏览器打开。 */
    private fun showMyLink() {
        viewLifecycleOwner.lifecycleScope.launch {
            // ApiClient.safe wraps the call into a result with ok, data and message, so failures
            // arrive as values, not thrown exceptions.
            val safe = ApiClient.safe { ApiClient.service.sv3MyLink() }
            val data = safe.data
            // A missing order_url becomes "", and the next check treats that the same as a failed
            // call.
            val url = data?.get("order_url")?.asString ?: ""
            // The server's message is preferred; the fixed text is used only when it is null.
            if (!safe.ok || url.isEmpty()) {
                Toast.makeText(
                    requireContext(),
                    safe.message ?: "获取接单链接失败，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }
            AlertDialog.Builder(requireContext())
                .setTitle("我的接单链接（H5）")
                .setMessage(url + "\n\n把这个链接发到抖音/快手主页、微信或朋友圈，客户点开下单会自动记到您名下。")
                .setPositiveButton("复制链接") { _, _ ->
                    val cb = requireContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The plain-text clip carries the URL exactly as the server returned it.
                    cb.setPrimaryClip(ClipData.newPlainText("接单链接", url))
                    Toast.makeText(requireContext(), "接单链接已复制", Toast.LENGTH_SHORT).show()
                }
                .setNeutralButton("打开看看") { _, _ ->
                    try {
                        // If no app handles ACTION_VIEW for the URL, startActivity throws; the
                        // catch shows a "no browser" toast instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                        Toast.makeText(requireContext(), "没有可用浏览器", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    private fun showDistrictActions() {
        AlertDialog.Builder(requireContext())
            .setTitle("我的服务片区")
            .setItems(arrayOf("重新定位", "手动切换片区")) { _, which ->
                when (which) {
                    0 -> relocateDistrict()
                    1 -> pickDistrict()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 重新定位：无定位权限时先申请。 */
    private fun relocateDistrict() {
        val app = requireContext()
        // With the fine permission it relocates at once; otherwise the result arrives later in
        // onRequestPermissionsResult.
        if (LocationReporter.hasFinePermission(app)) {
            doRelocate()
        } else {
            // Uses the fragment's requestPermissions, so the callback returns to this fragment
            // with REQ_LOCATION. Both fine and coarse location are requested.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                REQ_LOCATION
            )
        }
    }

    private fun doRelocate() {
        // The activity is captured before launching; a detached fragment does nothing.
        val act = activity ?: return
        viewLifecycleOwner.lifecycleScope.launch { relocateDistrict(act) }
    }

    /** 一键定位：走 DistrictRepo 重新定位并刷新片区 */
    private suspend fun relocateDistrict(act: FragmentActivity) {
        // A null result or one without a district shows nothing, and the row keeps its old text.
        val d = DistrictRepo.relocateAndFetch(act)
        if (d != null && d.hasDistrict) {
            renderDistrict(d)
            Toast.makeText(requireContext(), "片区已更新", Toast.LENGTH_SHORT).show()
        }
    }

    /** 手动切换：逐级选择片区，选定后提交保存。 */
    private fun pickDistrict() {
        // The picker shares this view's scope. A null sub code is sent as "".
        DistrictPicker(requireContext(), viewLifecycleOwner.lifecycleScope, onPicked = { province, city, district, sub ->
            viewLifecycleOwner.lifecycleScope.launch {
                confirmPickedDistrict(province, city, district, sub.orEmpty())
            }
        }).show()
    }

    /** 确认级联所选片区（走 DistrictRepo） */
    private suspend fun confirmPickedDistrict(prov: String, city: String, dist: String, code: String) {
        // Only a confirmed district with hasDistrict updates the row and shows a toast; any other
        // result changes nothing on screen.
        val d = DistrictRepo.confirmDistrict(prov, city, dist, code)
        if (d != null && d.hasDistrict) {
            renderDistrict(d)
            Toast.makeText(requireContext(), "片区已切换", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any single grant is enough. For example, fine denied but coarse granted still calls
        // doRelocate.
        if (requestCode == REQ_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            doRelocate()
        }
    }

    // ===== 积分商城入口：按 MallConfig.visible 显示 =====
    private fun refreshMallEntry() {
        // Applies the cached visibility first, then fetches and applies it again, so the row can
        // change after the reply.
        applyMallRowVisibility()
        viewLifecycleOwner.lifecycleScope.launch {
            MallConfig.fetch()
            if (!isAdded) return@launch
            applyMallRowVisibility()
        }
    }

    private fun applyMallRowVisibility() {
        try {
            // Looks the row up through view each time; a null view or any error leaves the
            // visibility as it is.
            val row = view?.findViewById<View>(R.id.rowMall) ?: return
            row.visibility = if (MallConfig.visible) View.VISIBLE else View.GONE
        } catch (_: Throwable) {}
    }

    // ===== 短视频入口：按 SvConfig.rowVisible() 显示 =====
    private fun refreshVideoEntry() {
        applyVideoRowVisibility()
        viewLifecycleOwner.lifecycleScope.launch {
            SvConfig.fetch()
            if (!isAdded) return@launch
            applyVideoRowVisibility()
        }
    }

    private fun applyVideoRowVisibility() {
        try {
            val row = view?.findViewById<View>(R.id.rowVideo) ?: return
            // The same pattern as the mall row, driven by SvConfig.rowVisible().
            row.visibility = if (SvConfig.rowVisible()) View.VISIBLE else View.GONE
        } catch (_: Throwable) {}
    }

    // ===== 工作状态：单选初始化/保存 =====
    internal fun selectStatus(status: String) {
        // Suppresses the group listener while checking a button, so restoring a status cannot call
        // onWorkStatusChanged.
        suppressStatusCallback = true
        when (status) {
            "busy" -> rbBusy.isChecked = true
            "offline" -> rbOffline.isChecked = true
            else -> rbOnline.isChecked = true // 未知/online 一律回退"在线"
        }
        suppressStatusCallback = false
    }

    private fun onWorkStatusChanged(checkedId: Int) {
        // Maps the checked button to the status string the repo expects; any other id returns
        // without changes.
        val newStatus = when (checkedId) {
            R.id.rbOnline -> "online"
            R.id.rbBusy -> "busy"
            R.id.rbOffline -> "offline"
            else -> return
        }
        // Picking the status already held in Session sends nothing.
        if (newStatus == Session.workStatus) return
        // The old value is captured before the request, so a failure can restore the radio to it.
        val old = Session.workStatus
        viewLifecycleOwner.lifecycleScope.launch { switchWorkStatus(newStatus, old) }
    }

    /**
     * 工作状态切换：经 WorkStatusRepo 同步成功后再提示生效，
     * 失败时回退高亮。
     */
    private suspend fun switchWorkStatus(target: String, prev: String) {
        // Only a true result leads to the success toast and the online follow-ups; false goes to
        // the revert branch.
        val ok = WorkStatusRepo.setStatus(target)
        if (ok) {
            Toast.makeText(requireContext(), "已切换为${statusLabel(target)}", Toast.LENGTH_SHORT).show()
            // 按当前状态同步 KeepAliveService
            runCatching { KeepAliveService.syncWithState(requireContext()) }
            if (target == "online") {
                // 上线后异步重同步一次
                WorkStatusRepo.resyncAsync(requireContext(), true)
                runCatching { PushBootstrap.refreshAndInit(requireContext()) }

                // 检查缺失权限并提示
                PermissionRecovery.checkAndPrompt(activity)

                // 「全屏通知」与「悬浮窗」均未开启时，锁屏/息屏来单无法自动弹出抢单页，
                // 弹窗引导开启；用 fsiGateTipShown 仅弹一次。
                runCatching {
                    val ctx = requireContext()
                    val fsiOk = PermissionStatus.canUseFullScreenIntent(ctx)
                    val overlayOk = android.provider.Settings.canDrawOverlays(ctx)
                    // The dialog needs both the full-screen-intent check and the overlay check to
                    // fail, and the flag to be unset. The flag is set before showing, so a
                    // dismissed dialog still counts.
                    if (!fsiOk && !overlayOk && !Session.fsiGateTipShown) {
                        Session.fsiGateTipShown = true
                        AlertDialog.Builder(ctx)
                            .setTitle("锁屏抢单弹窗未就绪")
                            .setMessage(
                                "当前「全屏通知」与「悬浮窗」都未开启：锁屏/息屏来单时只能响铃与通知提醒，" +
                                "不会自动弹出全屏抢单页，容易漏单。\n\n" +
                                "建议前往「权限状态检查 → 锁屏抢单自检」，开启「全屏通知」或「悬浮窗」其中一项。"
                            )
                            .setPositiveButton("去开启") { _, _ ->
                                runCatching { startActivity(Intent(requireContext(), PermissionGuideActivity::class.java)) }
                            }
                            .setNegativeButton("稍后", null)
                            .show()
                    }
                }

                // 防划掉提示仅首次弹一次
                if (!Session.keepaliveTipShown) {
                    Session.keepaliveTipShown = true
                    Toast.makeText(requireContext(),
                        "⚠️ 请勿在最近任务上滑划掉「示例应用」，建议点「🔒 加锁」常驻后台，抢单铃声才不会被系统掐断",
                        Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // 失败回退：用 prev 同步高亮
            selectStatus(prev)
            Toast.makeText(requireContext(), "切换失败，请检查网络", Toast.LENGTH_SHORT).show()
        }
    }

    // ===== 接单半径助手 =====
    private fun saveRadius() {
        // Trimmed, then parsed. For example, " 12 " gives 12, "abc" gives null, and 0 or 51 fails
        // the 1..50 check, so only 1 to 50 is saved.
        val km = etRadius.text.toString().trim().toIntOrNull()
        if (km == null || km !in 1..50) {
            Toast.makeText(requireContext(), "请输入 1~50 之间的半径", Toast.LENGTH_SHORT).show()
            return
        }
        // Validation happens on the main thread; only a valid value starts the save.
        viewLifecycleOwner.lifecycleScope.launch { saveRadius(km) }
    }

    /** 保存接单半径（走 WorkStatusRepo） */
    private suspend fun saveRadius(km: Int) {
        val ok = WorkStatusRepo.setRadius(km)
        if (ok) {
            // The field and toast are refilled from Session.radiusKm, not from km, so they show
            // what the session holds after setRadius.
            etRadius.setText(Session.radiusKm.toString())
            Toast.makeText(requireContext(), "接单半径已设为 ${Session.radiusKm} 公里", Toast.LENGTH_SHORT).show()
        } else {
            // On failure the field keeps the text the user typed.
            Toast.makeText(requireContext(), "保存失败，请检查网络", Toast.LENGTH_SHORT).show()
        }
    }

    private fun toggleOrders(accept: Boolean) {
        // Builds a ToggleOrdersTask with the requested state and this fragment, then runs it
        // through its invoke operator inside the view scope.
        viewLifecycleOwner.lifecycleScope.launch { ToggleOrdersTask(accept, this@ProfileFragment)() }
    }

    // ===== 短视频推送 =====
    private fun loadSvPush() {
        // Skips the read when detached or while a save is running, so the switch is not
        // overwritten mid-save.
        if (!isAdded || svPushBusy) return
        // Disabled during the read, so the row tap listener can retry it.
        swSvPush.isEnabled = false
        tvSvPushHint.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any thrown error into null, which takes the same failure branch as
            // ok == false.
            val res = runCatching { ApiClient.service.getSvPush() }.getOrNull()
            if (!isAdded) return@launch
            val st = res?.data
            if (res?.ok == true && st != null) {
                // Syncing the switch to the server value is suppressed, so it does not trigger
                // saveSvPush.
                suppressSvPushCallback = true
                swSvPush.isChecked = st.isOn
                suppressSvPushCallback = false
                swSvPush.isEnabled = true
                tvSvPushHint.visibility = View.GONE
            } else {
                // 读取失败：灰掉开关并显示提示
                swSvPush.isEnabled = false
                tvSvPushHint.visibility = View.VISIBLE
            }
        }
    }

    private fun saveSvPush(want: Boolean) {
        // A toggle made during a save is ignored. The switch is disabled then, so this guards
        // programmatic paths.
        if (svPushBusy) return
        svPushBusy = true
        swSvPush.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val res = runCatching {
                ApiClient.service.setSvPush(mapOf("enabled" to want))
            }.getOrNull()
            // Cleared before the isAdded check, so the busy flag is reset even when the view is
            // gone.
            svPushBusy = false
            if (!isAdded) return@launch
            if (res?.ok == true) {
                // 以服务端回传值为准，无回传时用请求值
                val actual = res.data?.isOn ?: want
                suppressSvPushCallback = true
                swSvPush.isChecked = actual
                suppressSvPushCallback = false
                swSvPush.isEnabled = true
                tvSvPushHint.visibility = View.GONE
            } else {
                // 失败：回滚开关
                suppressSvPushCallback = true
                // Rolls back to the opposite of the request. For example, a failed attempt to turn
                // on leaves the switch off.
                swSvPush.isChecked = !want
                suppressSvPushCallback = false
                swSvPush.isEnabled = true
                Toast.makeText(requireContext(), "设置失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ===== 注销账号：二次确认 + 密码核验 =====
    private fun confirmDeactivate() {
        AlertDialog.Builder(requireContext())
            .setTitle("注销账号")
            .setMessage("注销账号为永久操作，注销后账号将无法登录，个人入驻资料不再保留，确认继续注销吗？")
            .setPositiveButton("继续注销") { _, _ -> showPasswordDialog() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showPasswordDialog() {
        // Numeric password keyboard with a 6-character length filter, so longer input cannot be
        // typed.
        val pwd = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(android.text.InputFilter.LengthFilter(6))
            hint = "请输入 6 位数字登录密码"
        }
        // The positive button is given a null listener and overridden in onShowListener, so
        // invalid input does not close the dialog as the default handler would.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("请输入登录密码核验身份")
            .setView(pwd, 48, 16, 48, 0)
            .setPositiveButton("确认注销", null)
            .setNegativeButton("取消", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val p = pwd.text.toString().trim()
                // Exactly six digits are required after trimming; "12345" shows the toast and
                // keeps the dialog open.
                if (!p.matches(Regex("^\\d{6}$"))) {
                    Toast.makeText(requireContext(), "请输入 6 位数字登录密码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                // The dialog closes before the request, so the result is reported only through
                // toasts.
                doDeactivate(p)
            }
        }
        dialog.show()
    }

    private fun doDeactivate(password: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The password travels in a map under "password"; ApiClient.safe reports failure
            // through ok and message.
            val safe = ApiClient.safe { ApiClient.service.locksmithDeactivate(mapOf("password" to password)) }
            if (safe.ok) {
                // Teardown follows only when ok is true; otherwise the user stays logged in and
                // sees the error message.
                Toast.makeText(requireContext(), "账号已注销", Toast.LENGTH_SHORT).show()
                // As on logout: the keep-alive stops and both config caches are cleared.
                try {
                    KeepAliveService.stop(requireContext())
                } catch (_: Throwable) {
                }
                MallConfig.clear() // 清商城配置缓存
                SvConfig.clear()
                Session.logout()
                startActivity(Intent(requireContext(), LoginActivity::class.java))
                activity?.finish()
            } else {
                // The server message is shown when present, else a fixed retry text.
                Toast.makeText(requireContext(), safe.message ?: "注销失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Unknown status codes are returned unchanged, so the toast shows the raw code.
     */
    internal fun statusLabel(status: String): String = when (status) {
        "online" -> "在线"
        "busy" -> "忙碌"
        "offline" -> "离线"
        else -> status
    }

    /**
     * Empty codes show "not certified"; any other unknown code is shown as-is.
     */
    private fun statusText(s: String): String = when (s) {
        "active" -> "已开通接单"
        "pending" -> "待平台审核（可正常接单）"
        "banned" -> "已封禁"
        "frozen" -> "已冻结"
        else -> s.ifEmpty { "未认证" }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the location request.
         */
        private const val REQ_LOCATION = 203

        /**
         * 一次性跳转意图：为 true 时，进「我的」后直接唤起片区选择；消费后立即清零。
         */
        @Volatile var requestOpenDistrictPicker: Boolean = false

        /**
         * 一次性跳转意图：为 true 时，进「我的」后自动滚到「接单半径」区块并闪烁高亮；
         * 仅自动导航，不会改半径。消费后立即清零。
         */
        @Volatile var requestFocusRadius: Boolean = false
    }
}
