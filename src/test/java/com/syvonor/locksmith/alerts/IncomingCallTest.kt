/*
 * Tests IncomingCallActivity, which is launched with an intent carrying an order's id, service
 * name and address. The page helper builds the screen and keeps its controller in screen, which
 * tearDown destroys after each test. Accepting goes to the stub backend: on success the screen
 * finishes, opens the order detail and stops ringing. If another locksmith was faster, it only
 * stops ringing with a toast. Rejecting clears the ring and the notification without touching the
 * order. A new intent while the screen is open replaces the order it shows and accepts.
 */
package com.syvonor.locksmith.alerts

import android.content.Intent
import android.widget.TextView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.alerts.AlertKit.app
import com.syvonor.locksmith.alerts.AlertKit.call
import com.syvonor.locksmith.alerts.AlertKit.ringing
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.orders.Kit
import com.syvonor.locksmith.orders.Kit.click
import com.syvonor.locksmith.stub.Order
import com.syvonor.locksmith.stub.acceptOrder
import com.syvonor.locksmith.stub.placeOrder
import com.syvonor.locksmith.ui.IncomingCallActivity
import com.syvonor.locksmith.ui.OrderDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The incoming-order screen: accept, a lost race, reject, a second order. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val b get() = Stand.backend
    /**
     * Holds the last screen built so tearDown can destroy it and a test can send it a new intent.
     */
    private var screen: ActivityController<IncomingCallActivity>? = null

    @Before fun setUp() { AlertKit.fresh() }

    /**
     * Pauses, stops and destroys the screen if a test opened one; the null-safe calls skip this
     * when none was opened.
     */
    @After fun tearDown() { screen?.pause()?.stop()?.destroy() }

    /**
     * Puts the order's id, service name and address into the extras that the screen shows as
     * service and address.
     */
    private fun intent(o: Order) = Intent(app, IncomingCallActivity::class.java)
        .putExtra("order_id", o.id).putExtra("order_title", o.serviceName).putExtra("order_body", o.address)

    /**
     * Idling after setup lets the screen's startup work run, such as showing the order and
     * starting the ring.
     */
    private fun page(o: Order): IncomingCallActivity {
        val c = Robolectric.buildActivity(IncomingCallActivity::class.java, intent(o)).setup()
        screen = c
        idle()
        return c.get()
    }

    private fun IncomingCallActivity.service() = findViewById<TextView>(R.id.tvCallService).text.toString()

    @Test fun acceptOpensTheOrder() {
        val a = Stand.loggedIn()
        val o = b.placeOrder("110105", serviceName = "换锁芯", address = "幸福小区 3 栋 502")
        val p = page(o)
        assertEquals("换锁芯", p.service())
        assertEquals("幸福小区 3 栋 502", p.findViewById<TextView>(R.id.tvCallAddress).text)
        assertTrue(ringing())
        p.click(R.id.btnCallAccept)
        // Accepting completes asynchronously, so the test waits for the screen to finish before
        // checking the toast and the next activity.
        Stand.waitFor { p.isFinishing }
        Stand.waitToast("接单成功")
        val next = shadowOf(p).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, next.component?.className)
        // The detail screen gets the accepted order's id, and the backend now assigns the order to
        // this account.
        assertEquals(o.id, next.getLongExtra("order_id", 0))
        assertEquals(a.id, o.locksmithId)
        assertFalse(ringing())
        assertTrue(RingController.isHandled(o.id))
    }

    @Test fun lostRaceSaysTooSlow() {
        Stand.loggedIn()
        val o = b.placeOrder("110105")
        val p = page(o)
        // The rival takes the order first. This screen's accept then fails: a toast, no new
        // activity, and the ring stops.
        b.acceptOrder(AlertKit.rival(), o)
        p.click(R.id.btnCallAccept)
        Stand.waitFor { p.isFinishing }
        Stand.waitToast("手慢了，订单已被他人接走")
        assertNull(shadowOf(p).nextStartedActivity)
        assertFalse(ringing())
    }

    @Test fun rejectStopsRingingAndNotification() {
        Stand.loggedIn()
        val o = b.placeOrder("110105")
        // A push ring and its notification are posted first, so the test can show that rejecting
        // removes them.
        RingController.remindPush(app, o.id, o.serviceName, o.address)
        idle()
        assertNotNull(call(o.id))
        val p = page(o)
        p.click(R.id.btnCallReject)
        idle()
        assertTrue(p.isFinishing)
        assertFalse(ringing())
        assertNull(call(o.id))
        // Rejecting leaves the order pending in the backend for others.
        assertEquals("pending", o.status)
    }

    /** A second order while the screen is open replaces the first; accepting then takes the second. */
    @Test fun secondOrderReplacesFirst() {
        val a = Stand.loggedIn()
        val first = b.placeOrder("110105", serviceName = "开锁")
        val second = b.placeOrder("110105", serviceName = "换锁芯")
        val p = page(first)
        // The second order arrives as a new intent to the same screen, which then shows and
        // accepts it; the first stays pending.
        screen!!.newIntent(intent(second))
        idle()
        assertEquals("换锁芯", p.service())
        assertTrue(ringing())
        p.click(R.id.btnCallAccept)
        Stand.waitToast("接单成功")
        assertEquals(a.id, second.locksmithId)
        assertEquals("pending", first.status)
    }
}
