/*
 * Robolectric checks of the pay screens, each starting from Stand.fresh(). The detail screen's
 * incentive and qualification links must start those screens. The qualification screen must first
 * show its "not opened" defaults while the backend is held, and after start and resume show the
 * backend's answer: status, current mode and one state per channel row.
 */
package com.syvonor.locksmith.wallet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.stub.wallets
import com.syvonor.locksmith.ui.incentive.IncentiveActivity
import com.syvonor.locksmith.ui.pay.PayDetailActivity
import com.syvonor.locksmith.ui.pay.PayQualificationActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayTest {
    @Before fun setUp() { Stand.fresh() }

    @Test fun payDetailLinksToIncentiveAndQualification() {
        val act = Robolectric.buildActivity(PayDetailActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btnIncentiveGuide).performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so the next check sees
        // only the intent the second click starts.
        assertEquals(IncentiveActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        act.findViewById<View>(R.id.rowPayQualification).performClick()
        assertEquals(PayQualificationActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test fun payQualificationShowsDefaultsThenTheBackendsChannels() {
        Stand.loggedIn()
        Stand.backend.wallets.openChannels += "wechat"
        // The backend is held while the screen is created, so its answer can't overtake the defaults.
        val c = synchronized(Stand.backend.lock) { Robolectric.buildActivity(PayQualificationActivity::class.java).create() }
        val act = c.get()
        val status = act.findViewById<TextView>(R.id.tvQualStatus)
        // The screen is only created here and not yet started, so this reads the default text
        // before the backend's answer can land.
        assertEquals("支付资质状态：未开通", status.text)
        c.start().resume()
        Stand.waitFor { status.text == "支付资质状态：已开通" }
        assertEquals("当前可用方式：微信支付", act.findViewById<TextView>(R.id.tvCurrentMode).text)
        val rows = act.findViewById<ViewGroup>(R.id.llChannels)
        // Each channel row is a ViewGroup whose second child holds its state text, read in row
        // order.
        val states = (0 until rows.childCount).map { ((rows.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text }
        assertEquals(listOf("可用", "暂未开通", "可用"), states)
    }
}
