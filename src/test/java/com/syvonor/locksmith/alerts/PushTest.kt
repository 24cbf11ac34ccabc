package com.syvonor.locksmith.alerts

import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.alerts.AlertKit.app
import com.syvonor.locksmith.alerts.AlertKit.call
import com.syvonor.locksmith.alerts.AlertKit.ringing
import com.syvonor.locksmith.alerts.AlertKit.src
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.push.PushBootstrap
import com.syvonor.locksmith.stub.placeOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/** Vendor push: SDK init, token report, pass-through order messages. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val b get() = Stand.backend

    @Before fun setUp() { AlertKit.fresh() }

    /** Starts the vendor push as the app does, past the throttle an earlier test left. */
    private fun initPush() {
        AlertKit.unthrottle(PushBootstrap, "lastRefreshMs", Long.MIN_VALUE / 2)
        PushBootstrap.refreshAndInit(app)
    }

    /** OPPO: the credentials come from push-config; the SDK's callback reports the new id. */
    @Test fun oppoReportsItsToken() {
        ShadowBuild.setManufacturer("OPPO")
        val a = Stand.loggedIn()
        initPush()
        Stand.waitFor(15_000) { a.pushTokens["oppo"] != null }
        assertTrue(a.pushTokens["oppo"]!!.startsWith("oppo-"))
        assertEquals("oppo-app-secret", PushBootstrap.cached(app, "oppo")?.appSecret)
    }

    /** vivo: a registration id that could not be reported (logged out) is kept and reported on the next init. */
    @Test fun vivoTokenKeptAndRetried() {
        ShadowBuild.setManufacturer("vivo")
        AlertKit.vivo("reg_id", "vivo-reg-1")
        Stand.waitFor(15_000) { ShadowLog.getLogsForTag("VendorPush").any { it.msg.contains("rejected: vivo") } }
        val a = Stand.loggedIn()
        assertTrue(a.pushTokens.isEmpty())
        initPush()
        Stand.waitFor(15_000) { a.pushTokens["vivo"] == "vivo-reg-1" }
    }

    /** A pass-through order message rings (source push); order_closed for another order leaves it ringing, for it stops it. */
    @Test fun vivoMessageRingsAndClosedStops() {
        Stand.loggedIn()
        val (o, other) = List(2) { b.placeOrder("110105", serviceName = "换锁芯") }
        for (id in listOf(other.id, o.id)) {
            AlertKit.vivo("message", """{"type":"order_broadcast","order":{"id":$id,"service_name":"换锁芯","address":"幸福小区"}}""")
        }
        assertEquals("push", call(o.id)?.src())
        AlertKit.vivo("message", """{"type":"order_closed","order_id":${other.id}}""")
        assertTrue(ringing())
        assertNull(call(other.id))
        AlertKit.vivo("message", """{"type":"order_closed","order_id":${o.id}}""")
        assertFalse(ringing())
        assertNull(call(o.id))
        assertTrue(RingController.isHandled(o.id))
    }
}
