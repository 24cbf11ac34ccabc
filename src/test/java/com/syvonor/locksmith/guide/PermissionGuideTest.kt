/*
 * Tests the permission guide screen and the recovery prompt, both built on PermissionStatus. The
 * guide lays out one row per key in PermissionStatus.ALL_KEYS, and the row and state helpers find
 * a row by that index and read its state text. Tests flip Robolectric shadows (manufacturer,
 * overlay, location, battery whitelist) and check rows, summary, buttons and toasts. The prompt
 * test runs PermissionRecovery.checkAndPrompt on an AboutActivity and moves time by shifting every
 * stored Long in two preference files instead of touching a clock.
 */
package com.syvonor.locksmith.guide

import android.Manifest
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.R
import com.syvonor.locksmith.push.PermissionRecovery
import com.syvonor.locksmith.push.PermissionStatus
import com.syvonor.locksmith.ui.AboutActivity
import com.syvonor.locksmith.ui.KeepAliveGuideActivity
import com.syvonor.locksmith.ui.PermissionGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Rows follow ALL_KEYS order; for an unknown key indexOf gives -1, getChildAt returns null and
     * the cast throws.
     */
    private fun LinearLayout.row(key: String) = getChildAt(PermissionStatus.ALL_KEYS.indexOf(key)) as LinearLayout
    /**
     * The state text is the second child of the row's first child layout; the row's second child
     * is its button.
     */
    private fun LinearLayout.state(key: String) = ((row(key).getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text.toString()

    /**
     * Grants overlay, fine location and the battery whitelist through the shadows, leaving
     * full-screen notification off.
     */
    private fun grantBlockingExceptFullScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @Test fun guideRowsStatesAndButtons() {
        // The manufacturer decides which settings page "去设置" opens.
        ShadowBuild.setManufacturer("Xiaomi")
        val ctl = Robolectric.buildActivity(PermissionGuideActivity::class.java).setup()
        val act = ctl.get()
        val rows = act.findViewById<LinearLayout>(R.id.containerGuide)
        assertEquals(PermissionStatus.ALL_KEYS.size, rows.childCount)
        assertEquals("✅ 已开启", rows.state(PermissionStatus.KEY_NOTIF))
        assertEquals("❌ 未开启", rows.state(PermissionStatus.KEY_OVERLAY))
        assertEquals("❔ 无法自动检测，请去设置确认", rows.state(PermissionStatus.KEY_AUTOSTART))
        assertTrue(act.findViewById<TextView>(R.id.tvGuideSummary).text.contains("未开启：悬浮窗"))
        assertTrue(act.findViewById<TextView>(R.id.tvGuideLockHint).text.contains("最近一次来单：暂无记录"))

        // "去设置" opens the vendor's page first.
        (rows.row(PermissionStatus.KEY_OVERLAY).getChildAt(1) as Button).performClick()
        val settings = shadowOf(act).nextStartedActivity
        // On Xiaomi the vendor's permission editor opens, with the package passed in
        // extra_pkgname.
        assertEquals("com.miui.permcenter.permissions.AppPermissionsEditorActivity", settings.component?.className)
        assertEquals(app.packageName, settings.getStringExtra("extra_pkgname"))
        act.findViewById<Button>(R.id.btnKeepAliveGuide).performClick()
        assertEquals(KeepAliveGuideActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)

        // "I've done it" while a blocking one is still off: the undetectable ones count as set, the guide is not confirmed.
        act.findViewById<Button>(R.id.btnGuideDone).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("以下接单必需权限仍未开启：悬浮窗"))
        // Overlay is still off, so the guide stays unconfirmed even after "done".
        assertFalse(PermissionStatus.isAllConfirmed(app))
        assertEquals("☑️ 已设置（系统无法检测，以您的确认为准）", rows.state(PermissionStatus.KEY_AUTOSTART))

        // Back from the settings with the permissions on: the rows are read again.
        grantBlockingExceptFullScreen()
        // Pausing and resuming makes the guide read every row's state again.
        ctl.pause().resume()
        assertEquals("✅ 已开启", rows.state(PermissionStatus.KEY_OVERLAY))
        assertEquals("✅ 已开启", rows.state(PermissionStatus.KEY_LOCATION))
    }

    /** Moves every time the permission records hold [ms] into the past. */
    private fun timePasses(ms: Long) {
        // Subtracting ms from each stored timestamp has the same effect as ms passing; values that
        // are not Long are left alone.
        for (name in listOf("locksmith_perm_mem", "locksmith_perm_recovery")) {
            val sp = app.getSharedPreferences(name, Context.MODE_PRIVATE)
            val e = sp.edit()
            sp.all.forEach { (k, v) -> if (v is Long) e.putLong(k, v - ms) }
            // commit writes at once, so the next check reads the shifted times.
            e.commit()
        }
    }

    private fun prompt(act: AboutActivity): AlertDialog? {
        val before = ShadowDialog.getLatestDialog()
        PermissionRecovery.checkAndPrompt(act)
        shadowOf(Looper.getMainLooper()).idle()
        // Returns a dialog only if it is new by identity and showing, so one left from an earlier
        // call reads as no prompt.
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing }
    }

    @Test fun promptNeedsTwoMissesAndIsThrottled() {
        val act = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The hall checks twice per resume: one resume is one miss, no prompt yet.
        assertEquals(null, prompt(act))
        assertEquals(null, prompt(act))
        timePasses(61_000)
        val d = prompt(act)!!
        val msg = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, msg.startsWith("您还没有开启以下权限：悬浮窗、电池优化白名单、定位"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(PermissionGuideActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertFalse(d.isShowing)

        // The same missing set stays quiet for 5 minutes; another set prompts at once.
        timePasses(4 * 60_000)
        assertEquals(null, prompt(act))
        timePasses(61_000)
        assertTrue(prompt(act) != null)
        // Turning overlay on changes the missing set, so the next check prompts at once without
        // waiting.
        ShadowSettings.setCanDrawOverlays(true)
        val other = prompt(act)!!
        assertTrue(other.findViewById<TextView>(android.R.id.message)!!.text.startsWith("您还没有开启以下权限：电池优化白名单、定位"))
    }
}
