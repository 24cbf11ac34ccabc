/*
 * Tests the keep-alive foreground service and the watchdog alarm that KeepAliveService schedules.
 * syncWithState starts the service and arms the alarm while the account is online and accepting
 * orders. It stops both when the account goes offline or stops accepting. Starting the service, or
 * firing the alarm, reconnects a dropped order feed. The alarm also arms itself again, and order
 * notifications come and go beside the service's own one.
 */
package com.syvonor.locksmith.alerts

import android.app.AlarmManager
import android.app.Notification
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.alerts.AlertKit.app
import com.syvonor.locksmith.alerts.AlertKit.call
import com.syvonor.locksmith.alerts.AlertKit.titles
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.push.KeepAliveService
import com.syvonor.locksmith.push.WsWatchdogReceiver
import com.syvonor.locksmith.stub.placeOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keep-alive foreground service and its watchdog alarm. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    /**
     * The shadow AlarmManager lists scheduled alarms and can fire them.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() { AlertKit.fresh() }

    /**
     * single() fails unless exactly one alarm is scheduled. The result is the class its
     * PendingIntent targets, the watchdog receiver when armed.
     */
    private fun watchdogTarget() = alarms.scheduledAlarms.single().let { shadowOf(it.operation).savedIntent.component?.className }

    /** Online and accepting: the service runs in the foreground and reconnects the feed; offline: it stops with its alarm. */
    @Test fun serviceFollowsWorkState() {
        val a = Stand.loggedIn()
        // The feed is dropped first, so waitFed later shows that the running service reconnected
        // it.
        AlertKit.dropped(a)
        KeepAliveService.syncWithState(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component?.className)
        assertEquals(WsWatchdogReceiver::class.java.name, watchdogTarget())
        // Builds the service from the intent that syncWithState sent, so it starts as the app
        // would start it.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("接单中", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        AlertKit.waitFed(a)
        // The first order (1001) rings and stops beside the service's notification.
        val o = Stand.backend.placeOrder("110105")
        Stand.waitFor { call(o.id) != null }
        // titles() sorts, so the order notification's title comes before the service's title.
        assertEquals(listOf("开锁", "接单中"), titles())
        RingController.stopAll(app, RingController.REASON_REJECT, o.id)
        idle()
        assertEquals(listOf("接单中"), titles())
        // Going offline stops the service and cancels its alarm.
        Session.workStatus = "offline"
        KeepAliveService.syncWithState(app)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /** The watchdog alarm reconnects the feed, starts the service and arms itself again. */
    @Test fun watchdogReconnects() {
        val a = Stand.loggedIn()
        AlertKit.dropped(a)
        KeepAliveService.scheduleWatchdog(app)
        // Firing the armed alarm reconnects the feed, starts the service and leaves exactly one
        // alarm scheduled again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        AlertKit.waitFed(a)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(WsWatchdogReceiver::class.java.name, watchdogTarget())
    }

    /** A watchdog alarm already due when accepting was switched off leaves no alarm behind. */
    @Test fun watchdogTickWhileNotAcceptingDisarms() {
        Stand.loggedIn()
        KeepAliveService.scheduleWatchdog(app)
        // The alarm is captured before accepting is switched off. Sending its stale PendingIntent
        // afterwards must not arm a new one.
        val due = alarms.peekNextScheduledAlarm()!!
        Session.acceptOrders = false
        KeepAliveService.syncWithState(app)
        due.operation!!.send()
        idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
