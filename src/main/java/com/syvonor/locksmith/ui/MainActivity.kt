/*
 * Hosts the bottom-navigation shell and wires app-wide background work to this activity's
 * lifecycle. onCreate registers WebSocket callbacks, starts a status resync, sends a location
 * report, starts a repeating location timer and selects the initial tab. onResume re-runs the
 * connection, push, keep-alive and mall-visibility steps each time the activity returns to the
 * foreground. Tab taps replace the fragment in the container, except the mall item, which opens a
 * separate activity. onDestroy stops the location timer and shuts down TTS.
 */
package com.syvonor.locksmith.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.LocationReporter
import com.syvonor.locksmith.core.MallConfig
import com.syvonor.locksmith.core.OrderEvents
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.TtsAnnouncer
import com.syvonor.locksmith.core.WorkStatusRepo
import com.syvonor.locksmith.core.WsClient
import com.syvonor.locksmith.push.KeepAliveService
import com.syvonor.locksmith.push.PushBootstrap
import com.syvonor.locksmith.push.VendorPush
import com.syvonor.locksmith.ui.mall.MallActivity
import com.syvonor.locksmith.ui.message.MessageFragment
import com.syvonor.locksmith.ui.order.MyOrdersFragment
import com.syvonor.locksmith.ui.order.PendingOrdersFragment
import com.syvonor.locksmith.ui.profile.ProfileFragment
import kotlinx.coroutines.launch

/**
 * 主界面——底部导航：大厅 / 订单 / 商城 / 消息 / 我的
 * （点击商城打开独立的 [MallActivity]，不切换 Tab）。
 *
 * 初始进入默认显示「大厅」。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so each tick runs on the UI thread; the tick reposts itself, and
     * only onDestroy removes it.
     */
    private val locationHandler = Handler(Looper.getMainLooper())
    private val locationTick = object : Runnable {
        override fun run() {
            // 只在上线时上报
            runCatching {
                // The online check runs on every tick instead of starting and stopping the timer.
                // Going offline only skips reports, and going online again resumes them without
                // rescheduling anything.
                if (Session.workStatus == "online") {
                    LocationReporter.requestAndReport(this@MainActivity)
                }
            }
            // Rescheduling sits outside runCatching, so a failed report never stops the loop.
            locationHandler.postDelayed(this, LOCATION_INTERVAL_MS) // 5 分钟
        }
    }

    companion object {
        /** Intent extra：为 true 时切到「大厅」Tab */
        const val EXTRA_GOTO_HALL = "goto_hall"
        /** 定时上报间隔 5 分钟 */
        private const val LOCATION_INTERVAL_MS = 5 * 60_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 请求通知权限（Android 13+）
        requestNotificationPermission()

        // 初始化 TTS
        TtsAnnouncer.ensureInit(this)

        // 厂商推送：重试上报 token
        VendorPush.retryReport(this)

        // 订阅 WS 推送：订单变更 → 通知所有订阅方按需刷新 UI
        WsClient.setOnOrderUpdate {
            // Order changes are not applied here. Each subscriber of OrderEvents decides how to
            // refresh itself.
            OrderEvents.notifyChanged()
        }

        // WS 重连成功时重新对账工作状态
        WsClient.setOnReconnected {
            WorkStatusRepo.resyncAsync(Session.appContext, true)
        }
        // 服务端要求全量对账
        WsClient.setOnResync {
            WorkStatusRepo.resyncAsync(Session.appContext, true)
        }

        // 启动时确保 WS 长连接已建立 + 主动对账一次工作状态
        WsClient.ensureConnected()
        // Runs alongside ensureConnected above, so a resync can happen both here and later from
        // the onReconnected callback.
        WorkStatusRepo.resyncAsync(this, true)

        // 主动定位上报一次
        LocationReporter.requestAndReport(this)

        // 定时上报：上线时每 5 分钟补一次经纬度
        locationHandler.postDelayed(locationTick, LOCATION_INTERVAL_MS)

        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // The returned Boolean controls the highlight: true marks the tapped item as selected,
        // false keeps the previous item highlighted.
        nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_hall    -> { switchFragment(PendingOrdersFragment()); true }
                R.id.nav_orders  -> { switchFragment(MyOrdersFragment()); true }
                R.id.nav_mall    -> {
                    // 商城为独立页面
                    runCatching { startActivity(Intent(this, MallActivity::class.java)) }
                        .onFailure { Toast.makeText(this, "商城打开失败，请稍后重试", Toast.LENGTH_SHORT).show() }
                    false // 不切换底部 Tab 高亮（商城是独立页，返回后回到当前 Tab）
                }
                R.id.nav_message -> { switchFragment(MessageFragment()); true }
                R.id.nav_profile -> { switchFragment(ProfileFragment()); true }
                else -> false
            }
        }

        // 恢复或初始化
        if (savedInstanceState == null) {
            // Assigning selectedItemId fires the listener above, which commits the hall fragment.
            // On recreation this is skipped because the FragmentManager restores the existing
            // fragment.
            nav.selectedItemId = R.id.nav_hall
        } else {
            // 重建时仅在 Intent 要求时切到大厅
            intent?.let {
                // Reads the extra from the intent the activity was recreated with. onNewIntent's
                // setIntent keeps that intent up to date.
                if (it.getBooleanExtra(EXTRA_GOTO_HALL, false)) {
                    nav.selectedItemId = R.id.nav_hall
                }
            }
        }

        // 商城 Tab 显隐由 MallConfig 决定
        refreshMallTab()
    }

    override fun onResume() {
        super.onResume()
        // 回前台时刷新商城 Tab 显隐
        refreshMallTab()
        // 回前台时上报坐标
        LocationReporter.requestAndReport(this)
        // 按当前状态同步保活服务；出错忽略
        runCatching { KeepAliveService.syncWithState(this) }
        // 每次回前台确保长连接在线 + 刷新推送初始化
        runCatching { WsClient.ensureConnected() }
        // Each foreground step is wrapped separately, so a failure in one does not prevent the
        // later ones.
        runCatching { PushBootstrap.refreshAndInit(this) }
        // Android 14+ 检查全屏通知权限，未授予时提示一次
        runCatching { maybePromptFullScreenIntentOnce() }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only location results are forwarded. The notification request uses code 100 and its
        // result is not handled here.
        if (requestCode == LocationReporter.REQ_CODE) {
            LocationReporter.onPermissionResult(this, grantResults)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would still return the launch intent, and a later
        // recreation would read a stale EXTRA_GOTO_HALL value.
        setIntent(intent)
        if (intent?.getBooleanExtra(EXTRA_GOTO_HALL, false) == true) {
            findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_hall
        }
    }

    /** 切换首页 Fragment */
    private fun switchFragment(fragment: Fragment) {
        // Each tab selection passes a new fragment instance, so switching tabs does not keep the
        // previous tab's fragment state.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    /**
     * 刷新商城 Tab 的显隐状态：
     *   1. 先用当前值立即应用一次
     *   2. 异步拉一次远端配置，再重新应用
     */
    private fun refreshMallTab() {
        runCatching {
            applyMallTabVisibility()
            // The coroutine is tied to the activity lifecycle and is cancelled on destroy.
            // Visibility is applied once from the current value and again after fetch completes.
            lifecycleScope.launch {
                MallConfig.fetch()
                applyMallTabVisibility()
            }
        }
    }

    private fun applyMallTabVisibility() {
        runCatching {
            val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
            val mallItem = nav.menu.findItem(R.id.nav_mall) ?: return
            val want = MallConfig.visible
            // Visibility is written only when it actually changes, which avoids redundant menu
            // updates on each onResume.
            if (mallItem.isVisible != want) mallItem.isVisible = want
        }
    }

    /**
     * 切到指定 Tab（供 Fragment 跨页跳转）。底部导航定义在本 Activity，故由 Activity 暴露。
     */
    fun selectTab(itemId: Int) {
        // Goes through the same listener as a tap. Passing R.id.nav_mall therefore opens
        // MallActivity and leaves the current tab selected.
        runCatching { findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = itemId }
    }

    /**
     * Android 13+ 请求 POST_NOTIFICATIONS 权限。
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    100
                )
            }
        }
    }

    /**
     * Android 14+ 一次性提示引导用户开启「全屏通知」权限。
     * 用 SharedPreferences 标记，只提示一次。
     */
    private fun maybePromptFullScreenIntentOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return  // Android 14+ 才需要
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Checked on every resume, so once the permission is granted the prompt is never shown.
        if (nm.canUseFullScreenIntent()) return  // 已授权，不提示
        val sp = getSharedPreferences("locksmith_fsi_foreground_tip", MODE_PRIVATE)
        if (sp.getBoolean("shown", false)) return
        // The flag is written before the toast is shown, so the hint appears at most once per
        // install, even if the user never acts on it.
        sp.edit().putBoolean("shown", true).apply()
        Toast.makeText(
            this,
            "锁屏抢单提醒需要「全屏通知」权限：请到 我的 → 权限状态检查 → 全屏通知 开启，否则锁屏时只能收到铃声通知",
            Toast.LENGTH_LONG,
        ).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the runnable ends the self-rescheduling loop. Otherwise the handler would keep
        // calling into a destroyed activity.
        locationHandler.removeCallbacks(locationTick)
        TtsAnnouncer.shutdown()
    }
}
