/*
 * Runs the wallet recharge screen, from picking an amount through a manual-confirmation order.
 * onCreate binds the views, draws the fallback amount chips and then calls loadMembership, which
 * replaces the balance, the minimum amount, the chips and the submit state with server values. The
 * amount comes either from a chip (selectedAmount) or from the custom field, and resolveAmount
 * picks between them. submit validates it and creates the order, and showPending then swaps the
 * selection panel for the order panel. The order number it stores is what refreshPayStatus later
 * uses to query the order's status and refresh the balance.
 */
package com.syvonor.locksmith.ui.wallet

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.ManualGuide
import com.syvonor.locksmith.model.RechargeOrderCreate
import com.syvonor.locksmith.ui.pay.PayQualificationActivity

import kotlinx.coroutines.launch

/**
 * 充值页。
 * 流程：进入 → 取余额+最低充值金额+金额选项 →
 *       选/输金额 → 下单 → 展示人工确认引导（客服核对到账）。
 *
 * 后端若返回引导说明就展示，未返回时用本地兜底文案。
 */
class RechargeActivity : AppCompatActivity() {

    private lateinit var tvBalance: TextView
    private lateinit var llAmounts: LinearLayout
    private lateinit var etCustomAmount: EditText
    private lateinit var tvMinAmount: TextView
    private lateinit var tvFreeTip: TextView
    /**
     * Its enabled state is changed by loadMembership, which turns it off when recharge is
     * disabled, and by submit around each request.
     */
    lateinit var btnSubmit: Button
    private lateinit var llSelect: LinearLayout
    private lateinit var llPending: LinearLayout
    private lateinit var tvOrderNo: TextView
    private lateinit var tvOrderAmount: TextView
    private lateinit var tvOrderStatus: TextView
    private lateinit var tvGuideTitle: TextView
    private lateinit var tvGuideLines: TextView

    /** 选择器里的金额选项（来自 membership.amount_options，有兜底）。 */
    private val amountViews = mutableListOf<TextView>()
    /**
     * Must stay in the same order as amountViews, because refreshChipHighlight matches a chip to
     * its value by list index.
     */
    private var amountOptions: List<Double> = FALLBACK_AMOUNTS
    /**
     * Null whenever no chip is chosen, including while the custom field holds text.
     */
    private var selectedAmount: Double? = null
    /**
     * Zero or less means no minimum is enforced, since submit only checks when minAmount > 0.
     */
    private var minAmount = 0.0
    /**
     * Set only by showPending; refreshPayStatus refuses to query while it is null or empty.
     */
    private var currentOrderNo: String? = null

    private companion object {
        /** 后端未返回 amount_options 时的兜底金额。 */
        val FALLBACK_AMOUNTS = listOf(50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0)

        /** 后端未返回引导说明时的兜底人工确认文案。 */
        val FALLBACK_GUIDE = ManualGuide(
            title = "人工确认充值指引",
            lines = listOf(
                "1. 选择充值金额并提交订单；",
                "2. 按平台提供的付款方式完成付款并保留凭证；",
                "3. 联系平台客服核对付款信息；",
                "4. 平台确认到账后，余额实时可用。"
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        findViewById<View>(R.id.tvBack).setOnClickListener { finish() }

        tvBalance = findViewById(R.id.tvRechargeBalance)
        llAmounts = findViewById(R.id.llAmounts)
        etCustomAmount = findViewById(R.id.etCustomAmount)
        tvMinAmount = findViewById(R.id.tvMinAmount)
        tvFreeTip = findViewById(R.id.tvFreeTip)
        btnSubmit = findViewById(R.id.btnRechargeSubmit)
        llSelect = findViewById(R.id.llSelect)
        llPending = findViewById(R.id.llPending)
        tvOrderNo = findViewById(R.id.tvOrderNo)
        tvOrderAmount = findViewById(R.id.tvOrderAmount)
        tvOrderStatus = findViewById(R.id.tvOrderStatus)
        tvGuideTitle = findViewById(R.id.tvGuideTitle)
        tvGuideLines = findViewById(R.id.tvGuideLines)

        // 先用兜底金额渲染，拉取会员信息后再用后端 amount_options 刷新
        renderAmountOptions(FALLBACK_AMOUNTS)

        // 输入自定义金额时清除预设选择
        etCustomAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only non-blank text clears the chip choice. The setText("") in select fires this
                // listener with empty text, and this check keeps the chip that was just chosen.
                if (!s.isNullOrBlank()) {
                    selectedAmount = null
                    refreshChipHighlight()
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnSubmit.setOnClickListener { submit() }

        // 充值记录入口 → RechargeOrdersActivity
        findViewById<View>(R.id.rowRechargeRecords).setOnClickListener {
            // Any exception from startActivity is discarded, so a failed launch leaves the user on
            // this screen.
            runCatching { startActivity(Intent(this, RechargeOrdersActivity::class.java)) }
        }

        // 支付资格入口 → PayQualificationActivity
        findViewById<View>(R.id.rowPayQualification).setOnClickListener {
            runCatching { startActivity(Intent(this, PayQualificationActivity::class.java)) }
        }
        findViewById<Button>(R.id.btnViewQualification).setOnClickListener {
            runCatching { startActivity(Intent(this, PayQualificationActivity::class.java)) }
        }

        findViewById<Button>(R.id.btnBackWallet).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnRefreshPay).setOnClickListener { refreshPayStatus() }

        loadMembership()
    }

    /** 拉余额 + 最低充值金额 + 金额选项 + 是否可充值。 */
    private fun loadMembership() {
        lifecycleScope.launch {
            // The result is used only when ok is set and data is non-null; otherwise the else
            // branch below runs.
            val r = ApiClient.safe { ApiClient.service.membership() }
            if (r.ok && r.data != null) {
                val m = r.data
                tvBalance.text = "当前余额：¥${fmt2(m.balance)}"
                minAmount = m.minAmount
                // An empty list from the server keeps whatever options are already shown.
                if (m.amountOptions.isNotEmpty()) {
                    // The list is assigned before rendering so that the highlight pass inside
                    // renderAmountOptions reads the new values.
                    amountOptions = m.amountOptions
                    renderAmountOptions(m.amountOptions)
                }
                if (minAmount > 0) {
                    tvMinAmount.visibility = View.VISIBLE
                    tvMinAmount.text = "最低充值金额：¥${fmt2(minAmount)}"
                } else {
                    tvMinAmount.visibility = View.GONE
                }
                // When recharge is off, the tip is shown and the submit button is disabled and
                // tinted with btn_disabled.
                if (!m.rechargeEnabledFlag) {
                    tvFreeTip.visibility = View.VISIBLE
                    btnSubmit.isEnabled = false
                    btnSubmit.backgroundTintList =
                        android.content.res.ColorStateList.valueOf(
                            ContextCompat.getColor(this@RechargeActivity, R.color.btn_disabled))
                } else {
                    tvFreeTip.visibility = View.GONE
                    btnSubmit.isEnabled = true
                }
            } else {
                // On failure only the balance text is reset; the minimum and the chips keep their
                // earlier values.
                tvBalance.text = "当前余额：¥0.00"
            }
        }
    }

    /** 渲染金额选择按钮：每行 3 个，自适应换行，点击可选中。 */
    private fun renderAmountOptions(options: List<Double>) {
        llAmounts.removeAllViews()
        amountViews.clear()
        // Five options give rows of 3 and 2, and the loop below pads the second row with one
        // spacer.
        val rows = options.chunked(3)
        rows.forEach { row ->
            val line = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(8) }
            }
            row.forEachIndexed { idx, v ->
                val tv = TextView(this).apply {
                    text = "¥${fmtAmount(v)}"
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.bg_amount_option)
                    isClickable = true
                    isFocusable = true
                    textSize = 16f
                    setPadding(0, dp(14), 0, dp(14))
                    // Each chip captures its own value v, so a tap selects exactly that amount.
                    setOnClickListener { select(v) }
                }
                val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // The margin goes only between chips, so the first chip sits flush with the row's
                // start.
                if (idx > 0) lp.marginStart = dp(8)
                line.addView(tv, lp)
                amountViews.add(tv)
            }
            // 不足 3 个时用等宽占位，保证按钮大小一致
            while (line.childCount < 3) {
                // A weight-1 spacer with zero width and height 1 takes a chip's share of the row,
                // so short rows keep chips the same width.
                line.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
            llAmounts.addView(line)
        }
        // The chips were just rebuilt, so the highlight for the current selectedAmount is applied
        // again.
        refreshChipHighlight()
    }

    private fun select(v: Double) {
        selectedAmount = v
        // Clearing the field makes resolveAmount fall back to the chip; the watcher ignores this
        // empty text.
        etCustomAmount.setText("")        // 清空自定义输入框
        refreshChipHighlight()
    }

    /** 根据 selectedAmount 高亮选中按钮。 */
    private fun refreshChipHighlight() {
        // Uses exact Double equality, so a chip lights up only if its option equals selectedAmount
        // exactly.
        amountViews.forEachIndexed { idx, tv ->
            val v = amountOptions.getOrNull(idx)
            val selected = v != null && v == selectedAmount
            tv.isSelected = selected
            tv.setTextColor(
                if (selected) ContextCompat.getColor(this, R.color.white)
                else ContextCompat.getColor(this, R.color.text_primary)
            )
        }
    }

    /** 取当前生效的充值金额：自定义输入优先，否则用预设选择。 */
    private fun resolveAmount(): Double? {
        val custom = etCustomAmount.text?.toString()?.trim()
        // Non-empty text that does not parse returns null without falling back to the chip; for
        // example "abc" leads submit to show the enter-amount toast.
        if (!custom.isNullOrEmpty()) return custom.toDoubleOrNull()
        return selectedAmount
    }

    private fun submit() {
        val amt = resolveAmount()
        // Rejects a missing amount, an unparseable one, zero and negatives.
        if (amt == null || amt <= 0) {
            Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show()
            return
        }
        // With minAmount 100 and amt 50, this shows "充值金额不能低于 ¥100.00" and sends nothing.
        if (minAmount > 0 && amt < minAmount) {
            Toast.makeText(this, "充值金额不能低于 ¥${fmt2(minAmount)}", Toast.LENGTH_SHORT).show()
            return
        }
        // The button is disabled while the request runs, so repeated taps cannot create duplicate
        // orders.
        btnSubmit.isEnabled = false
        btnSubmit.text = "提交中…"
        lifecycleScope.launch {
            // The channel is always "manual", matching the customer-service confirmation flow
            // shown afterwards.
            val body = mapOf("amount" to amt, "channel" to "manual")
            val r = ApiClient.safe { ApiClient.service.createRechargeOrder(body) }
            // The button and its label are restored whether the request succeeded or failed.
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.recharge_submit)
            if (r.ok && r.data != null) {
                showPending(r.data)
            } else {
                Toast.makeText(
                    this@RechargeActivity,
                    r.message ?: "下单失败，请稍后重试",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /** 下单成功：隐藏金额选择，展示订单信息 + 人工确认引导。 */
    fun showPending(data: RechargeOrderCreate) {
        // Saved here so that the refresh button can query this order later.
        currentOrderNo = data.orderNo
        llSelect.visibility = View.GONE
        llPending.visibility = View.VISIBLE

        tvOrderNo.text = "订单号：${data.orderNo ?: "--"}"
        tvOrderAmount.text = "金额：¥${fmt2(data.amount)}"
        tvOrderStatus.text = "状态：${statusLabel(data.status)}"
        // The color is green only when the status normalizes to arrived, and accent for every
        // other status.
        tvOrderStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (statusLabel(data.status) == "已到账") R.color.green else R.color.accent
            )
        )

        // There are three fallback levels: the whole guide, then the title alone, then an empty
        // lines list.
        val g = data.manualGuide ?: FALLBACK_GUIDE
        tvGuideTitle.text = g.title ?: "人工确认充值指引"
        tvGuideLines.text = g.lines.ifEmpty { FALLBACK_GUIDE.lines }.joinToString("\n")
    }

    /** 刷新支付状态：用订单号查详情，已到账则提示余额已更新。 */
    private fun refreshPayStatus() {
        val no = currentOrderNo
        // This covers the case where showPending has not run or the server returned no order
        // number.
        if (no.isNullOrEmpty()) {
            Toast.makeText(this, "订单号缺失，无法查询", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.rechargeOrderDetail(no) }
            if (r.ok && r.data != null) {
                val s = statusLabel(r.data.status)
                tvOrderStatus.text = "状态：$s"
                // Green means arrived, red means rejected, and accent covers every other status.
                tvOrderStatus.setTextColor(
                    ContextCompat.getColor(
                        this@RechargeActivity,
                        if (s == "已到账") R.color.green else if (s == "已驳回") R.color.red else R.color.accent
                    )
                )
                if (s == "已到账") {
                    Toast.makeText(this@RechargeActivity, "已到账，余额已更新", Toast.LENGTH_LONG).show()
                    // refreshBalance is a suspend function, so it runs inside this same coroutine
                    // after the toast.
                    refreshBalance()
                } else {
                    Toast.makeText(this@RechargeActivity, "当前状态：$s", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(
                    this@RechargeActivity,
                    r.message ?: "查询失败，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /** 只刷新顶部余额显示。 */
    private suspend fun refreshBalance() {
        val r = ApiClient.safe { ApiClient.service.membership() }
        // On failure the previous balance text is left unchanged.
        if (r.ok && r.data != null) tvBalance.text = "当前余额：¥${fmt2(r.data.balance)}"
    }

    /**
     * English and Chinese status codes map to the same labels. A null or blank status becomes
     * "待支付", and any other unknown value is shown as it is.
     */
    private fun statusLabel(status: String?): String = when (status) {
        "paid", "到账", "已到账" -> "已到账"
        "rejected", "驳回", "已驳回" -> "已驳回"
        "pending", "待支付" -> "待支付"
        null -> "待支付"
        else -> status.ifBlank { "待支付" }
    }

    /**
     * String.format uses the default locale, so the decimal separator follows the device settings.
     */
    private fun fmt2(v: Double): String = String.format("%.2f", v)
    /**
     * Whole values drop their decimals and others keep two: 100.0 gives "100" and 99.5 gives
     * "99.50". The infinity check stops an infinite value from reaching toLong.
     */
    private fun fmtAmount(v: Double): String = if (v == Math.floor(v) && !v.isInfinite()) {
        v.toLong().toString()
    } else {
        String.format("%.2f", v)
    }

    /**
     * The result is truncated, so at density 2.75, dp(8) gives 22 and dp(14) gives 38 (from 38.5).
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
