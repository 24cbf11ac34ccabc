package com.syvonor.locksmith.orders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.OrderEvents
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.orders.Kit.row
import com.syvonor.locksmith.orders.Kit.text
import com.syvonor.locksmith.stub.acceptOrder
import com.syvonor.locksmith.stub.placeOrder
import com.syvonor.locksmith.ui.AuditUploadActivity
import com.syvonor.locksmith.ui.KeepAliveGuideActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.OrderDetailActivity
import com.syvonor.locksmith.ui.PermissionGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import java.time.LocalDateTime
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The hall (default tab), my orders and messages, in the main screen. */
@RunWith(RobolectricTestRunner::class)
class HallTest {
    /**
     * Read on each use, after Stand.fresh() has run in setUp.
     */
    private val b get() = Stand.backend

    /**
     * Null until main() runs, and again after a test has destroyed the screen itself.
     */
    private var screen: ActivityController<MainActivity>? = null

    @Before fun setUp() { Stand.fresh() }

    /** Leaves the screen, so that its fragments stop listening to OrderEvents. */
    @After fun tearDown() { screen?.pause()?.stop()?.destroy() }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { screen = it }.setup().get()
    private fun MainActivity.tab(id: Int) { findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id }
    /**
     * The fragment currently in the container, so these helpers follow whichever tab is selected.
     */
    private fun MainActivity.view() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    private fun MainActivity.recycler() = view().findViewById<RecyclerView>(R.id.recycler)
    /**
     * -1 when no adapter is set yet, a value no wait condition here accepts.
     */
    private fun MainActivity.count() = recycler().adapter?.itemCount ?: -1
    private fun MainActivity.visible(id: Int) = view().findViewById<View>(id).visibility == View.VISIBLE

    @Test fun hallListsDistrictOrdersAndOpensThem() {
        Stand.loggedIn()
        b.placeOrder(districtCode = "440104")
        val m = main()
        // The order placed with districtCode 440104 leaves the hall empty, while the 110105 orders
        // below are listed.
        Stand.waitFor { m.visible(R.id.tvEmpty) && m.text(R.id.tvDistrict) == "服务片区：北京市 朝阳区" }
        val o = b.placeOrder(districtCode = "110105", serviceName = "换锁芯", address = "幸福小区 3 栋 502", channel = "douyin")
        // The new order appears after Kit.advance alone, with no OrderEvents call.
        Kit.advance(15)
        Stand.waitFor { m.count() == 1 }
        val row = m.recycler().row(0)
        assertEquals("换锁芯", row.findViewById<TextView>(R.id.tvService).text)
        // The row joins the area name with the street address.
        assertEquals("北京市朝阳区 幸福小区 3 栋 502", row.findViewById<TextView>(R.id.tvAddress).text)
        assertEquals("抖音", row.findViewById<TextView>(R.id.tvTag).text)
        assertTrue(row.findViewById<TextView>(R.id.tvTime).text.isNotEmpty())
        b.placeOrder(districtCode = "110105")
        OrderEvents.notifyChanged()
        Stand.waitFor { m.count() == 2 }
        // Row 1 is o, the earlier of the two orders, so the newer one is listed first.
        m.recycler().row(1).performClick()
        val next = shadowOf(m).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, next.component?.className)
        assertEquals(o.id, next.getLongExtra("order_id", 0))
    }

    /** code 403 shows the suspend banner from the message; a network failure (-1) retries after 3 s. */
    @Test fun hallErrorPaths() {
        val a = Stand.loggedIn()
        b.placeOrder(districtCode = "110105")
        // While the account is suspended, the banner shows the suspension text and the list stays
        // empty.
        a.suspended = true
        val m = main()
        Kit.settle()
        OrderEvents.notifyChanged()
        Kit.settle()
        assertEquals("接单已暂停：账号已被暂停接单", m.text(R.id.tvSuspendBanner))
        assertTrue(m.visible(R.id.tvSuspendBanner))
        assertEquals(0, m.count())

        a.suspended = false
        val base = Session.baseUrl
        // The extra path makes the load fail with the network toast. Once baseUrl is restored, the
        // retry after Kit.advance(3) lists the order.
        Session.baseUrl = base + "gone/"
        OrderEvents.notifyChanged()
        Kit.settle()
        assertTrue(Kit.toast()!!.startsWith("网络异常"))
        Session.baseUrl = base
        Kit.advance(3)
        Stand.waitFor { m.count() == 1 }
    }

    /** The todo card lists what is missing, each row opens its fix; the keep-alive tip opens its guide. */
    @Test fun todoCardAndKeepAliveTip() {
        Stand.loggedIn()
        // A denial is reported from its second miss, a minute after the first.
        val app = RuntimeEnvironment.getApplication()
        // This first call records the initial miss of each missing permission key in
        // locksmith_perm_mem.
        com.syvonor.locksmith.push.PermissionStatus.missingKeys(app)
        val mem = app.getSharedPreferences("locksmith_perm_mem", android.content.Context.MODE_PRIVATE)
        // Every stored Long time is moved back by 61 s, just over a minute, so the next check
        // counts as the second miss.
        mem.edit().apply { mem.all.forEach { (k, v) -> if (v is Long) putLong(k, v - 61_000) } }.commit()
        val m = main()
        Kit.settle()
        assertTrue(m.visible(R.id.todoCard))
        val rows = m.view().findViewById<LinearLayout>(R.id.todoList)
        val texts = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        assertTrue(texts.toString(), texts.any { it.startsWith("🔴 接单权限未就绪") })
        assertTrue(texts.toString(), texts.none { it.contains("服务片区") })
        rows.getChildAt(texts.indexOfFirst { it.startsWith("🔴 接单权限未就绪") }).performClick()
        assertEquals(PermissionGuideActivity::class.java.name, shadowOf(m).nextStartedActivity.component?.className)
        for (row in listOf("🟡 尚未上传资质证件照片", "🟡 尚未上传本人头像")) {
            rows.getChildAt(texts.indexOfFirst { it.startsWith(row) }).performClick()
            assertEquals(AuditUploadActivity::class.java.name, shadowOf(m).nextStartedActivity.component?.className)
        }

        m.view().findViewById<View>(R.id.tvKeepAliveTip).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.settle()
        val guide = shadowOf(m).nextStartedActivity
        assertEquals(KeepAliveGuideActivity::class.java.name, guide.component?.className)
        val g = Robolectric.buildActivity(KeepAliveGuideActivity::class.java, guide).setup().get()
        assertTrue(g.text(R.id.tvBody).startsWith("【华为手机"))
        g.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(g.isFinishing)
    }

    /** The certificate reminder pops up at 3 and at 1 day left, once a day, and leads to the upload. */
    @Test fun certPopupAtThreeAndOneDaysLeft() {
        val a = Stand.loggedIn()
        // Created 4 days ago, the account has 3 days left; at 6 days it has 1 day left.
        a.createdAt = LocalDateTime.now().minusDays(4)
        main()
        Stand.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val three = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(three.findViewById<TextView>(android.R.id.message)!!.text.startsWith("您的证件上传还剩 3 天"))
        three.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(AuditUploadActivity::class.java.name, shadowOf(screen!!.get()).nextStartedActivity.component?.className)
        // A resume on the same day shows no new dialog, as assertSame confirms.
        screen!!.pause().resume()
        Kit.settle()
        assertSame(three, ShadowDialog.getLatestDialog())
        a.createdAt = LocalDateTime.now().minusDays(6)
        screen!!.pause().resume()
        Stand.waitFor { ShadowDialog.getLatestDialog() !== three }
        val one = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(one.findViewById<TextView>(android.R.id.message)!!.text.startsWith("您的证件上传还剩 1 天"))
    }

    /** With the network down the hall retries its list every 3 s, but only while it is shown. */
    @Test fun hallRetriesOnlyWhileShown() {
        Stand.loggedIn()
        main()
        Kit.settle()
        // Port 1 on the loopback address is used so that each load fails.
        Session.baseUrl = "http://127.0.0.1:1/"
        screen!!.pause().resume()
        Stand.waitFor { Kit.toast()?.startsWith("网络异常") == true }
        Kit.settle()
        // After pause, three steps of 4 pass the 3 s retry several times, yet no toast appears.
        screen!!.pause()
        ShadowToast.reset()
        repeat(3) { Kit.advance(4); Kit.settle() }
        assertEquals(0, ShadowToast.shownToastCount())
    }

    /** Leaving my orders while its list loads shows no error. */
    @Test fun leavingMyOrdersWhileLoading() {
        Stand.loggedIn()
        val m = main()
        Kit.settle()
        ShadowToast.reset()
        // While the lock is held, the my-orders request cannot finish before the activity is
        // destroyed. The field is cleared so tearDown does not destroy the screen again.
        synchronized(b.lock) {
            m.tab(R.id.nav_orders)
            Stand.idle()
            screen!!.pause().stop().destroy()
            screen = null
        }
        Kit.settle()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun myOrdersTabsAndMessages() {
        val a = Stand.loggedIn()
        val active = b.placeOrder(districtCode = "110105", serviceName = "开锁")
        b.acceptOrder(a, active)
        val done = b.placeOrder(districtCode = "110105", serviceName = "换锁")
        b.acceptOrder(a, done)
        done.status = "completed"
        // Besides the two accepted orders, one order is accepted by no one, and neither my-orders
        // tab lists it.
        b.placeOrder(districtCode = "110105")
        val m = main()
        m.tab(R.id.nav_orders)
        Stand.waitFor { m.count() == 1 }
        assertEquals("已接单", m.recycler().row(0).findViewById<TextView>(R.id.tvStatus).text)
        // Tab 1 lists only the completed order.
        m.view().findViewById<TabLayout>(R.id.tab).getTabAt(1)!!.select()
        Stand.waitFor { m.recycler().row(0).findViewById<TextView>(R.id.tvStatus).text == "已完成" }
        assertEquals(1, m.count())
        m.recycler().row(0).performClick()
        assertEquals(done.id, shadowOf(m).nextStartedActivity.getLongExtra("order_id", 0))
        // Once cancelled, the active order drops out of tab 0, leaving the empty view.
        active.status = "cancelled"
        m.view().findViewById<TabLayout>(R.id.tab).getTabAt(0)!!.select()
        Stand.waitFor { m.visible(R.id.tvEmpty) && !m.visible(R.id.recycler) }

        m.tab(R.id.nav_message)
        Kit.settle()
        assertTrue(m.text(R.id.tvNotice).contains("平台试点阶段"))
        assertTrue(m.visible(R.id.tvEmpty))
    }
}
