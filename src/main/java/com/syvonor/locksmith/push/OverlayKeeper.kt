package com.syvonor.locksmith.push

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * 响铃期间的 1px 悬浮窗：有悬浮窗权限时挂上，使后台拉起接单页被系统放行；停响时收起。
 */
object OverlayKeeper {
    private var view: View? = null
    private var wm: WindowManager? = null

    fun show(ctx: Context) {
        if (view != null) return
        val app = ctx.applicationContext
        if (!Settings.canDrawOverlays(app)) return
        val manager = app.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        val lp = WindowManager.LayoutParams(
            1, 1, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.START or Gravity.TOP }
        val v = View(app)
        try {
            manager.addView(v, lp)
            view = v
            wm = manager
        } catch (_: Throwable) {
        }
    }

    fun hide() {
        val v = view ?: return
        try { wm?.removeView(v) } catch (_: Throwable) {}
        view = null
        wm = null
    }

    val isShowing: Boolean get() = view != null
}
