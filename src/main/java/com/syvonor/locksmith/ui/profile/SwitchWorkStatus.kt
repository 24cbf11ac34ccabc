package com.syvonor.locksmith.ui.profile

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.WorkStatusRepo
import com.syvonor.locksmith.push.KeepAliveService
import com.syvonor.locksmith.push.PermissionRecovery
import com.syvonor.locksmith.push.PushBootstrap
import com.syvonor.locksmith.ui.PermissionGuideActivity

/**
 * 工作状态切换：经 WorkStatusRepo 同步成功后再提示生效，
 * 失败时回退高亮。
 */
suspend fun ProfileFragment.switchWorkStatus(target: String, prev: String) {
    // Nothing below runs until setStatus reports success.
    val ok = WorkStatusRepo.setStatus(target)
    if (ok) {
        Toast.makeText(requireContext(), "已切换为${statusLabel(target)}", Toast.LENGTH_SHORT).show()
        // 按当前状态同步 KeepAliveService
        runCatching { KeepAliveService.syncWithState(requireContext()) }
        // The steps below run only when going online; other targets just sync KeepAliveService.
        if (target == "online") {
            // 上线后异步重同步一次
            WorkStatusRepo.resyncAsync(requireContext(), true)
            runCatching { PushBootstrap.refreshAndInit(requireContext()) }

            // 检查缺失权限并提示
            PermissionRecovery.checkAndPrompt(activity)

            // 「全屏通知」与「悬浮窗」均未开启时，锁屏/息屏来单无法自动弹出抢单页，
            // 弹窗引导开启；用 fsiGateTipShown 仅弹一次。
            runCatching {
                // The runCatching around this block means a failing permission check or dialog
                // still lets the keepalive tip below run.
                val ctx = requireContext()
                val fsiOk = com.syvonor.locksmith.push.PermissionStatus.canUseFullScreenIntent(ctx)
                val overlayOk = android.provider.Settings.canDrawOverlays(ctx)
                if (!fsiOk && !overlayOk && !Session.fsiGateTipShown) {
                    // The flag is set before the dialog is built, so a failure while showing still
                    // counts as shown.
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
                // Set before the toast, so the tip appears once per Session flag.
                Session.keepaliveTipShown = true
                Toast.makeText(requireContext(),
                    "⚠️ 请勿在最近任务上滑划掉「示例应用」，建议点「🔒 加锁」常驻后台，抢单铃声才不会被系统掐断",
                    Toast.LENGTH_LONG).show()
            }
        }
    } else {
        // 失败回退：用 prev 同步高亮
        selectStatus(prev)
        // On failure the highlight reverts to prev, and KeepAliveService is not synced.
        Toast.makeText(requireContext(), "切换失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
