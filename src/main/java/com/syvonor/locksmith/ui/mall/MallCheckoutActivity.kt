/*
 * Builds and submits a purchase order, either from selected cart lines or from a single product.
 * onCreate reads the intent extras, quits when neither source is present, and then starts two
 * independent coroutines. loadAddresses chooses a shipping address, and loadPreview lists the
 * items and a locally computed goods sum. Returning from the address screen reloads the addresses
 * and prefers the one picked there. submit needs an address and posts the order; on success a
 * dialog shows the server's own amounts, which replace the local estimate.
 */
package com.syvonor.locksmith.ui.mall

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MallAddress
import java.util.UUID
import kotlinx.coroutines.launch

/** 确认订单：选收货地址 + 商品清单 + 备注 → 创建采购单。 */
class MallCheckoutActivity : AppCompatActivity() {

    /**
     * When non-empty, these cart ids take precedence over buyProductId in both the preview and the
     * order body.
     */
    private var cartIds: List<Long> = emptyList()
    private var buyProductId: Long = 0
    private var buyQty: Int = 1
    private var buySpec: String? = null
    private var address: MallAddress? = null
    /**
     * Sum of price × quantity over the previewed items; it stays 0.0 until renderItems runs.
     */
    private var previewGoods: Double = 0.0

    /** 每次进入确认页生成一次的 client_token，随下单请求提交。 */
    private val clientToken: String by lazy {
        // Being lazy, the token is created on the first submit and reused by every later submit of
        // this activity instance, so a retry after a failure sends the same value.
        UUID.randomUUID().toString().replace("-", "")
    }

    private lateinit var tvAddress: TextView
    private lateinit var tvItems: TextView
    private lateinit var tvGoods: TextView
    private lateinit var tvTotal: TextView
    private lateinit var tvBottomTotal: TextView
    private lateinit var etRemark: EditText
    private lateinit var btnSubmit: Button

    private val pickAddress = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        // 地址页返回后重载列表，优先选中返回的地址
        val pickedId = r.data?.getLongExtra(MallAddressActivity.RESULT_ADDRESS_ID, 0L) ?: 0L
        // The id defaults to 0 when the screen returns no data, and the reload then keeps the
        // current selection.
        if (pickedId > 0) loadAddresses(pickedId) else loadAddresses()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall_checkout)

        cartIds = intent.getLongArrayExtra(EXTRA_CART_IDS)?.toList() ?: emptyList()
        buyProductId = intent.getLongExtra(EXTRA_PRODUCT_ID, 0L)
        // A missing, zero or negative quantity becomes 1.
        buyQty = intent.getIntExtra(EXTRA_PRODUCT_QTY, 1).coerceAtLeast(1)
        buySpec = intent.getStringExtra(EXTRA_PRODUCT_SPEC)

        tvAddress = findViewById(R.id.tvAddress)
        tvItems = findViewById(R.id.tvItems)
        tvGoods = findViewById(R.id.tvGoods)
        tvTotal = findViewById(R.id.tvTotal)
        tvBottomTotal = findViewById(R.id.tvBottomTotal)
        etRemark = findViewById(R.id.etRemark)
        btnSubmit = findViewById(R.id.btnSubmit)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.rowAddress).setOnClickListener { openAddressPicker() }
        btnSubmit.setOnClickListener { submit() }

        // This check runs before any network load, so an empty order never fetches addresses or a
        // preview.
        if (cartIds.isEmpty() && buyProductId <= 0L) {
            Toast.makeText(this, "没有可下单的商品", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        loadAddresses()
        loadPreview()
    }

    private fun loadAddresses(pickId: Long = 0L) {
        lifecycleScope.launch {
            val list = ApiClient.safe { ApiClient.service.mallAddresses() }.data?.list ?: emptyList()
            // Selection falls through in order: the picked id, then the current id, then the
            // default address, then the first entry. For example, if picked id 7 is no longer in
            // the list, find returns null and the default address is used; an empty list leaves
            // the address null.
            address = when {
                pickId > 0 -> list.find { it.id == pickId }
                address != null -> list.find { it.id == address?.id }   // 刷新当前选中地址
                else -> null
            } ?: list.firstOrNull { it.isDefaultAddress } ?: list.firstOrNull()
            renderAddress()
        }
    }

    private fun renderAddress() {
        val a = address
        if (a == null) {
            tvAddress.text = "还没有收货地址，点击新增 ›"
        } else {
            tvAddress.text = "${a.contactName ?: "--"}　${a.contactPhone ?: ""}\n" +
                a.fullAddress() + if (a.isDefaultAddress) "　（默认）" else ""
        }
    }

    private fun openAddressPicker() {
        val intent = Intent(this, MallAddressActivity::class.java)
        // With no address yet the row offers adding one, so the manage mode opens.
        intent.putExtra(MallAddressActivity.EXTRA_PICK, address != null)
        pickAddress.launch(intent)
    }

    private fun loadPreview() {
        lifecycleScope.launch {
            if (cartIds.isNotEmpty()) {
                // 从购物车选中条目生成预览
                val resp = ApiClient.safe { ApiClient.service.mallCart() }
                // If the cart request fails, the item text is left unchanged and previewGoods
                // stays 0.0.
                if (resp.ok) {
                    val items = (resp.data?.list ?: emptyList())
                        .filter { it.id in cartIds }
                        .map { Triple(it.name ?: "--", it.price, it.quantity) }
                    renderItems(items)
                }
            } else if (buyProductId > 0L) {
                val resp = ApiClient.safe { ApiClient.service.mallProduct(buyProductId) }
                // If the product fetch returns no data, nothing is rendered.
                resp.data?.let { p -> renderItems(listOf(Triple(p.name ?: "--", p.price, buyQty))) }
            }
        }
    }

    private fun renderItems(items: List<Triple<String, Double, Int>>) {
        if (items.isEmpty()) {
            tvItems.text = "--"
            previewGoods = 0.0
        } else {
            var sum = 0.0
            val sb = StringBuilder()
            items.forEach { (name, price, qty) ->
                sum += price * qty
                sb.append("· ").append(name).append("　¥").append(String.format("%.2f", price))
                    .append(" × ").append(qty).append("\n")
            }
            tvItems.text = sb.toString().trimEnd()
            previewGoods = sum
        }
        renderAmounts()
    }

    private fun renderAmounts() {
        val goods = previewGoods
        // All three views show only the goods sum, since shipping is not known until the server
        // answers.
        tvGoods.text = "¥" + String.format("%.2f", goods)
        tvTotal.text = "¥" + String.format("%.2f", goods)
        tvBottomTotal.text = "预估合计：¥" + String.format("%.2f", goods)
    }

    private fun submit() {
        val addr = address
        if (addr == null) {
            Toast.makeText(this, "请先选择收货地址", Toast.LENGTH_SHORT).show(); return
        }
        // Disabling the button blocks a second order while the request runs; it is enabled again
        // after any response.
        btnSubmit.isEnabled = false
        val remark = etRemark.text.toString().trim()
        val body = HashMap<String, Any>().apply {
            if (cartIds.isNotEmpty()) put("cart_item_ids", cartIds)
            else put("items", listOf(mapOf("product_id" to buyProductId, "quantity" to buyQty, "spec" to buySpec)))
            put("address_id", addr.id)
            if (remark.isNotBlank()) put("remark", remark)
            put("client_token", clientToken)
        }
        lifecycleScope.launch {
            val resp = ApiClient.safe { ApiClient.service.mallCreateOrder(body) }
            btnSubmit.isEnabled = true
            val res = resp.data
            // Success needs both ok and non-null data. Otherwise the toast shows the server
            // message, or a fallback when there is none.
            if (resp.ok && res != null) {
                val total = res.totalAmount
                val orderNo = res.orderNo ?: "--"
                val goods = res.goodsAmount
                val ship = res.shippingFee
                AlertDialog.Builder(this@MallCheckoutActivity)
                    .setTitle("采购单已提交")
                    .setMessage(
                        "订单号：$orderNo\n" +
                        "商品金额：¥${String.format("%.2f", goods)}\n" +
                        "运费：¥${String.format("%.2f", ship)}\n" +
                        "合计：¥${String.format("%.2f", total)}\n\n" +
                        "平台免费期无需在线支付，订单已进入记账台账，等待供应商发货；发货后可在「采购订单」确认收货。"
                    )
                    .setPositiveButton("完成") { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
            } else {
                Toast.makeText(this@MallCheckoutActivity, resp.message ?: "下单失败，请稍后重试",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Callers supply either a long array of cart ids or a product id with an optional quantity
         * and spec.
         */
        const val EXTRA_CART_IDS = "mall_cart_ids"
        const val EXTRA_PRODUCT_ID = "mall_buy_product_id"
        const val EXTRA_PRODUCT_QTY = "mall_buy_product_qty"
        const val EXTRA_PRODUCT_SPEC = "mall_buy_product_spec"
    }
}
