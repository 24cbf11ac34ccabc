package com.syvonor.locksmith.shortvideo

import android.view.View
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.SvConfig
import com.syvonor.locksmith.core.SvConfig.State
import com.syvonor.locksmith.stub.setShortVideoEnabled
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.shortvideo.Sv3HomeActivity
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SvConfigTest {
    @Before fun setUp() { Stand.fresh(); SvConfig.clear() }
    @After fun tearDown() { SvConfig.clear() }

    private fun fetch(force: Boolean = false) = runBlocking { SvConfig.fetch(force) }

    /** The hall's 今日视频 row shows while short video is on, hides on the refusal, and opens today's videos. */
    @Test fun hallRowFollowsTheSwitch() {
        val a = Stand.loggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val row = main.findViewById<View>(R.id.rowTodayVideo)
        Stand.waitFor { SvConfig.state == State.ON }
        assertEquals(View.VISIBLE, row.visibility)
        row.performClick()
        assertEquals(Sv3HomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        Stand.backend.setShortVideoEnabled(a, false)
        SvConfig.clear()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stand.waitFor { SvConfig.state == State.DISABLED }
        assertEquals(View.GONE, again.findViewById<View>(R.id.rowTodayVideo).visibility)
    }

    @Test fun statesAndCache() {
        val a = Stand.loggedIn()
        assertEquals(State.UNKNOWN, SvConfig.state)
        assertTrue(SvConfig.rowVisible())
        assertTrue(fetch())
        // Switched off on the server: the 60 s cache still answers ON; a forced fetch sees the refusal.
        Stand.backend.setShortVideoEnabled(a, false)
        assertTrue(fetch())
        assertFalse(fetch(force = true))
        assertEquals(State.DISABLED, SvConfig.state)
        assertFalse(SvConfig.rowVisible())
        // Logout clears state and cache: the row shows again until the next answer.
        SvConfig.clear()
        assertTrue(SvConfig.rowVisible())

        // A network error changes nothing and starts no cache window: the next fetch asks at once.
        val good = Session.baseUrl
        Session.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertFalse(fetch())
        assertEquals(State.UNKNOWN, SvConfig.state)
        Session.baseUrl = good
        assertFalse(fetch())
        assertEquals(State.DISABLED, SvConfig.state)
        // A network error after a refusal keeps DISABLED.
        Session.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertFalse(fetch(force = true))
        assertEquals(State.DISABLED, SvConfig.state)
    }
}
