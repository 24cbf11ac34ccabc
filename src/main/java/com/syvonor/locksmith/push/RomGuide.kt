/*
 * Builds ordered lists of settings-screen intents that lead the user to enable notifications,
 * overlay, autostart, background popups, battery exemption, location, full-screen intents and
 * lock-screen display for this app, tailored to the phone maker found by vendor(). Each list
 * function checks vendor(), puts maker-specific explicit component intents first, then standard
 * Settings actions, and always ends with the app details page. A caller hands one of these lists
 * to openSafely, which launches the first entry that starts and ignores the rest. No state is kept
 * between calls; the manufacturer is read again on every vendor() call.
 */
package com.syvonor.locksmith.push

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

/**
 * 国产 ROM 后台保活 / 省电 / 后台弹屏相关设置的深链引导。
 *
 * 候选全挂了兜底到通用应用详情页。
 */
object RomGuide {

    /** 检测当前机型。 */
    fun vendor(): RomVendor {
        // Lowercasing makes the match case-insensitive, and a null manufacturer becomes a string
        // that matches nothing, giving OTHER.
        val m = Build.MANUFACTURER?.lowercase().orEmpty()
        // The first matching branch wins, so order matters: "HONOR" lowercases to "honor" and maps
        // to HONOR before the huawei test. OnePlus and realme map to OPPO and iQOO maps to VIVO,
        // so they share those makers' component lists.
        return when {
            m.contains("xiaomi") || m.contains("redmi") -> RomVendor.XIAOMI
            m.contains("honor") -> RomVendor.HONOR
            m.contains("huawei") -> RomVendor.HUAWEI
            m.contains("oppo") || m.contains("oneplus") || m.contains("realme") -> RomVendor.OPPO
            m.contains("vivo") || m.contains("iqoo") -> RomVendor.VIVO
            else -> RomVendor.OTHER
        }
    }

    /**
     * 通用启动器:候选 intent 全部 try,失败落到 app 详情页;详情页还不行则 toast。
     */
    fun openSafely(activity: Activity, intents: List<Intent>): Boolean {
        // Candidates are tried strictly in list order, and the first one that launches ends the
        // call, so later entries are never started.
        for (intent in intents) {
            if (tryStart(activity, intent)) return true
        }
        // 兜底:应用详情页,任何机型都该有
        if (tryStart(activity, appDetailIntent(activity))) return true
        // Reached only when every candidate and the details page failed to launch; the long toast
        // gives the user a manual path instead.
        Toast.makeText(
            activity,
            "未能打开系统设置页面，请手动进入「设置 → 应用管理 → 景屿智锁 → 权限」逐项开启",
            Toast.LENGTH_LONG
        ).show()
        // False tells the caller that no settings screen was opened.
        return false
    }

    /**
     * Returns true only if startActivity ran without throwing; it never throws itself.
     */
    private fun tryStart(activity: Activity, intent: Intent): Boolean {
        return try {
            // 显式 component:直接尝试启动;隐式 action:看是否有 resolveActivity
            val hasResolver = intent.component != null ||
                intent.resolveActivity(activity.packageManager) != null
            // An implicit intent with no activity to handle it is rejected here without calling
            // startActivity.
            if (!hasResolver) return false
            // Explicit component intents skip the resolve check and reach this call directly, so a
            // missing or non-exported vendor activity surfaces as an exception.
            activity.startActivity(intent)
            true
        } catch (e: Throwable) {
            // Any Throwable, such as ActivityNotFoundException or SecurityException, counts as
            // failure so openSafely moves on to the next candidate.
            false
        }
    }

    // ===================== 一、通知权限 =====================

    fun notificationIntents(ctx: Context): List<Intent> = listOf(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            // Sets the package under the standard EXTRA_APP_PACKAGE key and again under
            // "app_package".
            putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            putExtra("app_package", ctx.packageName)
            // The uid falls back to 0 when applicationInfo is null.
            putExtra("app_uid", ctx.applicationInfo?.uid ?: 0)
        },
        appDetailIntent(ctx)
    )

    // ===================== 二、悬浮窗 =====================

    fun overlayIntents(ctx: Context): List<Intent> {
        val pkg = ctx.packageName
        val list = mutableListOf<Intent>()
        // Only Xiaomi, OPPO and vivo get a vendor screen here; other makers fall straight to the
        // standard overlay page.
        when (vendor()) {
            RomVendor.XIAOMI -> {
                list += componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                    mapOf("extra_pkgname" to pkg))
            }
            RomVendor.OPPO -> {
                list += componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"
                )
            }
            RomVendor.VIVO -> {
                list += componentIntent("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity",
                    mapOf("packagename" to pkg))
            }
            else -> {}
        }
        // The package: URI makes the standard overlay screen open for this app. On Xiaomi the list
        // ends up as [security-center editor, overlay page, details page].
        list += Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$pkg")
        )
        list += appDetailIntent(ctx)
        return list
    }

    // ===================== 三、自启动 =====================

    fun autostartIntents(ctx: Context): List<Intent> {
        val pkg = ctx.packageName
        val list = mutableListOf<Intent>()
        // Each maker may contribute several candidates naming different activities, tried in the
        // order added.
        when (vendor()) {
            RomVendor.XIAOMI -> {
                list += componentIntent(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
                list += componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartDetailManagementActivity",
                    mapOf("extra_pkgname" to pkg))
            }
            // Three OPPO candidates span the com.coloros.safecenter and com.oppo.safe packages;
            // whichever exists on the device launches first.
            RomVendor.OPPO -> {
                list += componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"
                )
                list += componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
                list += componentIntent(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"
                )
            }
            RomVendor.VIVO -> {
                list += componentIntent(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
                list += componentIntent(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                )
            }
            RomVendor.HUAWEI -> {
                list += componentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
                list += componentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
                list += componentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
            }
            RomVendor.HONOR -> {
                list += componentIntent(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }
            // OTHER adds nothing, so its list holds only the details page.
            RomVendor.OTHER -> {}
        }
        list += appDetailIntent(ctx)
        return list
    }

    // ===================== 四、后台弹出界面 =====================

    fun backgroundPopupIntents(ctx: Context): List<Intent> {
        val pkg = ctx.packageName
        val list = mutableListOf<Intent>()
        // Apart from Xiaomi, these entries reuse the same startup-manager screens as
        // autostartIntents; for OPPO the two safecenter activities are tried in the reverse order.
        when (vendor()) {
            RomVendor.XIAOMI -> {
                list += componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                    mapOf("extra_pkgname" to pkg))
                list += componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity",
                    mapOf("extra_pkgname" to pkg))
            }
            RomVendor.OPPO -> {
                list += componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
                list += componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"
                )
            }
            RomVendor.VIVO -> {
                list += componentIntent(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
            }
            RomVendor.HUAWEI -> {
                list += componentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
                list += componentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }
            RomVendor.HONOR -> {
                list += componentIntent(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }
            // OTHER again leaves just the details page.
            RomVendor.OTHER -> {}
        }
        list += appDetailIntent(ctx)
        return list
    }

    // ===================== 五、电池优化 =====================

    fun batteryIntents(ctx: Context): List<Intent> {
        val pkg = ctx.packageName
        val list = mutableListOf<Intent>()
        // The request action with a package: URI asks for this app's exemption directly, so it is
        // tried before the general list screen.
        list += Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$pkg")
        )
        // The general optimization list is the fallback when the direct request cannot be opened.
        list += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // The Xiaomi power-keeper screen receives both package name and label, the label coming
        // from appLabel.
        if (vendor() == RomVendor.XIAOMI) {
            list += componentIntent(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                mapOf("package_name" to pkg, "package_label" to appLabel(ctx))
            )
        }
        list += appDetailIntent(ctx)
        return list
    }

    // ===================== 六、定位 =====================

    fun locationIntents(ctx: Context): List<Intent> = listOf(
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
        appDetailIntent(ctx)
    )

    // ===================== 七、全屏通知权限 =====================

    fun fullScreenIntents(ctx: Context): List<Intent> {
        val list = mutableListOf<Intent>()
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34, so on older releases
        // the list starts with the Xiaomi screen or the notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            list += Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${ctx.packageName}")
            )
        }
        if (vendor() == RomVendor.XIAOMI) {
            list += componentIntent(
                "com.miui.notification",
                "com.miui.notification.settings.NotificationSettingsActivity",
                mapOf("package_name" to ctx.packageName)
            )
        }
        // Same notification settings intent as notificationIntents, except that no uid extra is
        // added.
        list += Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            putExtra("app_package", ctx.packageName)
        }
        list += appDetailIntent(ctx)
        return list
    }

    // ===================== 工具 =====================

    fun appDetailIntent(ctx: Context): Intent {
        // The package: URI scheme targets this app's own details page; every list here ends with
        // this intent and openSafely also tries it last.
        return Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")
        )
    }

    // ===================== 八、锁屏显示 =====================

    fun lockscreenIntents(ctx: Context): List<Intent> {
        val pkg = ctx.packageName
        val list = mutableListOf<Intent>()
        // Only Xiaomi gets vendor permission editors; for every other maker the list contains only
        // details-page intents.
        when (vendor()) {
            RomVendor.XIAOMI -> {
                list += componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                    mapOf("extra_pkgname" to pkg))
                list += componentIntent("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity",
                    mapOf("extra_pkgname" to pkg))
            }
            else -> {}
        }
        list += Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$pkg")
        )
        list += appDetailIntent(ctx)
        return list
    }

    /**
     * 组件 intent,只支持 String / Int / Boolean 类型的 extra。
     */
    private fun componentIntent(pkg: String, cls: String, extras: Map<String, Any> = emptyMap()): Intent {
        // Builds an explicit intent, which tryStart launches without a resolve check.
        return Intent().apply {
            setComponent(ComponentName(pkg, cls))
            for ((k, v) in extras) {
                // Values of any other type, such as a Long, are skipped with no error, so the
                // extra is simply absent.
                when (v) {
                    is String -> putExtra(k, v)
                    is Int -> putExtra(k, v)
                    is Boolean -> putExtra(k, v)
                }
            }
        }
    }

    private fun appLabel(ctx: Context): String {
        return try {
            // loadLabel gives the user-visible app name; the package name is used when
            // applicationInfo is null or loading throws.
            ctx.applicationInfo?.loadLabel(ctx.packageManager)?.toString()
                ?: ctx.packageName
        } catch (e: Throwable) {
            ctx.packageName
        }
    }
}
