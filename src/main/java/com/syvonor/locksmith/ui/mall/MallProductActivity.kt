/*
 * Shows one mall product and lets the user pick a quantity and specs, then add it to the cart or
 * go to checkout. onCreate wires the buttons and checks the id extra; load fetches the product in
 * lifecycleScope and fills the views. parseSpecs turns the product's specs JSON array into the
 * specs list, which together with chosenSpec drives the spec label and the dialog chain.
 * Add-to-cart and buy-now do nothing until a product has loaded. If a spec is still unchosen, they
 * run the dialog chain first and continue only when it completes.
 */
package com.syvonor.locksmith.ui.mall

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MallProduct

import kotlinx.coroutines.launch

/**
 * 商品详情：封面图、价格/销量/库存、数量选择、规格选择(specs JSON)、
 * 加入进货单 / 立即购买。
 */
class MallProductActivity : AppCompatActivity() {

    /**
     * Intent extras read in onCreate: the product id as a Long, and an optional title shown before
     * the product loads.
     */
    companion object {
        const val EXTRA_ID = "mall_product_id"
        const val EXTRA_NAME = "mall_product_name"
    }

    private var product: MallProduct? = null
    private var specs: List<MallSpec> = emptyList()
    /**
     * Keyed by spec name, or "规格" when the name is null, and kept in insertion order, so
     * buildSpecJson emits keys in the order they were picked. Entries are only overwritten, never
     * cleared.
     */
    private val chosenSpec = LinkedHashMap<String, String>()

    private lateinit var tvSpec: TextView
    private lateinit var etQty: EditText
    private lateinit var tvSubtotal: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall_product)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // A missing id reads as 0, which the check below rejects. The listeners are still set, but
        // finish closes the screen.
        val id = intent.getLongExtra(EXTRA_ID, 0L)
        findViewById<TextView>(R.id.tvName).text =
            intent.getStringExtra(EXTRA_NAME) ?: "商品详情"

        etQty = findViewById(R.id.etQty)
        tvSubtotal = findViewById(R.id.tvSubtotal)
        tvSpec = findViewById(R.id.tvSpec)
        // Clicks are ignored until parseSpecs finds at least one usable spec.
        tvSpec.setOnClickListener { if (specs.isNotEmpty()) chooseSpecs() }
        findViewById<Button>(R.id.btnMinus).setOnClickListener { changeQty(-1) }
        findViewById<Button>(R.id.btnPlus).setOnClickListener { changeQty(1) }
        findViewById<Button>(R.id.btnAddCart).setOnClickListener { addCart() }
        findViewById<Button>(R.id.btnBuyNow).setOnClickListener { buyNow() }

        if (id <= 0L) {
            Toast.makeText(this, "商品参数错误", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        load(id)
    }

    private fun load(id: Long) {
        lifecycleScope.launch {
            // On failure or null data it only shows a toast, so product stays null and the
            // subtotal, cart and buy actions stay inert.
            val r = ApiClient.safe { ApiClient.service.mallProduct(id) }
            val p = r.data
            if (!r.ok || p == null) {
                Toast.makeText(this@MallProductActivity, r.message ?: "商品不存在", Toast.LENGTH_SHORT).show()
                return@launch
            }
            product = p
            MallImage.load(findViewById<ImageView>(R.id.ivCover), p.cover)
            findViewById<TextView>(R.id.tvName).text = p.name ?: "--"
            findViewById<TextView>(R.id.tvPrice).text =
                "¥${"%.2f".format(p.price)}" + (if (!p.unit.isNullOrBlank()) "/${p.unit}" else "")
            val meta = StringBuilder()
            if (!p.brand.isNullOrBlank()) meta.append("品牌：${p.brand}　")
            if (!p.categoryName.isNullOrBlank()) meta.append("分类：${p.categoryName}\n")
            meta.append("库存：${p.stock}　已售：${p.sales}")
            findViewById<TextView>(R.id.tvMeta).text = meta.toString()
            findViewById<TextView>(R.id.tvDesc).text =
                if (p.description.isNullOrBlank()) "供应商暂未填写商品说明。" else p.description
            parseSpecs(p)
            renderSubtotal()
        }
    }

    private fun parseSpecs(p: MallProduct) {
        // Malformed or non-array specs yield an empty list, which hides the spec row. Entries with
        // a blank name or no options are dropped, so specs.size counts only choosable specs.
        val parsed = runCatching {
            if (p.specs != null && p.specs.isJsonArray) {
                ApiClient.gson.fromJson(p.specs, Array<MallSpec>::class.java)
                    .toList().filter { (it.name ?: "").isNotBlank() && it.options.isNotEmpty() }
            } else emptyList()
        }.getOrDefault(emptyList())
        specs = parsed
        renderSpec()
    }

    private fun renderSpec() {
        if (specs.isEmpty()) {
            tvSpec.visibility = View.GONE; return
        }
        tvSpec.visibility = View.VISIBLE
        tvSpec.text = if (chosenSpec.isEmpty()) "已选规格：未选择（点击选择）"
        else "已选规格：" +
                specs.joinToString(" / ") { s -> "${s.name ?: "规格"}:${chosenSpec[s.name ?: "规格"] ?: "未选"}" } +
                "（点击修改）"
    }

    /** 逐条弹出选择 */
    private fun chooseSpecs(onDone: (() -> Unit)? = null) {
        // Each item click stores the option and opens the next dialog. Cancel or dismiss ends the
        // chain, so renderSpec and onDone don't run, though the earlier picks stay stored.
        fun step(idx: Int) {
            if (idx >= specs.size) {
                renderSpec()
                onDone?.invoke()
                return
            }
            val s = specs[idx]
            val name = s.name ?: "规格"
            val opts = s.options
            if (opts.isEmpty()) { step(idx + 1); return }
            AlertDialog.Builder(this)
                .setTitle("选择$name")
                .setItems(opts.toTypedArray()) { _, i ->
                    chosenSpec[name] = opts[i]
                    step(idx + 1)
                }
                .setNegativeButton("取消", null)
                .show()
        }
        step(0)
    }

    fun buildSpecJson(): String? {
        // Null when nothing is chosen, so the cart body omits "spec" and the checkout extra is
        // null.
        if (chosenSpec.isEmpty()) return null
        val o = JsonObject()
        chosenSpec.forEach { (k, v) -> o.addProperty(k, v) }
        return o.toString()
    }

    /**
     * Compares counts only: with 2 specs and 1 pick it returns true and forces the dialog chain.
     */
    private fun specIncomplete(): Boolean =
        specs.isNotEmpty() && chosenSpec.size < specs.size

    /**
     * Any bad input falls back to 1: "abc" gives 1, "0" gives 1, and "20000" gives 9999.
     */
    fun qty(): Int = etQty.text.toString().trim().toIntOrNull()?.coerceIn(1, 9999) ?: 1

    private fun changeQty(d: Int) {
        // Since qty() is at least 1, minus at 1 stays at 1. Plus at 9999 writes 10000, which qty()
        // then reads back as 9999.
        val q = (qty() + d).coerceAtLeast(1)
        etQty.setText(q.toString())
        renderSubtotal()
    }

    private fun renderSubtotal() {
        val p = product ?: return
        // For example, price 12.5 times qty 3 gives "小计：¥37.50". It is recomputed only after load
        // and the +/- buttons.
        tvSubtotal.text = "小计：¥${"%.2f".format(p.price * qty())}"
    }

    private fun addCart() {
        val p = product ?: return
        // The cart call runs only after the dialog chain completes, and the quantity is read at
        // that moment.
        if (specIncomplete()) { chooseSpecs { doAddCart(p) }; return }
        doAddCart(p)
    }

    private fun doAddCart(p: MallProduct) {
        lifecycleScope.launch {
            val body = HashMap<String, Any>()
            // The quantity is read when the coroutine runs; spec is added only when something was
            // chosen.
            body["product_id"] = p.id
            body["quantity"] = qty()
            buildSpecJson()?.let { body["spec"] = it }
            val r = ApiClient.safe { ApiClient.service.mallAddCart(body) }
            Toast.makeText(this@MallProductActivity,
                if (r.ok) "已加入进货单" else (r.message ?: "加入失败"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun buyNow() {
        val p = product ?: return
        if (specIncomplete()) { chooseSpecs { gotoCheckout(p) }; return }
        gotoCheckout(p)
    }

    private fun gotoCheckout(p: MallProduct) {
        // Passes the id, the clamped quantity and the spec JSON (possibly null) to the checkout
        // screen.
        startActivity(Intent(this, MallCheckoutActivity::class.java).apply {
            putExtra(MallCheckoutActivity.EXTRA_PRODUCT_ID, p.id)
            putExtra(MallCheckoutActivity.EXTRA_PRODUCT_QTY, qty())
            putExtra(MallCheckoutActivity.EXTRA_PRODUCT_SPEC, buildSpecJson())
        })
    }
}
