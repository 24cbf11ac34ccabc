package com.syvonor.locksmith.alerts

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.core.TtsAnnouncer
import com.syvonor.locksmith.core.WsClient
import com.syvonor.locksmith.orders.Kit
import com.syvonor.locksmith.push.NotificationHelper
import com.syvonor.locksmith.push.VivoPushReceiver
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.DISTRICTS
import com.syvonor.locksmith.stub.createAccount
import com.syvonor.locksmith.stub.feeds
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers of the alerts tests. */
object AlertKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** Empties the backend and the ringing singletons (they outlive a test), and unhooks an earlier main screen. */
    fun fresh() {
        Stand.fresh()
        WsClient.setOnOrderUpdate {}
        WsClient.setOnReconnected {}
        WsClient.setOnResync {}
        RingController.stopAll(app)
        RingController.clearAllReminded()
        TtsAnnouncer.shutdown()
        idle()
    }

    /** Clears a singleton's throttle stamp that an earlier test in this sandbox left. */
    fun unthrottle(owner: Any, field: String, value: Long) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.setLong(null, value)

    /** Ringing as the user notices it: the phone vibrates. */
    fun ringing() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The posted incoming-order notification, if any. */
    fun call(): Notification? = notifications.allNotifications.firstOrNull { it.channelId == NotificationHelper.CHANNEL_INCOMING }

    /** The incoming-order notification of this order, if posted. */
    fun call(orderId: Long): Notification? = notifications.getNotification(NotificationHelper.CHANNEL_INCOMING, orderId.toInt())

    /** The titles of all posted notifications. */
    fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.sortedBy { it }

    /** The source (ws, push, poll) the notification's page was opened for. */
    fun Notification.src(): String? = shadowOf(contentIntent).savedIntent.getStringExtra("src")

    /** Another locksmith of the same district. */
    fun rival(): Account = Stand.backend.createAccount("李师傅", "110101199001015678", "13800000002", "123456")
        .also { it.district = DISTRICTS.first { d -> d.code == "110105" } }

    private fun fed(a: Account) = Stand.backend.feeds.sockets.containsValue(a.id)

    /** Connects the app's feed and waits until the backend sends [a]'s events to it. */
    fun online(a: Account) = Stand.waitFor(20_000) {
        WsClient.ensureConnected()
        Kit.advance(1)
        fed(a) && WsClient.isOnline()
    }

    /** Connected, then the backend drops the feed: the app has seen the close, its reconnect is pending. */
    fun dropped(a: Account) {
        online(a)
        Stand.backend.feeds.sockets.keys.toList().forEach { Stand.backend.feeds.sockets.remove(it); it.closeSession() }
        Stand.waitFor { !WsClient.isOnline() }
    }

    /** Waits until the backend sends [a]'s events to the feed again, without moving the clock. */
    fun waitFed(a: Account) = Stand.waitFor(10_000) { fed(a) }

    /** A broadcast of the vivo push service to the app's receiver. */
    fun vivo(key: String, value: String) {
        app.sendBroadcast(Intent(app, VivoPushReceiver::class.java).putExtra(key, value))
        idle()
    }
}
