package com.syvonor.locksmith.wallet

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.stub.Recharge
import com.syvonor.locksmith.stub.markRechargePaid
import com.syvonor.locksmith.stub.wallets
import com.syvonor.locksmith.ui.wallet.RechargeActivity
import com.syvonor.locksmith.ui.wallet.RechargeOrdersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    @Before fun setUp() { Stand.fresh() }

    /**
     * Waits until the minimum-amount line turns visible, the sign the screen's settings have
     * loaded; the tests rely on the chips being built by then.
     */
    private fun open(): RechargeActivity {
        val act = Robolectric.buildActivity(RechargeActivity::class.java).setup().get()
        Stand.waitFor { act.findViewById<View>(R.id.tvMinAmount).visibility == View.VISIBLE }
        return act
    }

    /**
     * Flattens the amount rows into their TextView chips, row by row and left to right; any child
     * that is not a TextView is skipped.
     */
    private fun chips(act: RechargeActivity): List<TextView> {
        val rows = act.findViewById<ViewGroup>(R.id.llAmounts)
        return (0 until rows.childCount).flatMap { r ->
            val row = rows.getChildAt(r) as ViewGroup
            (0 until row.childCount).mapNotNull { row.getChildAt(it) as? TextView }
        }
    }

    private fun text(act: RechargeActivity, id: Int) = act.findViewById<TextView>(id).text.toString()

    @Test fun rechargeCreatesAnUnpaidOrderUntilBillingConfirmsIt() {
        val a = Stand.loggedIn()
        val act = open()
        chips(act).first { it.text == "¥100" }.performClick()
        act.btnSubmit.performClick()
        Stand.waitFor { act.findViewById<View>(R.id.llPending).visibility == View.VISIBLE }
        // single() fails unless exactly one order exists, so a double submit would also fail here.
        val order = Stand.backend.wallets.recharges.values.single()
        assertEquals(a.id, order.accountId)
        assertEquals(100.0, order.amount, 0.0)
        assertEquals("状态：待支付", text(act, R.id.tvOrderStatus))
        assertTrue(text(act, R.id.tvGuideLines).contains(order.orderNo))

        // The first refresh comes before the backend marks the order paid, so it must report the
        // order still pending; only the second refresh sees the payment.
        act.findViewById<View>(R.id.btnRefreshPay).performClick()
        Stand.waitFor { ShadowToast.getTextOfLatestToast() == "当前状态：待支付" }
        Stand.backend.markRechargePaid(order.orderNo)
        act.findViewById<View>(R.id.btnRefreshPay).performClick()
        // The balance equals the one paid order, 100 shown as ¥100.00.
        Stand.waitFor { text(act, R.id.tvRechargeBalance) == "当前余额：¥100.00" }
        assertEquals("状态：已到账", text(act, R.id.tvOrderStatus))
        assertEquals("已到账，余额已更新", ShadowToast.getTextOfLatestToast())
    }

    @Test fun amountChecksAndTheRechargeSwitch() {
        Stand.loggedIn()
        Stand.backend.wallets.amountOptions = listOf(60.0, 120.0, 99.5)
        val act = open()
        // Chip labels keep the backend's order, not sorted. Whole amounts drop the decimals (60
        // gives ¥60) and others keep two (99.5 gives ¥99.50).
        assertEquals(listOf("¥60", "¥120", "¥99.50"), chips(act).map { it.text.toString() })
        assertEquals("最低充值金额：¥50.00", text(act, R.id.tvMinAmount))
        val custom = act.findViewById<EditText>(R.id.etCustomAmount)
        fun submitSays(input: String, toast: String) {
            custom.setText(input)
            act.btnSubmit.performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Empty and zero input give the same prompt; 30 is below the ¥50.00 minimum shown above.
        submitSays("", "请输入充值金额")
        submitSays("0", "请输入充值金额")
        submitSays("30", "充值金额不能低于 ¥50.00")
        // None of the three refused inputs may reach the backend.
        assertTrue(Stand.backend.wallets.recharges.isEmpty())

        val chip = chips(act)[0]
        chip.performClick()
        assertTrue(chip.isSelected)
        custom.setText("70")                       // typing drops the chip; the typed amount is sent
        assertFalse(chip.isSelected)
        act.btnSubmit.performClick()
        Stand.waitFor { Stand.backend.wallets.recharges.isNotEmpty() }
        // 70 is sent, not the 60 of the chip that was selected first.
        assertEquals(70.0, Stand.backend.wallets.recharges.values.single().amount, 0.0)

        // A second screen is opened with recharging switched off; it must show the free tip and
        // disable submit.
        Stand.backend.wallets.rechargeEnabled = false
        val closed = open()
        Stand.waitFor { closed.findViewById<View>(R.id.tvFreeTip).visibility == View.VISIBLE }
        assertFalse(closed.btnSubmit.isEnabled)
    }

    @Test fun rechargeRecordsPageByTwenty() {
        val a = Stand.loggedIn()
        val b = Stand.backend
        // Inserted under the backend lock. Amounts run from 51 to 95 for RC1 to RC45.
        synchronized(b.lock) { (1..45).forEach { b.wallets.recharges["RC$it"] = Recharge("RC$it", a.id, 50.0 + it, "manual") } }
        b.markRechargePaid("RC45")
        val act = Robolectric.buildActivity(RechargeOrdersActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.recycler)
        Stand.waitFor { act.adapter.itemCount == 20 }
        // Scrolls repeatedly until each next page lands. With 45 records the pages of 20 give 20,
        // then 40, then 45.
        for (n in listOf(40, 45)) Stand.waitFor { list.scrollBy(0, 3000); act.adapter.itemCount == n }
        // One more scroll past the last page must end loading with the count still 45 and hasMore
        // false.
        list.scrollBy(0, 3000)
        Stand.waitFor { !act.loading }
        assertEquals(45, act.adapter.itemCount)
        assertFalse(act.hasMore)

        list.scrollToPosition(0)
        Stand.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // RC45 is the only paid order, so its status in the first row shows it sorts first.
        assertEquals("已到账", row.findViewById<TextView>(R.id.tvStatus).text)    // newest first
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("订单号：RC45"))
    }
}
