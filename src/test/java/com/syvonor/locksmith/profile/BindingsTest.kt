/*
 * Checks MyBindingsActivity, which lists customer bindings as child views of a LinearLayout. The
 * top-level order helper seeds closed orders straight into the backend stub. The tests open the
 * screen, read its rows, and charge fees through the wallet accept helper to see which fee each
 * binding leads to. They also unbind through a confirm dialog and page with load more. tokenValid,
 * from ProfileTest in the same package, makes backend calls fail for the error paths.
 */
package com.syvonor.locksmith.profile

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.account.dialogOf
import com.syvonor.locksmith.account.toastOf
import com.syvonor.locksmith.orders.Kit
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.Order
import com.syvonor.locksmith.stub.placeOrder
import com.syvonor.locksmith.stub.wallet
import com.syvonor.locksmith.ui.binding.MyBindingsActivity
import com.syvonor.locksmith.wallet.accept
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime

/** A customer's order of [phone] in [a]'s district, closed as [status] (by [a] when completed). */
fun order(a: Account, phone: String, status: String = "completed"): Order {
    val b = Stand.backend
    val o = b.placeOrder(districtCode = a.district!!.code, customerPhone = phone)
    // Status, taker and completion time change in one locked block. Backend work holding the same
    // lock therefore never sees a completed order without its locksmith.
    synchronized(b.lock) {
        o.status = status
        if (status == "completed") { o.locksmithId = a.id; o.completedAt = LocalDateTime.now() }
    }
    return o
}

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private lateinit var acc: Account

    @Before fun setUp() {
        Stand.fresh()
        acc = Stand.loggedIn()
    }

    private fun open() = Robolectric.buildActivity(MyBindingsActivity::class.java).setup().get()
    private fun MyBindingsActivity.rows() = findViewById<LinearLayout>(R.id.listContainer)
    private fun MyBindingsActivity.row(i: Int) = rows().getChildAt(i)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The newest ledger entry's amount, read under the backend lock; fees are recorded as negative
     * amounts.
     */
    private fun lastFee() = synchronized(Stand.backend.lock) { Stand.backend.wallet(acc).ledger.last().amount }

    @Test fun listsStatusesAndUnbindsWhichTheFeesFollow() {
        order(acc, "13900000001")
        order(acc, "13900000002")
        repeat(3) { order(acc, "13900000002", status = "timeout") }   // three unanswered: unbound
        val a = open()
        // One row per customer phone, so the five orders make two rows.
        Stand.waitFor { a.rows().childCount == 2 }
        val lapsed = a.row(0)
        // The masked phone keeps the first three and the last four digits.
        assertEquals("139****0002", lapsed.text(R.id.tvPhone))
        assertEquals("超时自动解绑", lapsed.text(R.id.tvStatus))
        assertEquals(ContextCompat.getColor(a, R.color.red), lapsed.findViewById<TextView>(R.id.tvStatus).currentTextColor)
        assertEquals("超时未接 3 次", lapsed.text(R.id.tvTimeoutMiss))
        assertEquals(View.GONE, lapsed.findViewById<View>(R.id.btnUnbind).visibility)
        val bound = a.row(1)
        assertEquals("北京市", bound.text(R.id.tvDistrict))
        assertEquals("已绑定", bound.text(R.id.tvStatus))
        assertEquals(View.GONE, bound.findViewById<View>(R.id.tvTimeoutMiss).visibility)
        assertEquals(true, bound.text(R.id.tvFirstCompleted).startsWith("首单完成：20"))

        // The bound customer costs the bound fee; the lapsed one the new-customer fee.
        accept(acc, "13900000001")
        assertEquals(-3.99, lastFee(), 1e-9)
        accept(acc, "13900000002")
        assertEquals(-6.99, lastFee(), 1e-9)

        // dialogOf returns the dialog the click opened, and its positive button confirms. The row
        // then stays in the list with a new status.
        val confirm = dialogOf { bound.findViewById<View>(R.id.btnUnbind).performClick() } as AlertDialog
        assertEquals("已解绑", toastOf { confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        Stand.waitFor { a.rows().childCount == 2 && a.row(1).text(R.id.tvStatus) == "已手动解绑" }
        assertEquals(View.GONE, a.row(1).findViewById<View>(R.id.btnUnbind).visibility)
        accept(acc, "13900000001")
        // After manual unbinding, the same customer is charged the new-customer amount, like the
        // lapsed one.
        assertEquals(-6.99, lastFee(), 1e-9)
    }

    @Test fun loadsMoreUpToTotalAndShowsErrors() {
        // 25 distinct phones from 13900000101 to 13900000125, each bound by a completed order.
        for (i in 1..25) order(acc, "139000001%02d".format(i))
        val a = open()
        val more = a.findViewById<View>(R.id.tvLoadMore)
        Stand.waitFor { a.rows().childCount == 20 }
        assertEquals(View.VISIBLE, more.visibility)
        // The first page holds 20 rows and starts with the last-seeded customer.
        assertEquals("139****0125", a.row(0).text(R.id.tvPhone))

        // A failed "load more" keeps the rows and tells why.
        acc.tokenValid(false)
        assertEquals("登录已失效，请重新登录", toastOf { more.performClick() })
        assertEquals(20, a.rows().childCount)
        acc.tokenValid(true)
        // Two taps before the page arrives. The settle below checks that the count stays 25 rather
        // than gaining a duplicate page.
        repeat(2) { more.performClick() }   // tapped again while the page loads: it comes once
        Stand.waitFor { a.rows().childCount == 25 }
        Kit.settle()
        assertEquals(25, a.rows().childCount)
        // Load more hides once all 25 are shown.
        assertEquals(View.GONE, more.visibility)

        acc.tokenValid(false)
        // A first load that fails shows the error view, not the empty view, and no rows.
        val failed = open()
        Stand.waitFor { failed.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals(View.GONE, failed.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(0, failed.rows().childCount)
    }
}
