/*
 * Drives RingController under Robolectric and checks what a ring produces and the rules it keeps.
 * Those outputs are the incoming-call page and its extras, the call notification, ringtone audio
 * focus, the spoken line, the overlay, the wake lock, the 30-second stop, per-order dedup with a
 * push debounce, the online and accept switches, and the stop broadcast. Time moves only through
 * Kit.advance, and work the ring posts runs when idle() is called. AlertKit's ringing() and call()
 * are read to see whether a ring is active and what notification it posted.
 */
package com.syvonor.locksmith.alerts

import android.app.Notification
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.widget.TextView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.alerts.AlertKit.app
import com.syvonor.locksmith.alerts.AlertKit.call
import com.syvonor.locksmith.alerts.AlertKit.ringing
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.core.RingStopReceiver
import com.syvonor.locksmith.core.RingStopReceiverPush
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.orders.Kit
import com.syvonor.locksmith.push.OverlayKeeper
import com.syvonor.locksmith.push.RingDiag
import com.syvonor.locksmith.ui.IncomingCallActivity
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
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech

/** Ringing for a new order and the rules it keeps. */
@RunWith(RobolectricTestRunner::class)
class RingTest {
    /**
     * Every test gets overlay permission, so the ring can take its overlay path; the diagnosis
     * check below expects "悬浮窗：true" for that reason.
     */
    @Before fun setUp() {
        AlertKit.fresh()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Reads the usage from the last audio focus request the shadow AudioManager saw; the chain
     * yields null when no focus was requested, so the equality check fails instead of throwing.
     */
    private fun focusUsage() =
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest?.audioFocusRequest?.audioAttributes?.usage

    @Test fun newOrderRingsWithPageNotificationSoundAndSpeech() {
        // remindPush returns true when it accepts the ring; the page, notification and focus are
        // read only after idle() has run the work the ring posted.
        assertTrue(RingController.remindPush(app, 7, "换锁芯", "幸福小区 3 栋 502"))
        idle()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, page.component?.className)
        assertEquals(7L, page.getLongExtra("order_id", 0))
        assertEquals("换锁芯", page.getStringExtra("order_title"))
        assertEquals("幸福小区 3 栋 502", page.getStringExtra("order_body"))
        val n = call()!!
        assertEquals("换锁芯", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.fullScreenIntent)
        assertTrue(ringing())
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, focusUsage())
        // The speech engine comes up after the ring: the line waits for it.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // Fires the engine's init callback by hand; the spoken-text check passes only because the
        // line was held until this SUCCESS arrived.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("新订单，换锁芯，请及时抢单", shadowOf(tts).lastSpokenText)
        // The page opens on the order and the ring diagnosis records it.
        val shown = Robolectric.buildActivity(IncomingCallActivity::class.java, page).setup()
        assertEquals("换锁芯", shown.get().findViewById<TextView>(R.id.tvCallService).text)
        val diag = RingDiag.text(app)
        // The whole diagnosis is passed as the assertion message, so a failing fact shows the full
        // text it was searched in.
        for (fact in listOf(
            "已拉起（订单 7 全屏页已显示）", "屏幕：on　锁屏：false", "SDK 35） / 其他品牌", "振铃渠道：incoming_order（系统重要度 4，",
            "全屏通知权限：false　悬浮窗：true　通知总开关：true", "路径：overlay_start",
        )) assertTrue(diag, diag.contains(fact))
        // Ends the shown page's lifecycle through pause, stop and destroy.
        shown.pause().stop().destroy()
    }

    @Test fun ringStopsAfter30Seconds() {
        RingController.remindPoll(app, 8, "开锁", "幸福小区")
        idle()
        // The page has not shown after 1.6 s: the overlay goes up and the page is started again.
        Kit.advance(2)
        assertTrue(OverlayKeeper.isShowing)
        // generateSequence stops at the first null, so this drains every start since the ring: the
        // first start plus the one restart after 1.6 s, giving 2.
        assertEquals(2, generateSequence { shadowOf(app).nextStartedActivity }.count())
        // 2 + 27 = 29 seconds in, the ring is still on; the next second reaches 30 and ends it,
        // taking the overlay down and abandoning audio focus.
        Kit.advance(27)
        assertTrue(ringing())
        Kit.advance(1)
        assertFalse(ringing())
        assertFalse(OverlayKeeper.isShowing)
        assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)
    }

    /** With the screen off, the overlay shows and the ring's wake lock is held while an order rings, also one that overrides another. */
    @Test fun overlayAndWakeLockLastTheRing() {
        // Screen off: each ring must hold a wake lock while it lasts.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        for (order in listOf(11L, 12L)) {
            RingController.remindPoll(app, order, "开锁", "a")
            idle()
            // Checked after each order, so order 12, which overrides 11, must still leave the
            // overlay up and the latest wake lock held.
            assertTrue(OverlayKeeper.isShowing && ShadowPowerManager.getLatestWakeLock().isHeld)
        }
        // Rejecting the order now ringing ends everything: the overlay goes and the wake lock is
        // released.
        RingController.stopAll(app, RingController.REASON_REJECT, 12)
        idle()
        assertFalse(OverlayKeeper.isShowing || ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    /** Each order rings once; push may ring it again only 10 s after its last ring; a handled order never. */
    @Test fun oneRingPerOrderAndPushDebounce() {
        // Trace: at 0 s poll rings 9, and a second poll or push is refused; at 9 s push is still
        // refused; at 10 s push rings again and restarts the 10 s window; after markHandled every
        // push is refused until clearReminded lets poll ring it anew.
        assertTrue(RingController.remindPoll(app, 9, "开锁", "a"))
        assertFalse(RingController.remindPoll(app, 9, "开锁", "a"))
        assertFalse(RingController.remindPush(app, 9, "开锁", "a"))
        Kit.advance(9)
        assertFalse(RingController.remindPush(app, 9, "开锁", "a"))
        Kit.advance(1)
        assertTrue(RingController.remindPush(app, 9, "开锁", "a"))
        assertFalse(RingController.remindPush(app, 9, "开锁", "a"))
        RingController.markHandled(9)
        idle()
        assertFalse(ringing())
        Kit.advance(10)
        assertFalse(RingController.remindPush(app, 9, "开锁", "a"))
        RingController.clearReminded(9)
        assertTrue(RingController.remindPoll(app, 9, "开锁", "a"))
    }

    /** Only an online locksmith who accepts orders is rung; the line is spoken only when enabled. */
    @Test fun canRingAndSpeechSwitch() {
        // Offline refuses both paths before anything is posted.
        Session.workStatus = "offline"
        assertFalse(RingController.remindPush(app, 10, "开锁", "a"))
        assertFalse(RingController.remindPoll(app, 10, "开锁", "a"))
        Session.workStatus = "online"
        Session.acceptOrders = false
        // Not accepting orders refuses the ring, and no call notification appears.
        assertFalse(RingController.remindPush(app, 10, "开锁", "a"))
        idle()
        assertNull(call())
        Session.acceptOrders = true
        // With speech off, the ring still happens but no TextToSpeech instance is ever created.
        Session.ttsEnabled = false
        assertTrue(RingController.remindPoll(app, 10, "开锁", "a"))
        idle()
        assertTrue(ringing())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /** STOP_RING reaches both receivers and each one stops the ring; stopAll sends it and clears the notification. */
    @Test fun stopBroadcast() {
        val stop = Intent(RingController.ACTION_STOP_RING)
        // Both receivers are registered for STOP_RING; the check compares the set of classes the
        // shadow resolves for the intent.
        assertEquals(
            setOf(RingStopReceiver::class.java, RingStopReceiverPush::class.java),
            shadowOf(app).getReceiversForIntent(stop).map { it.javaClass }.toSet(),
        )
        // Each receiver gets its own ring, orders 20 and 21, and is called directly through
        // onReceive; the receiver's name labels a failure.
        for ((i, receiver) in listOf(RingStopReceiver(), RingStopReceiverPush()).withIndex()) {
            RingController.remindPoll(app, 20L + i, "开锁", "a")
            idle()
            assertTrue(ringing())
            receiver.onReceive(app, stop)
            idle()
            assertFalse(receiver.javaClass.simpleName, ringing())
        }
        RingController.remindPoll(app, 30, "开锁", "a")
        idle()
        RingController.stopAll(app, RingController.REASON_REJECT, 30)
        idle()
        assertFalse(ringing())
        assertNull(AlertKit.call(30))
        // stopAll also broadcasts STOP_RING limited to the app's own package.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == RingController.ACTION_STOP_RING && it.`package` == app.packageName })
    }
}
