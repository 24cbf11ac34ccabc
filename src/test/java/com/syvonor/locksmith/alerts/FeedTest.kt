package com.syvonor.locksmith.alerts

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvonor.locksmith.LocksmithApp
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.alerts.AlertKit.app
import com.syvonor.locksmith.alerts.AlertKit.call
import com.syvonor.locksmith.alerts.AlertKit.ringing
import com.syvonor.locksmith.alerts.AlertKit.src
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.WorkStatusRepo
import com.syvonor.locksmith.core.WsClient
import com.syvonor.locksmith.orders.Kit
import com.syvonor.locksmith.stub.acceptOrder
import com.syvonor.locksmith.stub.feeds
import com.syvonor.locksmith.stub.placeOrder
import com.syvonor.locksmith.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The WebSocket order feed, its reconnect, and the reconcile after a restart. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val b get() = Stand.backend

    @Before fun setUp() { AlertKit.fresh() }

    /** A placed order rings (source ws), taken by another it stops, a change of one's own order calls the hook. */
    @Test fun feedRingsStopsAndUpdates() {
        val a = Stand.loggedIn()
        val mine = b.placeOrder("110105")
        b.acceptOrder(a, mine)
        AlertKit.online(a)
        var updates = 0
        WsClient.setOnOrderUpdate { updates++ }
        val o = b.placeOrder("110105", serviceName = "换锁芯")
        Stand.waitFor { call(o.id) != null && updates == 1 }
        assertEquals("ws", call(o.id)!!.src())
        assertTrue(ringing())
        b.acceptOrder(AlertKit.rival(), o)
        Stand.waitFor { call(o.id) == null && updates == 2 }
        assertTrue(!ringing() && RingController.isHandled(o.id))
        runBlocking { ApiClient.service.arriveOrder(mine.id) }
        Stand.waitFor { updates == 3 }
    }

    /** After the feed drops and comes back, the main screen resyncs and rings the order it missed. */
    @Test fun reconnectResyncs() {
        val a = Stand.loggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AlertKit.dropped(a)
        val o = b.placeOrder("110105")
        Stand.waitFor(10_000) { Kit.advance(1); WsClient.isOnline() }
        Stand.waitToast("有 1 个漏单待抢")
        Stand.waitFor { call(o.id)?.src() == "poll" }
        main.pause().stop().destroy()
    }

    /** The feed serves only the logged-in account: another login connects with its own token; after logout nothing rings from it and it closes. */
    @Test fun feedFollowsTheAccount() {
        val a = Stand.loggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AlertKit.online(a)
        main.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_profile
        idle()
        main.get().findViewById<View>(R.id.btnLogout).performClick()
        main.pause().stop().destroy()
        val c = Stand.loggedIn(phone = "13800000003", district = "110101")
        AlertKit.online(c)
        val theirs = b.placeOrder("110105")
        val mine = b.placeOrder("110101")
        Stand.waitFor { call(mine.id) != null }
        assertNull(call(theirs.id))
        Session.logout()
        val late = b.placeOrder("110101")
        Stand.waitFor { b.feeds.sockets.isEmpty() }
        assertNull(call(late.id))
    }

    /** A resync whose pending list doesn't come (the network is down) leaves the ringing order alone. */
    @Test fun failedResyncKeepsTheRing() {
        Stand.loggedIn()
        val o = b.placeOrder("110105")
        fun resync(done: Int) {
            WorkStatusRepo.resyncAsync(app, false)
            Stand.waitFor { ShadowLog.getLogsForTag("WorkStatusRepo").count { it.msg.startsWith("resync done") } == done }
            idle()
        }
        resync(1)
        assertTrue(ringing() && call(o.id) != null)
        Kit.advance(21)
        Session.baseUrl = "http://127.0.0.1:1/"
        resync(2)
        assertTrue(ringing() && !RingController.isHandled(o.id))
    }

    /** On a restart, a ring left for an order someone else took meanwhile stops. */
    @Test fun restartReconcilesTheRing() {
        Stand.loggedIn()
        val o = b.placeOrder("110105")
        RingController.remindPush(app, o.id, o.serviceName, o.address)
        idle()
        b.feeds.sockets.clear() // the app is gone: no feed hears the order go
        b.acceptOrder(AlertKit.rival(), o)
        AlertKit.unthrottle(RingController, "lastReconcileAt", 0L)
        (app as LocksmithApp).onCreate()
        Stand.waitFor { call(o.id) == null && !ringing() }
        assertTrue(RingController.isHandled(o.id))
    }
}
