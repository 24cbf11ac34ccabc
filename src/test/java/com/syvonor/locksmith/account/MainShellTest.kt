/*
 * Checks the bottom-navigation shell of MainActivity for a logged-in session. setUp resets the
 * backend, logs in and clears MallConfig, so each build fetches the mall setting again. One test
 * shows the mall item appearing when the backend offers a mall; picking it starts MallActivity
 * while the selection stays on the hall. With both mall flags at zero the item stays hidden. The
 * other test sends the keep-alive notification's intent to the running activity and expects it to
 * go back from the profile tab to the hall fragment.
 */
package com.syvonor.locksmith.account

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import com.syvonor.locksmith.core.MallConfig
import com.syvonor.locksmith.push.KeepAliveService
import com.syvonor.locksmith.stub.accounts
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.mall.MallActivity
import com.syvonor.locksmith.ui.order.PendingOrdersFragment
import com.syvonor.locksmith.ui.profile.ProfileFragment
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
class MainShellTest {
    @Before fun setUp() {
        Stand.fresh()
        Stand.loggedIn()
        MallConfig.clear()
    }

    @Test fun mallItemFollowsConfigAndOpensMall() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        val mall = nav.menu.findItem(R.id.nav_mall)
        // The item becomes visible only after the mall setting arrives asynchronously, so the test
        // polls instead of asserting at once.
        Stand.waitFor { mall.isVisible }
        nav.selectedItemId = R.id.nav_mall
        assertEquals(MallActivity::class.java.name, nextStarted(main))
        // Picking the mall opens another screen and leaves the hall selected.
        assertEquals(R.id.nav_hall, nav.selectedItemId)

        // The cache is cleared again so the second activity fetches the new setting, in which both
        // the supplier mall and the own shop are off.
        MallConfig.clear()
        Stand.backend.accounts.supplierMall = 0
        Stand.backend.accounts.myShop = 0
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the cached config, then idling the main looper, lets the menu update run
        // before visibility is checked.
        Stand.waitFor { MallConfig.cached != null }
        idle()
        assertFalse(closed.findViewById<BottomNavigationView>(R.id.bottomNav).menu.findItem(R.id.nav_mall).isVisible)
    }

    /** The keep-alive notification ("接单中") brings the running main screen back to the hall. */
    @Test fun keepAliveNotificationReturnsToHall() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = ctl.get().findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_profile
        idle()
        assertTrue(ctl.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ProfileFragment)

        val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
        // Unwraps the foreground notification's PendingIntent to reach the Intent a tap would
        // send.
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // newIntent delivers the tap to the existing activity, so this tests the running screen's
        // handling and not a fresh launch.
        ctl.newIntent(tap)
        idle()
        assertEquals(R.id.nav_hall, nav.selectedItemId)
        assertTrue(ctl.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PendingOrdersFragment)
    }
}
