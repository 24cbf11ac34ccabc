/*
 * Robolectric tests of the mall's order-side tabs: order actions by status, after-sales, paging
 * and filter chips, the ledger and the shop price list. Orders are placed through the stub
 * backend's placeMallOrder and moved between states by setting status or calling
 * markMallOrderPaid, so each test has a known state before MallActivity opens. Most actions are
 * reached the same way: tap a row, wait for its detail dialog, open the action list with the
 * neutral button, then choose an entry and answer any prompt. Two tests hold the backend lock so
 * that a request stays in flight while the screen changes.
 */
package com.syvonor.locksmith.mall

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.MallAfterSaleRec
import com.syvonor.locksmith.stub.MallPurchase
import com.syvonor.locksmith.stub.mall
import com.syvonor.locksmith.stub.markMallOrderPaid
import com.syvonor.locksmith.stub.placeMallOrder
import com.syvonor.locksmith.ui.mall.MallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MallOrdersTest {
    private lateinit var me: Account
    private val mall get() = Stand.backend.mall

    @Before fun setUp() { Stand.fresh(); me = Stand.loggedIn() }

    /**
     * The status is written straight onto the order under the backend lock, bypassing the screens.
     * With null the order keeps the status placeMallOrder gave it, which reads pending_payment in
     * the first test.
     */
    private fun order(status: String? = null): MallPurchase = Stand.backend.placeMallOrder(me).also { o ->
        status?.let { synchronized(Stand.backend.lock) { o.status = it } }
    }

    /**
     * Switches the bottom tab and settles so the fragment is attached before it is looked up by
     * tag.
     */
    private fun MallActivity.open(tabId: Int, tag: String) = run {
        findViewById<View>(tabId).performClick(); settle(); tab(tag)
    }

    /** The labels of the latest list dialog. */
    private fun choices(): List<String> = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Types into the text field of the latest dialog and taps its positive button. */
    private fun answer(text: String) {
        // A depth-first search that returns the first EditText in the tree, or null when there is
        // none, which the !! below turns into a failure.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog().window!!.decorView)!!.setText(text)
        clickButton(AlertDialog.BUTTON_POSITIVE)
    }

    /** Opens the row's detail, then its 操作 menu. */
    private fun actionsOf(row: View): List<String> {
        row.performClick()
        waitDialog()
        // The detail dialog's neutral button opens the action list that choices() reads back.
        clickButton(AlertDialog.BUTTON_NEUTRAL)
        return choices()
    }

    @Test fun unpaidOrderIsShippedOrCancelledWithAReason() {
        val o = order()
        val f = openMall().open(R.id.tabOrders, "mall_orders")
        val rv = f.list()
        rv.waitCount(1)
        assertTrue(texts(rv.row(0)).contains("待付款"))
        assertEquals(listOf("发货（标记已发货）", "取消订单", "补记台账（幂等）"), actionsOf(rv.row(0)))
        chooseItem("取消订单")
        // A blank reason is refused, and the order keeps its status.
        answer(" ")
        assertEquals("取消原因不能为空", toast())
        assertEquals("pending_payment", o.status)
        actionsOf(rv.row(0))
        chooseItem("取消订单")
        answer("买错了")
        waitToast("已取消")
        assertEquals("cancelled" to "买错了", o.status to o.cancelReason)
        // Cancelling returns the unit of product 2, so its stock is back at 50.
        assertEquals(50, mall.goods[1].stock)
        Stand.waitFor { texts(rv.row(0)).contains("已取消") }
        // A cancelled order keeps only the ledger action.
        assertEquals(listOf("补记台账（幂等）"), actionsOf(rv.row(0)))
    }

    @Test fun paidOrderIsShippedThenReceived() {
        val o = order()
        Stand.backend.markMallOrderPaid(o.id)
        val f = openMall().open(R.id.tabOrders, "mall_orders")
        val rv = f.list()
        rv.waitCount(1)
        actionsOf(rv.row(0))
        chooseItem("发货")
        // Shipping asks for confirmation before it is applied.
        clickButton(AlertDialog.BUTTON_POSITIVE)
        waitToast("已发货")
        assertEquals(listOf("确认收货", "补记台账（幂等）"), actionsOf(rv.row(0)))
        chooseItem("确认收货")
        waitToast("已确认收货")
        assertEquals("completed", o.status)
    }

    @Test fun afterSaleIsAppliedPerItem() {
        val o = order("completed")
        val f = openMall().open(R.id.tabOrders, "mall_orders")
        val rv = f.list()
        rv.waitCount(1)
        assertEquals(listOf("申请售后（按明细）", "补记台账（幂等）"), actionsOf(rv.row(0)))
        chooseItem("申请售后")
        // After-sale is chosen per order line, then by type, then by reason; the record links the
        // chosen line with type return.
        chooseItem("智能锁 A款 × 1")
        chooseItem("退货退款")
        answer("锁体有划痕")
        waitToast("售后申请已提交")
        val s = mall.afterSales.single()
        assertEquals(listOf(o.lines[0].id, "return", "锁体有划痕"), listOf(s.line.id, s.type, s.reason))
        Stand.waitFor { texts(rv.row(0)).contains("售后中") }
    }

    @Test fun filtersAndReloadsKeepEveryOrderOnce() {
        // 25 orders exceed the first page of 20, so scrolling to row 19 loads a second page of 5.
        repeat(25) { order() }
        Stand.backend.markMallOrderPaid(mall.orders.keys.first())
        val f = openMall().open(R.id.tabOrders, "mall_orders")
        val rv = f.list()
        rv.waitCount(20)
        rv.row(19)
        rv.waitCount(25)
        rv.row(0)
        // Refreshing goes back to a single page of 20. After paging again, 25 distinct order
        // numbers show that no row was duplicated or lost.
        f.pullToRefresh()
        rv.waitCount(20)
        rv.row(19)
        rv.waitCount(25)
        val nos = (0 until 25).map { rv.row(it).findViewById<TextView>(R.id.tvOrderNo).text }
        assertEquals(25, nos.toSet().size)

        val chips = f.find<LinearLayout>(R.id.llFilters)
        // Chip 2 lists only the one order marked paid, and chip 6 matches none.
        chips.getChildAt(2).performClick()
        rv.waitCount(1)
        assertTrue(texts(rv.row(0)).contains("待发货"))
        chips.getChildAt(6).performClick()
        rv.waitCount(0)
        // A chip tapped while the previous chip's page is loading still reloads the list.
        synchronized(Stand.backend.lock) { chips.getChildAt(1).performClick(); chips.getChildAt(2).performClick() }
        rv.waitCount(1)
        assertTrue(texts(rv.row(0)).contains("待发货"))
    }

    @Test fun ledgerShowsEntriesAndTheirPayment() {
        val o = order()
        val m = openMall()
        val orders = m.open(R.id.tabOrders, "mall_orders").list()
        orders.waitCount(1)
        actionsOf(orders.row(0))
        chooseItem("补记台账")
        waitToast("记账已就绪（幂等）")
        // The action writes exactly one ledger entry for the order.
        assertEquals(1, mall.ledger.size)

        val rv = m.open(R.id.tabLedger, "mall_ledger").list()
        rv.waitCount(1)
        assertTrue(texts(rv.row(0)).contains("待确认"))
        // ¥45.00 is the order's 35 of goods plus 10 of shipping.
        assertTrue(texts(rv.row(0)).contains("¥45.00"))
        // Paying afterwards shows in the ledger only after a refresh.
        Stand.backend.markMallOrderPaid(o.id)
        m.tab("mall_ledger").pullToRefresh()
        Stand.waitFor { texts(rv.row(0)).contains("已确认") }
    }

    @Test fun afterSaleIsWithdrawnWhilePending() {
        val o = order("after_sale")
        val s = synchronized(Stand.backend.lock) {
            MallAfterSaleRec(mall.nextId++, o, o.lines[0], "refund", "不需要了").also { mall.afterSales.add(it) }
        }
        val f = openMall().open(R.id.tabAftersales, "mall_after_sales")
        val rv = f.list()
        rv.waitCount(1)
        rv.row(0).performClick()
        waitDialog()
        val msg = dialog().findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(msg.contains("类型：仅退款") && msg.contains("退款金额：¥35.00"))
        clickButton(AlertDialog.BUTTON_NEUTRAL)
        clickButton(AlertDialog.BUTTON_POSITIVE)
        waitToast("已撤回")
        // Withdrawing sets the record's status to 4 and returns the order to completed.
        assertEquals(4 to "completed", s.status to o.status)
        Stand.waitFor { rv.row(0).findViewById<View>(R.id.btnWithdraw).visibility == View.GONE }
        rv.row(0).performClick()
        waitDialog()
        // Once withdrawn, neither the row nor the detail dialog offers to withdraw again.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
    }

    @Test fun shopReloadsAfterItsViewIsRebuiltMidRequest() {
        // With supplier = 0 the mall opens on the shop tab.
        val m = openMall(supplier = 0)
        val f = m.tab("mall_shop")
        f.list().waitCount(20)
        // Under the lock, the refresh started here cannot finish before the view is detached and
        // the price changes. The check below then requires the rebuilt view to show the new price.
        synchronized(Stand.backend.lock) {
            f.pullToRefresh()
            m.supportFragmentManager.beginTransaction().detach(f).commitNow()
            mall.shopPrices[me.id to 1L] = 88.5
        }
        m.supportFragmentManager.beginTransaction().attach(f).commitNow()
        Stand.waitFor { texts(f.list().row(0)).contains("售价 ¥88.50") }
    }

    @Test fun shopPriceIsSetUnlistedOrRefused() {
        val f = openMall(supplier = 0).tab("mall_shop")
        val rv = f.list()
        rv.waitCount(20)
        assertEquals("定价", rv.row(0).findViewById<Button>(R.id.btnPrice).text)
        // Malformed prices are refused with a toast, and nothing is stored.
        for (bad in listOf("1.2.3", "abc")) {
            rv.row(0).findViewById<Button>(R.id.btnPrice).performClick(); settle()
            answer(bad)
            assertEquals("价格格式不正确", toast())
        }
        assertTrue(mall.shopPrices.isEmpty())
        // Tapping the row itself opens the same price prompt as the button.
        rv.row(0).performClick(); settle()
        answer("88.5")
        waitToast("已按 ¥88.50 上架")
        Stand.waitFor { texts(rv.row(0)).contains("售价 ¥88.50/个") }
        assertTrue(texts(rv.row(0)).contains("销售中"))
        assertEquals(88.5, mall.shopPrices[me.id to 1L]!!, 0.0)
        rv.row(0).findViewById<Button>(R.id.btnPrice).performClick(); settle()
        // An empty price unlists the item and removes its key.
        answer("")
        waitToast("已下架（待定价）")
        assertFalse(mall.shopPrices.containsKey(me.id to 1L))
    }
}
