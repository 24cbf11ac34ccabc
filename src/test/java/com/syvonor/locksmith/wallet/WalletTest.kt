package com.syvonor.locksmith.wallet

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.orders.Kit
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.Recharge
import com.syvonor.locksmith.stub.chargeAcceptFee
import com.syvonor.locksmith.stub.markRechargePaid
import com.syvonor.locksmith.stub.placeOrder
import com.syvonor.locksmith.stub.wallet
import com.syvonor.locksmith.stub.wallets
import com.syvonor.locksmith.ui.ContributionActivity
import com.syvonor.locksmith.ui.incentive.IncentiveActivity
import com.syvonor.locksmith.ui.pay.PayDetailActivity
import com.syvonor.locksmith.ui.pay.PayQualificationActivity
import com.syvonor.locksmith.ui.wallet.RechargeActivity
import com.syvonor.locksmith.ui.wallet.WalletHostActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A paid recharge of [amount] for [a], as billing would confirm it. */
fun rechargePaid(a: Account, amount: Double, no: String = "RC-T${a.id}") {
    // The default number is fixed per account, so a second default call for the same account
    // overwrites the stored recharge before it is marked paid.
    val b = Stand.backend
    synchronized(b.lock) { b.wallets.recharges[no] = Recharge(no, a.id, amount, "manual") }
    b.markRechargePaid(no)
}

/** [a] accepts a new order of [phone], charged as the accept route charges it. */
fun accept(a: Account, phone: String = "13900000000", status: String = "accepted") {
    val b = Stand.backend
    // a.district!! throws when the account has no district.
    val o = b.placeOrder(districtCode = a.district!!.code, customerPhone = phone)
    synchronized(b.lock) {
        // The order is made accepted and owned by the account before the fee is charged, then
        // given the requested status. All of this happens under the lock, so no request sees the
        // states in between; a "completed" order is still charged as an accept.
        o.status = "accepted"; o.locksmithId = a.id
        b.chargeAcceptFee(a, o)
        o.status = status
    }
}

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @Before fun setUp() { Stand.fresh() }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test fun walletShowsTheAccountAndOpensItsPages() {
        val a = Stand.loggedIn()
        rechargePaid(a, 100.0)
        accept(a, "13900000001", status = "completed")
        accept(a, "13900000001")                     // the same customer again: bound, 3.99
        val host = Robolectric.buildActivity(WalletHostActivity::class.java).setup().get()
        val v = host.window.decorView
        Stand.waitFor { text(v, R.id.tvPayStatus) == "付费增值权益：已开通" }
        // 100 minus 6.99 for the first accept and 3.99 for the repeat customer gives 89.02; the
        // month fee is 6.99 + 3.99 = 10.98, and 1 completed order of 2 gives 50.0%.
        assertEquals("¥89.02", text(v, R.id.tvBalance))
        assertEquals("¥10.98", text(v, R.id.tvMonthFee))
        assertEquals("2", text(v, R.id.tvTotalOrders))
        assertEquals("50.0%", text(v, R.id.tvCompletionRate))
        assertEquals("当月 1~5 单：新客户 6.99 / 老客户 3.99 元/单 · 第 6 单起统一 3.99", text(v, R.id.tvRate))
        assertEquals("¥89.02", text(v, R.id.tvPrepaidBalance))
        assertEquals("¥100.00", text(v, R.id.tvTotalRecharged))
        assertEquals("1", text(v, R.id.tvContributionPoints))    // the completed order
        val ledger = v.findViewById<RecyclerView>(R.id.recycler)
        // Three ledger rows: the recharge and the two accept fees.
        assertEquals(3, ledger.adapter!!.itemCount)
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt
        // would give null.
        ledger.measure(0, 0); ledger.layout(0, 0, 1000, 2000)
        val first = ledger.getChildAt(0)
        // Newest first: the top row is the latest fee (repeat customer, 3.99), and the recharge is
        // last at index 2.
        assertEquals("接单服务费（老客户）", text(first, R.id.tvReason))
        assertEquals("-3.99", text(first, R.id.tvAmount))
        assertEquals("+100.00", text(ledger.getChildAt(2), R.id.tvAmount))

        mapOf(
            R.id.tvRechargeEntry to RechargeActivity::class, R.id.btnContributionDetail to ContributionActivity::class,
            R.id.cardDividend to ContributionActivity::class, R.id.tvIncentiveEntry to IncentiveActivity::class,
            R.id.btnPayDetail to PayDetailActivity::class, R.id.rowPayQualification to PayQualificationActivity::class,
        ).forEach { (id, target) ->
            v.findViewById<View>(id).performClick()
            // Each check takes its intent off the queue, so every entry is matched to its own
            // click.
            assertEquals(target.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        }
    }

    /** Leaving the wallet while its requests are on the way shows no error and crashes nothing. */
    @Test fun leavingWhileLoading() {
        Stand.loggedIn()
        // Resets the toast count so the final check sees only toasts from this test.
        ShadowToast.reset()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        // Uncaught exceptions on this thread are recorded instead of ending the test, so a crash
        // during teardown shows up in the assertion below.
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            // The backend lock is held through setup to destroy, so no answer can arrive before
            // the screen is gone. Kit.settle() after the lock is released lets the pending answers
            // reach the destroyed screen.
            synchronized(Stand.backend.lock) {
                Robolectric.buildActivity(WalletHostActivity::class.java).setup().pause().stop().destroy()
            }
            Kit.settle()
        } finally { thread.uncaughtExceptionHandler = handler }
        assertEquals(null, crash)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun rechargeEntryShowsWithFeesOnAndTurnsRedBelowTheNextFee() {
        val a = Stand.loggedIn()
        val b = Stand.backend
        val c = Robolectric.buildActivity(WalletHostActivity::class.java).setup()
        val entry = c.get().findViewById<TextView>(R.id.tvRechargeEntry)
        val red = ContextCompat.getColor(c.get(), R.color.red)
        val green = ContextCompat.getColor(c.get(), R.color.green)
        // Optionally sets the balance under the lock. It then marks the entry INVISIBLE and waits
        // for the pause/resume reload to set it to VISIBLE or GONE, so a stale state can't pass
        // the check.
        fun reload(balance: Double? = null) {
            balance?.let { synchronized(b.lock) { b.wallet(a).balance = it } }
            entry.visibility = View.INVISIBLE
            c.pause().resume()
            Stand.waitFor { entry.visibility != View.INVISIBLE }
        }
        Stand.waitFor { entry.visibility == View.VISIBLE }
        assertEquals(red, entry.currentTextColor)           // nothing paid in yet
        repeat(4) { accept(a) }
        // A balance of 5.00 lies between 3.99 and 6.99, so the colour turns green only once the
        // next fee drops to 3.99.
        reload(5.0)
        assertEquals(red, entry.currentTextColor)           // the 5th order costs 6.99
        accept(a)
        reload(5.0)
        assertEquals(green, entry.currentTextColor)         // from the 6th order on: 3.99
        // With fees off the entry hides. With fees on but recharging disabled it hides as well.
        b.wallets.feeSwitch = 0
        reload()
        assertEquals(View.GONE, entry.visibility)
        b.wallets.feeSwitch = 1
        b.wallets.rechargeEnabled = false
        reload()
        assertEquals(View.GONE, entry.visibility)
    }
}
