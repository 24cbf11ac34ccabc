/*
 * Robolectric tests of the mall's buying flow: the cart tab, the checkout screen reached from the
 * cart or by a direct buy, and the address screen in its pick and manage modes. Each test starts
 * from Stand.fresh() with a logged-in account. It seeds cart lines and addresses straight into the
 * stub backend's mall state, then drives the screens through their views. It checks both what they
 * show and how backend state changed. Results between activities are handed back by hand with
 * receiveResult, and the MallKit helpers supply row lookup, dialog access and settling.
 */
package com.syvonor.locksmith.mall

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.MallAddr
import com.syvonor.locksmith.stub.MallCartLine
import com.syvonor.locksmith.stub.mall
import com.syvonor.locksmith.ui.mall.MallAddressActivity
import com.syvonor.locksmith.ui.mall.MallCheckoutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MallBuyTest {
    /**
     * The logged-in account set in setUp; every seeded cart line and address is created under its
     * id.
     */
    private lateinit var me: Account
    /**
     * A getter, so each use reads Stand.backend.mall again instead of keeping the backend that
     * existed when the test object was built.
     */
    private val mall get() = Stand.backend.mall

    @Before fun setUp() { Stand.fresh(); me = Stand.loggedIn() }

    /**
     * Product ids are 1-based, so productId 1 maps to goods[0]. The shared nextId counter is
     * bumped under the backend lock, so any backend work that takes the same lock cannot
     * interleave with it.
     */
    private fun inCart(productId: Long, qty: Int, spec: String? = null) = synchronized(Stand.backend.lock) {
        MallCartLine(mall.nextId++, me.id, mall.goods[productId.toInt() - 1], spec, qty).also { mall.cart.add(it) }
    }

    /**
     * Only the contact name and the default flag vary; phone, city and detail are fixed. The lock
     * keeps nextId and the address list consistent with backend work.
     */
    private fun address(name: String, default: Boolean) = synchronized(Stand.backend.lock) {
        MallAddr(mall.nextId++, me.id).also {
            it.fields = mapOf("contact_name" to name, "contact_phone" to "13900000002", "city" to "北京市", "detail" to "建国路 8 号")
            it.isDefault = default
            mall.addresses.add(it)
        }
    }

    /**
     * The caller's extras decide the route: mall_cart_ids for checkout from the cart,
     * mall_buy_product_* for a direct buy.
     */
    private fun checkout(extras: Intent.() -> Unit): MallCheckoutActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), MallCheckoutActivity::class.java).apply(extras)
        return Robolectric.buildActivity(MallCheckoutActivity::class.java, i).setup().get()
    }

    private fun addressScreen(intent: Intent): MallAddressActivity =
        Robolectric.buildActivity(MallAddressActivity::class.java, intent).setup().get()

    /** Fills the open address dialog and taps 保存. */
    private fun fillAddress(name: String, phone: String, detail: String, default: Boolean = false) {
        // The dialog must already be open, so callers tap btnAdd or btnEdit and settle first.
        val d = dialog()
        d.findViewById<EditText>(R.id.etName)!!.setText(name)
        d.findViewById<EditText>(R.id.etPhone)!!.setText(phone)
        d.findViewById<EditText>(R.id.etDetail)!!.setText(detail)
        d.findViewById<CheckBox>(R.id.cbDefault)!!.isChecked = default
        clickButton(AlertDialog.BUTTON_POSITIVE)
    }

    @Test fun cartKeepsWithinStockDeletesAndChecksOutAll() {
        val full = inCart(1, 5)
        val other = inCart(2, 1)
        val m = openMall()
        m.findViewById<View>(R.id.tabCart).performClick()
        settle()
        val f = m.tab("mall_cart")
        val rv = f.list()
        rv.waitCount(2)
        // The total is product 1 at 27.50 × 5 plus product 2 at 35 = 172.50, the same prices the
        // checkout and buy-now tests imply.
        assertEquals("合计：¥172.50", f.find<TextView>(R.id.tvTotal).text)
        // A quantity of 5 already equals product 1's stock, so plus is refused with a toast; minus
        // then drops the quantity to 4.
        rv.row(0).findViewById<Button>(R.id.btnPlus).performClick()
        assertEquals("已超过库存", toast())
        rv.row(0).findViewById<Button>(R.id.btnMinus).performClick()
        Stand.waitFor { rv.row(0).findViewById<TextView>(R.id.tvQty).text == "4" }
        // The seeded line object itself reads 4, so the change reached backend state and not only
        // the row.
        assertEquals(4, full.quantity)

        // Deleting asks for confirmation; the line leaves the cart only after the positive button.
        rv.row(1).findViewById<View>(R.id.btnDelete).performClick()
        settle()
        clickButton(AlertDialog.BUTTON_POSITIVE)
        rv.waitCount(1)
        assertFalse(other in mall.cart)
        f.find<Button>(R.id.btnCheckout).performClick()
        val next = shadowOf(m).nextStartedActivity
        assertEquals(MallCheckoutActivity::class.java.name, next.component!!.className)
        // Only the line left after the delete is passed on to checkout.
        assertEquals(listOf(full.id), next.getLongArrayExtra("mall_cart_ids")!!.toList())
    }

    @Test fun checkoutFromCartPlacesTheOrder() {
        address("李四", default = false)
        // 王五 is added second but is the default, and checkout preselects it over the earlier 李四.
        address("王五", default = true)
        val a = inCart(2, 2)
        val b = inCart(5, 1, "{\"尺寸\":\"70mm\"}")
        val c = checkout { putExtra("mall_cart_ids", longArrayOf(a.id, b.id)) }
        val addr = c.findViewById<TextView>(R.id.tvAddress)
        Stand.waitFor { addr.text.startsWith("王五") }
        assertTrue(addr.text.endsWith("（默认）"))
        // Goods are 2 × 35 for product 2 plus 57.50 for product 5 = 127.50. The dialog total of
        // 137.50 adds 10 of shipping, matching goodsAmount + shippingFee below.
        Stand.waitFor { c.findViewById<TextView>(R.id.tvGoods).text == "¥127.50" }
        c.findViewById<EditText>(R.id.etRemark).setText("周末送")
        c.findViewById<Button>(R.id.btnSubmit).performClick()
        waitDialog()
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("合计：¥137.50"))
        val o = mall.orders.values.single()
        // Order lines keep the cart order and each line keeps its spec, null included.
        assertEquals(listOf(2 to null, 1 to "{\"尺寸\":\"70mm\"}"), o.lines.map { it.quantity to it.spec })
        assertEquals(Triple("周末送", "王五", 137.5), Triple(o.remark, o.addr.fields["contact_name"], o.goodsAmount + o.shippingFee))
        assertTrue(mall.cart.isEmpty())
        // Product 2 stock drops from 50 to 48 by the two units ordered, and the ordered lines have
        // left the cart.
        assertEquals(48, mall.goods[1].stock)
        // Confirming the success dialog finishes the checkout screen.
        clickButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(c.isFinishing)
    }

    @Test fun buyNowOrdersTheChosenSpec() {
        address("王五", default = true)
        val c = checkout {
            putExtra("mall_buy_product_id", 1L); putExtra("mall_buy_product_qty", 2)
            putExtra("mall_buy_product_spec", "{\"尺寸\":\"90mm\"}")
        }
        // 2 × 27.50 for product 1 = 55.00; no cart line is involved.
        Stand.waitFor { c.findViewById<TextView>(R.id.tvGoods).text == "¥55.00" }
        c.findViewById<Button>(R.id.btnSubmit).performClick()
        Stand.waitFor { mall.orders.isNotEmpty() }
        val line = mall.orders.values.single().lines.single()
        assertEquals(Triple(1L, 2, "{\"尺寸\":\"90mm\"}"), Triple(line.goods.id, line.quantity, line.spec))
        // Product 1 stock was 5, the limit hit in the cart test, and 2 are taken, leaving 3.
        assertEquals(3, mall.goods[0].stock)
    }

    @Test fun checkoutPicksAnotherAddress() {
        address("王五", default = true)
        val other = address("李四", default = false)
        val c = checkout { putExtra("mall_buy_product_id", 2L) }
        val tv = c.findViewById<TextView>(R.id.tvAddress)
        Stand.waitFor { tv.text.startsWith("王五") }
        // With an address present, tapping the row starts the address screen with
        // mall_address_pick set.
        c.findViewById<View>(R.id.rowAddress).performClick()
        val req = shadowOf(c).nextStartedActivity
        assertTrue(req.getBooleanExtra("mall_address_pick", false))
        val pick = addressScreen(req)
        val rv = pick.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        rv.waitCount(2)
        // In pick mode the edit button is hidden, and tapping a row returns it instead.
        assertEquals(View.GONE, rv.row(1).findViewById<View>(R.id.btnEdit).visibility)
        rv.row(1).performClick()
        assertTrue(pick.isFinishing)
        val result = shadowOf(pick)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(other.id, result.resultIntent.getLongExtra("mall_address_id", 0))
        // Robolectric does not deliver the result by itself, so it is fed back to checkout by
        // hand.
        shadowOf(c).receiveResult(req, result.resultCode, result.resultIntent)
        Stand.waitFor { tv.text.startsWith("李四") }
    }

    @Test fun withNoAddressTheUserAddsOneAndComesBackToIt() {
        val c = checkout { putExtra("mall_buy_product_id", 2L) }
        val tv = c.findViewById<TextView>(R.id.tvAddress)
        Stand.waitFor { tv.text == "还没有收货地址，点击新增 ›" }
        // Submitting without an address is refused with a toast.
        c.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("请先选择收货地址", toast())
        c.findViewById<View>(R.id.rowAddress).performClick()
        val req = shadowOf(c).nextStartedActivity
        // With no address to choose from, the address screen opens in manage mode, titled 收货地址.
        assertFalse(req.getBooleanExtra("mall_address_pick", false))
        val manage = addressScreen(req)
        assertEquals("收货地址", manage.findViewById<TextView>(R.id.tvTitle).text)
        manage.findViewById<View>(R.id.btnAdd).performClick()
        settle()
        fillAddress("赵六", "13811112222", "光华路 2 号")
        waitToast("已保存")
        manage.findViewById<View>(R.id.btnBack).performClick()
        // The user leaves by back with no result. Checkout still shows the new address and marks
        // it as default, although it was saved with the default box unchecked.
        shadowOf(c).receiveResult(req, Activity.RESULT_CANCELED, null)
        Stand.waitFor { tv.text.startsWith("赵六") }
        assertTrue(tv.text.endsWith("（默认）"))
    }

    @Test fun addressChecksEachField() {
        val a = addressScreen(Intent(RuntimeEnvironment.getApplication(), MallAddressActivity::class.java))
        a.findViewById<View>(R.id.btnAdd).performClick()
        settle()
        val d = dialog()
        // Each case breaks one field: an empty name, a 10-digit phone, a phone starting with 2,
        // and a blank detail. Each must toast its message and leave the same dialog open.
        for ((fields, msg) in listOf(
            Triple("", "13811112222", "光华路") to "请填写收货人",
            Triple("赵六", "1381111222", "光华路") to "请填写正确的 11 位手机号",
            Triple("赵六", "23811112222", "光华路") to "请填写正确的 11 位手机号",
            Triple("赵六", "13811112222", " ") to "请填写详细地址",
        )) {
            fillAddress(fields.first, fields.second, fields.third)
            assertEquals(msg, toast())
            assertTrue(d.isShowing)
        }
        // None of the rejected attempts stored an address.
        assertTrue(mall.addresses.isEmpty())
    }

    @Test fun addressEditSetDefaultAndDelete() {
        val first = address("王五", default = true)
        val second = address("李四", default = false)
        val a = addressScreen(Intent(RuntimeEnvironment.getApplication(), MallAddressActivity::class.java))
        val rv = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        rv.waitCount(2)
        assertEquals("默认地址", rv.row(0).findViewById<TextView>(R.id.btnDefault).text)
        // Making the second address default clears the flag on the first, so only one stays
        // default.
        rv.row(1).findViewById<View>(R.id.btnDefault).performClick()
        waitToast("已设为默认地址")
        assertEquals(false to true, first.isDefault to second.isDefault)

        // Row 0 still holds 王五 after the default changed, as the edit dialog's prefilled name
        // shows.
        rv.row(0).findViewById<View>(R.id.btnEdit).performClick()
        settle()
        assertEquals("王五", dialog().findViewById<EditText>(R.id.etName)!!.text.toString())
        fillAddress("王五五", "13900000002", "建国路 9 号")
        waitToast("已保存")
        // Editing changes the existing address object; no new address is added.
        assertEquals("建国路 9 号", first.fields["detail"])

        // Deleting the default address moves the default back to the one that is left.
        rv.row(1).findViewById<View>(R.id.btnDelete).performClick()
        settle()
        clickButton(AlertDialog.BUTTON_POSITIVE)
        rv.waitCount(1)
        assertEquals(listOf(first), mall.addresses)
        assertTrue(first.isDefault)
    }
}
