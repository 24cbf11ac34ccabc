/*
 * Drives OrderDetailActivity against the backend stub reached through Stand. Each test starts from
 * Stand.fresh() with a logged-in account, seeds orders with the stub helpers, opens the detail
 * through Kit.openDetail and taps its buttons. Results are checked on screen (status text, visible
 * buttons, customer phone, toasts, started intents) and in the placed Order's fields. Several
 * tests change backend state from the test thread between screen steps to stage races, refusals
 * and timeouts.
 */
package com.syvonor.locksmith.orders

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.orders.Kit.buttons
import com.syvonor.locksmith.orders.Kit.click
import com.syvonor.locksmith.orders.Kit.text
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.acceptOrder
import com.syvonor.locksmith.stub.createAccount
import com.syvonor.locksmith.stub.pendingFor
import com.syvonor.locksmith.stub.placeOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    /**
     * This is a getter, so each use reads Stand.backend at that moment. A stored value would be
     * captured when the test instance is built, before setUp runs.
     */
    private val b get() = Stand.backend
    private lateinit var me: Account

    @Before fun setUp() {
        Stand.fresh()
        me = Stand.loggedIn()
    }

    /**
     * A second locksmith put in the same district as me, so district orders can reach it as well.
     */
    private fun other(): Account = b.createAccount("李师傅", "110101199001015678", "13800000002", "123456")
        .also { it.district = me.district }

    @Test fun acceptShowsPhoneAndNextSteps() {
        val o = b.placeOrder(districtCode = "110105", channel = "douyin", remark = "防盗门")
        val act = Kit.openDetail(o.id, "待接单")
        assertEquals("渠道: 抖音", act.text(R.id.tvChannel))
        // Before accepting, the customer phone is hidden behind a hint; after the accept below it
        // shows the number.
        assertEquals("客户电话: 接单后可查看", act.text(R.id.tvCustomerPhone))
        act.click(R.id.btnAccept)
        Stand.waitToast("接单成功，线索费 ¥6.99")
        Stand.waitFor { act.text(R.id.tvStatus) == "已接单" }
        assertEquals("客户电话: 13900000000", act.text(R.id.tvCustomerPhone))
        assertEquals(listOf("arrive", "dial", "navigate", "cancel"), act.buttons())
        assertEquals(me.id, o.locksmithId)
    }

    @Test fun rejectLeavesTheOrderToOthers() {
        val o = b.placeOrder(districtCode = "110105")
        val act = Kit.openDetail(o.id, "待接单")
        act.click(R.id.btnReject)
        Stand.waitToast("已拒单")
        assertTrue(act.isFinishing)
        assertEquals("pending", o.status)
        // Rejecting keeps the order pending for others while dropping it from this account's
        // pending list.
        assertTrue(b.pendingFor(me).isEmpty())
        assertEquals(listOf(o), b.pendingFor(other()))
    }

    @Test fun arriveDialComplete() {
        val o = b.placeOrder(districtCode = "110105")
        b.acceptOrder(me, o)
        val act = Kit.openDetail(o.id, "已接单")
        act.click(R.id.btnArrive)
        Stand.waitFor { act.text(R.id.tvStatus) == "已到达" }
        act.click(R.id.btnDial)
        Stand.waitFor { act.text(R.id.tvStatus) == "进行中(已拨号)" }
        // Dialling both moves the status and starts an ACTION_DIAL intent whose tel: URI carries
        // the customer phone.
        val dial = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13900000000", dial.dataString)
        act.click(R.id.btnComplete)
        Stand.waitFor { act.text(R.id.tvStatus) == "已完成" }
        assertEquals(listOf("navigate"), act.buttons())
        assertEquals(0.0, o.price!!, 0.0)
    }

    @Test fun cancelCarriesAReason() {
        val o = b.placeOrder(districtCode = "110105")
        b.acceptOrder(me, o)
        val act = Kit.openDetail(o.id, "已接单")
        act.click(R.id.btnCancel)
        Stand.waitFor { act.text(R.id.tvStatus) == "已取消" }
        assertEquals("锁匠主动取消", o.cancelReason)
        assertEquals(listOf("navigate"), act.buttons())
    }

    /** Each status shows its own buttons; the phone only to the locksmith who took the order. */
    @Test fun statusDecidesButtonsAndPhone() {
        val expected = mapOf(
            "pending" to listOf("accept", "reject"),
            "accepted" to listOf("arrive", "dial", "cancel"),
            "arrived" to listOf("dial", "complete", "cancel"),
            "in_progress" to listOf("complete", "cancel"),
            "completed" to emptyList(),
            "cancelled" to emptyList(),
            "timeout" to emptyList(),
        )
        val text = mapOf("pending" to "待接单", "accepted" to "已接单", "arrived" to "已到达", "in_progress" to "进行中(已拨号)",
            "completed" to "已完成", "cancelled" to "已取消", "timeout" to "超时关闭")
        // Each status gets its own new order. Accepting first gives the taken statuses a
        // locksmith, then the status is overwritten directly on the stub order before the screen
        // opens.
        for ((status, buttons) in expected) {
            val o = b.placeOrder(districtCode = "110105")
            if (status != "pending" && status != "timeout") b.acceptOrder(me, o)
            o.status = status
            val act = Kit.openDetail(o.id, text.getValue(status))
            // Navigate is expected in every status. Sets ignore button order, and the status
            // string names the failing case.
            assertEquals(status, (buttons + "navigate").toSet(), act.buttons().toSet())
            // The phone shows only where this account holds the order; cancelled hides it even
            // though that order was accepted first.
            val shown = status in setOf("accepted", "arrived", "in_progress", "completed")
            assertEquals(status, shown, act.text(R.id.tvCustomerPhone) == "客户电话: 13900000000")
        }
        val taken = b.placeOrder(districtCode = "110105")
        b.acceptOrder(other(), taken)
        assertEquals("客户电话: 接单后可查看", Kit.openDetail(taken.id, "已接单").text(R.id.tvCustomerPhone))
        // An order in a district other than this account's is expected to toast not-found and
        // close the screen.
        b.placeOrder(districtCode = "440104").let { elsewhere ->
            val act = Kit.openDetail(elsewhere.id, "")
            Stand.waitToast("订单不存在")
            assertTrue(act.isFinishing)
        }
    }

    /** A lost race and a suspended account: what the accept answer leads to. */
    @Test fun acceptRefusals() {
        val o = b.placeOrder(districtCode = "110105")
        val act = Kit.openDetail(o.id, "待接单")
        val rival = other()
        // The rival takes the order after the screen has loaded it as pending, so this tap loses
        // the race. The screen then refreshes to accepted, but without the phone.
        b.acceptOrder(rival, o)
        act.click(R.id.btnAccept)
        Stand.waitToast("订单已被他人接走")
        Stand.waitFor { act.text(R.id.tvStatus) == "已接单" }
        assertEquals("客户电话: 接单后可查看", act.text(R.id.tvCustomerPhone))
        assertEquals(rival.id, o.locksmithId)

        val o2 = b.placeOrder(districtCode = "110105")
        val act2 = Kit.openDetail(o2.id, "待接单")
        // Suspension is set after the screen opened, so the refusal comes from the accept call
        // itself.
        me.suspended = true
        act2.click(R.id.btnAccept)
        Stand.waitToast("接单已暂停：账号已被暂停接单")
        Kit.settle()
        // settle lets every call finish, so this proves the refusal does not go on to the state
        // sync that the timeout test sees.
        assertFalse(ShadowToast.showedToast("订单仍待接单，可重试"))
        assertEquals("pending", o2.status)
        assertTrue(act2.findViewById<android.view.View>(R.id.btnAccept).isEnabled)
    }

    /** No answer within 8 s: order-state decides what the user is told. */
    @Test fun acceptTimeoutSyncsOrderState() {
        fun timeout(meanwhile: (com.syvonor.locksmith.stub.Order) -> Unit, outcome: String, status: String) {
            val o = b.placeOrder(districtCode = "110105")
            val act = Kit.openDetail(o.id, "待接单")
            // Clears earlier toasts so that showedToast below only sees this round.
            ShadowToast.reset()
            // The click, the 8 s clock advance and the meanwhile change all run while this test
            // holds b.lock. So the change is in place before any backend work waiting on that lock
            // goes on.
            synchronized(b.lock) {
                act.click(R.id.btnAccept)
                // Moves the paused main looper 8 s ahead, far enough for the sync toast to show.
                Kit.advance(8)
                assertTrue(ShadowToast.showedToast("网络超时，正在同步订单状态…"))
                meanwhile(o)
            }
            Stand.waitToast(outcome)
            Stand.waitFor { act.text(R.id.tvStatus) == status }
        }
        // Three outcomes of the sync: taken by me, taken by another, and still pending because the
        // account was suspended meanwhile.
        timeout({ b.acceptOrder(me, it) }, "已成功接单", "已接单")
        timeout({ b.acceptOrder(other(), it) }, "订单已被他人接走", "已接单")
        timeout({ me.suspended = true }, "订单仍待接单，可重试", "待接单")
    }

    /** Navigate goes through NavLauncher: the first map app that takes it, else a toast. */
    @Test fun navigateTriesMapApps() {
        // The address holds #, & and spaces; they must survive URI encoding for the to parameter
        // to read back equal.
        val o = b.placeOrder(districtCode = "110105", address = "建国路 88 号 3#楼 2&3 单元")
        val act = Kit.openDetail(o.id, "待接单")
        // With activity checks on, starting an intent that nothing resolves fails, so the first
        // tap finds no map app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        act.click(R.id.btnNavigate)
        assertEquals("未找到可用的地图应用，请先安装高德/百度/腾讯地图", Kit.toast())
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Registers one map app that takes VIEW intents with the qqmap scheme. The second tap must
        // launch it with the order's coordinates and address.
        val qq = ComponentName("com.tencent.map", "com.tencent.map.Main")
        pm.addActivityIfNotPresent(qq)
        pm.addIntentFilterForActivity(qq, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("qqmap")
        })
        act.click(R.id.btnNavigate)
        val started = shadowOf(act).nextStartedActivity
        assertEquals("com.tencent.map", started.`package`)
        assertTrue(started.dataString!!.contains("tocoord=${o.lat},${o.lng}"))
        assertEquals(o.address, started.data!!.getQueryParameter("to"))
    }
}
