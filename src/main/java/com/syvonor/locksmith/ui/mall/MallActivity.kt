/*
 * Hosts the mall: six text tabs switch among six fragments in one container, and each fragment is
 * found again by a fixed tag. onCreate reads MallConfig once to choose which tabs are visible, and
 * leaves at once if neither the supplier tabs nor the shop tab applies. switchTo hides every
 * tagged fragment and shows the target, adding it first if needed, so fragments persist between
 * switches. renderTabs then highlights the active tab. Indices 0–5 tie the click listeners, tagOf
 * and newFragment together.
 */
package com.syvonor.locksmith.ui.mall

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.MallConfig

/**
 * 商城容器：顶部 Tab + 内容 Fragment。
 * 供应商与平台商城均不可用时提示后直接返回。
 */
class MallActivity : AppCompatActivity() {

    /**
     * Holds the index of the last tab switched to. It starts at 0, so the first call passes
     * initial = true to force a real transaction.
     */
    private var current = 0
    private var showSupplier = true
    private var showShop = true

    private lateinit var tabProducts: TextView
    private lateinit var tabCart: TextView
    private lateinit var tabOrders: TextView
    private lateinit var tabLedger: TextView
    private lateinit var tabAftersales: TextView
    private lateinit var tabShop: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall)
        tabProducts = findViewById(R.id.tabProducts)
        tabCart = findViewById(R.id.tabCart)
        tabOrders = findViewById(R.id.tabOrders)
        tabLedger = findViewById(R.id.tabLedger)
        tabAftersales = findViewById(R.id.tabAftersales)
        tabShop = findViewById(R.id.tabShop)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // 兜底校验：两功能均不可用则提示后返回，不进入商城。
        showSupplier = MallConfig.supplierVisible
        showShop = MallConfig.shopVisible
        // The toast falls back to default text when the config is not cached or closedHint is
        // null. The return stops the rest of setup after finish().
        if (!showSupplier && !showShop) {
            Toast.makeText(this, MallConfig.cached?.closedHint ?: "商城未开放", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // The five supplier tabs share one visibility, and renderTabs skips tabs that are not
        // visible.
        val supplierTabVisibility = if (showSupplier) View.VISIBLE else View.GONE
        tabProducts.visibility = supplierTabVisibility
        tabCart.visibility = supplierTabVisibility
        tabOrders.visibility = supplierTabVisibility
        tabLedger.visibility = supplierTabVisibility
        tabAftersales.visibility = supplierTabVisibility
        tabShop.visibility = if (showShop) View.VISIBLE else View.GONE

        // 配置中有支付提示文字时显示。
        val hint = MallConfig.cached?.payHint
        // When the hint is null, empty or whitespace, the hint view is left as the layout defines
        // it.
        if (!hint.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvPayHint).apply { text = hint; visibility = View.VISIBLE }
        }

        tabProducts.setOnClickListener { switchTo(0) }
        tabCart.setOnClickListener { switchTo(1) }
        tabOrders.setOnClickListener { switchTo(2) }
        tabLedger.setOnClickListener { switchTo(3) }
        tabAftersales.setOnClickListener { switchTo(4) }
        tabShop.setOnClickListener { switchTo(5) }

        // 自动落到第一个可用 Tab（供应商优先，否则平台商城）
        switchTo(if (showSupplier) 0 else 5, initial = true)
    }

    private fun switchTo(index: Int, initial: Boolean = false) {
        // Tapping the current tab again, when its fragment already exists, only refreshes the tab
        // styling and skips the transaction.
        if (!initial && index == current && supportFragmentManager.findFragmentByTag(tagOf(index)) != null) {
            renderTabs(index); return
        }
        val tx = supportFragmentManager.beginTransaction()
        // 隐藏全部 → 显示目标（不销毁，保留购物车等状态）
        for (i in 0..5) supportFragmentManager.findFragmentByTag(tagOf(i))?.let(tx::hide)
        val existing = supportFragmentManager.findFragmentByTag(tagOf(index))
        // A fragment is created only on the first visit to its tab. For example, opening the cart
        // twice adds MallCartFragment once and then reuses it by tag.
        if (existing == null) {
            tx.add(R.id.mallContainer, newFragment(index), tagOf(index))
        } else tx.show(existing)
        // The switch still goes ahead after the activity state is saved. The commit is
        // asynchronous, so the fragment appears after this method returns.
        tx.commitAllowingStateLoss()
        current = index
        renderTabs(index)
    }

    /**
     * Gives the active visible tab the primary colour and fake bold, and resets the other visible
     * tabs. GONE tabs are never restyled.
     */
    private fun renderTabs(active: Int) {
        val tabs = mapOf(
            0 to tabProducts, 1 to tabCart, 2 to tabOrders, 3 to tabLedger, 4 to tabAftersales, 5 to tabShop
        )
        val primary = ContextCompat.getColor(this, R.color.primary)
        val textPrimary = ContextCompat.getColor(this, R.color.text_primary)
        for ((idx, tv) in tabs) {
            if (tv.visibility != View.VISIBLE) continue
            tv.setTextColor(if (idx == active) primary else textPrimary)
            tv.paint.isFakeBoldText = (idx == active)
        }
        tabs.forEach { (idx, tv) -> if (tv.visibility == View.VISIBLE && idx != active) tv.paint.isFakeBoldText = false }
    }

    /**
     * Out-of-range indices fall back to the products tag, matching the fallback in newFragment.
     */
    private fun tagOf(i: Int) = when (i) {
        0 -> TAG_PRODUCTS; 1 -> TAG_CART; 2 -> TAG_ORDERS; 3 -> TAG_LEDGER; 4 -> TAG_AFTER_SALES; 5 -> TAG_SHOP; else -> TAG_PRODUCTS
    }

    /**
     * Each index must build the fragment type that matches the tag tagOf returns for that same
     * index.
     */
    private fun newFragment(i: Int): Fragment = when (i) {
        0 -> MallProductsFragment(); 1 -> MallCartFragment(); 2 -> MallOrdersFragment()
        3 -> MallLedgerFragment(); 4 -> MallAfterSalesFragment(); 5 -> MallShopFragment(); else -> MallProductsFragment()
    }

    companion object {
        private const val TAG_ORDERS = "mall_orders"
        private const val TAG_CART = "mall_cart"
        private const val TAG_LEDGER = "mall_ledger"
        private const val TAG_AFTER_SALES = "mall_after_sales"
        private const val TAG_SHOP = "mall_shop"
        private const val TAG_PRODUCTS = "mall_products"
    }
}
