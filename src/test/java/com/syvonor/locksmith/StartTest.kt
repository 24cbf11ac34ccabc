package com.syvonor.locksmith

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.ui.LoginActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.RegisterActivity
import com.syvonor.locksmith.ui.SplashActivity
import com.syvonor.locksmith.stub.placeOrder
import com.syvonor.locksmith.ui.order.PendingOrdersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() { Stand.fresh() }

    /** Where the splash screen sends the user after its delay. */
    private fun landing(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock by 800 ms so that the splash's delayed routing runs.
        // The started activity is then read from the shadow, which gives null if nothing was
        // started.
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    /** The README's start: SplashActivity pointed at -Dlocksmith.baseUrl (else the in-process backend). */
    @Test fun start() {
        // The base URL set by Stand.fresh is replaced only when this property is given.
        System.getProperty("locksmith.baseUrl")?.let { Session.baseUrl = it }
        val target = landing()
        println("SplashActivity (backend ${Session.baseUrl}) landed on: $target")
        assertEquals(LoginActivity::class.java.name, target)
    }

    @Test fun splashRoutesBySession() {
        // A saved login with 0 as its final argument sends the splash to registration. Turning
        // profileCompleted on afterwards, with the same session, sends it to the main screen.
        Session.saveLogin("t", 1, "n", "13800000001", "pending", 1, 0)
        assertEquals(RegisterActivity::class.java.name, landing())
        Session.profileCompleted = true
        assertEquals(MainActivity::class.java.name, landing())
    }

    @Test fun mainShowsTheHall() {
        val a = Stand.loggedIn()
        // The order is placed in the logged-in account's own district, so the hall list should
        // show exactly this one order.
        Stand.backend.placeOrder(districtCode = a.district!!.code)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals(R.id.nav_hall, nav.selectedItemId)
        val hall = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        assertTrue(hall is PendingOrdersFragment)
        val recycler = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        // The list fills only after a network answer arrives on another thread, so this waits
        // while running the main looper.
        Stand.waitFor { (recycler.adapter?.itemCount ?: 0) == 1 }
        // Takes the activity through its teardown at the end of the test.
        ctl.pause().stop().destroy()
    }
}
