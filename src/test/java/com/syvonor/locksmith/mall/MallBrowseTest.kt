/*
 * Tests the mall screens. It checks which tabs show for the supplier and shop switches, and
 * product browsing with paging, banners, categories, sort and search. It also checks the detail's
 * quantity and spec choice into the cart or checkout, and MallImage loading. Runs on a fixed
 * 360×720 dp screen; every test resets the stand and logs in, and cart results are read from
 * Stand.backend.mall.
 */
package com.syvonor.locksmith.mall

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.mall
import com.syvonor.locksmith.ui.mall.MallCheckoutActivity
import com.syvonor.locksmith.ui.mall.MallImage
import com.syvonor.locksmith.ui.mall.MallProductActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
class MallBrowseTest {
    @Before fun setUp() { Stand.fresh(); Stand.loggedIn() }

    @Test fun entryFollowsTheSwitches() {
        // With shop off, the shop tab is gone, after-sales stays and the offline-payment hint
        // shows.
        var m = openMall(shop = 0)
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.tabAftersales).visibility)
        assertEquals(View.GONE, m.findViewById<View>(R.id.tabShop).visibility)
        val hint = m.findViewById<TextView>(R.id.tvPayHint)
        assertEquals(View.VISIBLE, hint.visibility)
        assertTrue(hint.text.startsWith("商城订单需线下"))
        assertTrue(m.tab("mall_products").isVisible)

        m = openMall(supplier = 0)
        assertEquals(View.GONE, m.findViewById<View>(R.id.tabProducts).visibility)
        assertTrue(m.tab("mall_shop").isVisible)

        // With both switches off the mall finishes at once and says it is not open.
        m = openMall(supplier = 0, shop = 0)
        assertTrue(m.isFinishing)
        assertEquals("商城暂未开放，敬请期待", toast())
    }

    @Test fun productsBrowseAndQuickAdd() {
        val f = openMall().tab("mall_products")
        val rv = f.list()
        val count = f.find<TextView>(R.id.tvCount)
        // The first load shows 20 items; reaching row 19 loads more, up to 24.
        rv.waitCount(20)
        Stand.waitFor { f.find<LinearLayout>(R.id.llBanners).childCount == 2 }
        assertEquals(View.VISIBLE, f.find<HorizontalScrollView>(R.id.hsBanners).visibility)
        rv.row(19)
        rv.waitCount(24)

        val cats = f.find<LinearLayout>(R.id.llCats)
        Stand.waitFor { cats.childCount == 5 }
        // The third category narrows the list to 6 goods.
        cats.getChildAt(2).performClick()
        Stand.waitFor { count.text == "共 6 件商品" }
        val sort = f.find<Button>(R.id.btnSort)
        sort.performClick()
        // Lets the price↑ list land before its first row is read.
        com.syvonor.locksmith.orders.Kit.settle()
        assertTrue(texts(rv.row(0)).contains("智能锁 A款"))
        sort.performClick()
        // A second click flips the sort to descending.
        assertEquals("价格↓", sort.text)
        Stand.waitFor { texts(rv.row(0)).contains("智能锁 F款") }
        f.find<EditText>(R.id.etKeyword).setText("B款")
        f.find<Button>(R.id.btnSearch).performClick()
        Stand.waitFor { count.text == "共 1 件商品" }

        rv.row(0).findViewById<Button>(R.id.btnAddCart).performClick()
        waitToast("已加入进货单")
        val line = Stand.backend.mall.cart.single()
        // Quick add from the search result puts one of item 6 in the cart.
        assertEquals(6L to 1, line.goods.id to line.quantity)
    }

    @Test fun bannersAndCategoriesComeBackWithTheView() {
        val m = openMall()
        val f = m.tab("mall_products")
        val filled = { f.find<LinearLayout>(R.id.llBanners).childCount == 2 && f.find<LinearLayout>(R.id.llCats).childCount == 5 }
        Stand.waitFor(done = filled)
        // Detaching and attaching rebuild the fragment's view; banners and categories must fill
        // again.
        m.supportFragmentManager.beginTransaction().detach(f).commitNow()
        m.supportFragmentManager.beginTransaction().attach(f).commitNow()
        Stand.waitFor(done = filled)
    }

    /**
     * The detail is ready when its spec line shows, which the wait below checks.
     */
    private fun detail(id: Long): MallProductActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), MallProductActivity::class.java)
            .putExtra("mall_product_id", id).putExtra("mall_product_name", "锁芯")
        val a = Robolectric.buildActivity(MallProductActivity::class.java, i).setup().get()
        Stand.waitFor { a.findViewById<TextView>(R.id.tvSpec).visibility == View.VISIBLE }
        return a
    }

    @Test fun detailAddsTheChosenSpecToTheCart() {
        val a = detail(5)
        // Plus makes the quantity 2; the spec is picked after the add click.
        a.findViewById<Button>(R.id.btnPlus).performClick()
        a.findViewById<Button>(R.id.btnAddCart).performClick()
        settle()
        chooseItem("80mm")
        waitToast("已加入进货单")
        val line = Stand.backend.mall.cart.single()
        // The chosen spec is stored as JSON object text.
        assertEquals(Triple(5L, 2, "{\"尺寸\":\"80mm\"}"), Triple(line.goods.id, line.quantity, line.spec))
        assertTrue(a.findViewById<TextView>(R.id.tvSpec).text.contains("尺寸:80mm"))
    }

    @Test fun buyNowPassesQuantityAndSpecOn() {
        val a = detail(1)
        val qty = a.findViewById<EditText>(R.id.etQty)
        qty.setText("1")
        // Minus at 1 leaves it at 1.
        a.findViewById<Button>(R.id.btnMinus).performClick()
        assertEquals("1", qty.text.toString())
        qty.setText("20000")
        a.findViewById<Button>(R.id.btnBuyNow).performClick()
        settle()
        chooseItem("90mm")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MallCheckoutActivity::class.java.name, next.component!!.className)
        assertEquals(1L, next.getLongExtra("mall_buy_product_id", 0))
        // A typed 20000 is capped to 9999 when passed on.
        assertEquals(9999, next.getIntExtra("mall_buy_product_qty", 0))
        assertEquals("{\"尺寸\":\"90mm\"}", next.getStringExtra("mall_buy_product_spec"))
    }

    @Test fun detailRefusesOverStock() {
        val a = detail(1)
        a.findViewById<EditText>(R.id.etQty).setText("6")
        a.findViewById<Button>(R.id.btnAddCart).performClick()
        settle()
        chooseItem("70mm")
        // Six asked against 5 in stock is refused and the cart stays empty.
        waitToast("库存不足，仅剩 5")
        assertTrue(Stand.backend.mall.cart.isEmpty())
    }

    @Test fun imagesLoadWithTheTokenOnly() {
        val iv = ImageView(RuntimeEnvironment.getApplication())
        MallImage.load(iv, "/uploads/mall/goods-1.png")
        val placeholder = iv.drawable
        assertEquals(R.drawable.ic_mall_goods_placeholder, shadowOf(placeholder).createdFromResId)
        Stand.waitFor { iv.drawable !== placeholder }
        // Rebound to an item without an image while the earlier download is held: it stays blank.
        synchronized(Stand.backend.lock) { MallImage.load(iv, "/uploads/mall/goods-3.png"); MallImage.load(iv, null) }
        val blank = iv.drawable
        Thread.sleep(500); settle()
        assertSame(blank, iv.drawable)

        // After logout there is no token, so the download never replaces what load set.
        Session.logout()
        MallImage.load(iv, "/uploads/mall/goods-2.png")
        val again = iv.drawable
        Thread.sleep(500); settle()
        assertSame(again, iv.drawable)
    }
}
