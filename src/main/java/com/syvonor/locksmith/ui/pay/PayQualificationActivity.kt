/*
 * Shows the payment qualification status, current payment mode, channel list and step list, first
 * from built-in defaults and then from a server response. onCreate binds the four views, renders
 * the defaults and starts the request. The request's result overwrites only the parts it actually
 * supplies. Every render helper writes straight into the bound views, so they must run after
 * onCreate has assigned them.
 */
package com.syvonor.locksmith.ui.pay

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.ChannelItem
import kotlinx.coroutines.launch

class PayQualificationActivity : AppCompatActivity() {
    private companion object {
        const val DEFAULT_STATUS = "未开通"
        const val DEFAULT_MODE = "当前可用方式：平台线下人工确认到账"
        val FALLBACK_CHANNELS = listOf(
            ChannelItem("wechat", "微信支付", "disabled"),
            ChannelItem("alipay", "支付宝", "disabled"),
            ChannelItem("manual", "平台人工确认", "enabled")
        )
        val FALLBACK_STEPS = listOf(
            "1. 选择充值金额并提交订单；",
            "2. 按指引完成付款并保留凭证；",
            "3. 联系平台客服核对付款信息；",
            "4. 平台确认到账后，余额实时可用。"
        )
    }

    private lateinit var tvQualStatus: TextView
    private lateinit var tvCurrentMode: TextView
    private lateinit var llChannels: LinearLayout
    private lateinit var llSteps: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_qualification)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnQualBack).setOnClickListener { finish() }

        tvQualStatus = findViewById(R.id.tvQualStatus)
        tvCurrentMode = findViewById(R.id.tvCurrentMode)
        llChannels = findViewById(R.id.llChannels)
        llSteps = findViewById(R.id.llSteps)

        // The defaults are rendered first so the screen is complete even if the request fails, is
        // slow or returns nothing usable.
        renderStatus(DEFAULT_STATUS)
        renderMode(DEFAULT_MODE)
        renderChannels(FALLBACK_CHANNELS)
        renderSteps(FALLBACK_STEPS)
        loadQualification()
    }

    private fun loadQualification() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, and it resumes on
        // the main thread, so the views can be touched directly.
        lifecycleScope.launch {
            val resp = ApiClient.safe { ApiClient.service.paymentQualification() }
            // A failed call or a response that is not ok yields null, which leaves every default
            // on screen unchanged.
            val data = if (resp.ok) resp.data else null
            if (data != null) {
                // Trimming lets " active " match. Null, blank or any unlisted value falls back to
                // the default status, so a response can also turn a shown status back to the
                // default.
                val status = when (data.qualificationStatus?.trim()) {
                    "active", "opened", "开通", "已开通" -> "已开通"
                    else -> DEFAULT_STATUS
                }
                renderStatus(status)
                val mode = data.currentMode?.trim()
                if (!mode.isNullOrEmpty()) {
                    // "manual" maps to the full default sentence, while any other non-empty value
                    // is shown raw after the prefix, e.g. "bank" becomes "当前可用方式：bank".
                    val text = when (mode) {
                        "manual" -> DEFAULT_MODE
                        else -> "当前可用方式：$mode"
                    }
                    renderMode(text)
                } else {
                    renderMode(DEFAULT_MODE)
                }
                // An empty list from the server keeps the fallback rows rather than clearing the
                // section.
                if (data.channels.isNotEmpty()) renderChannels(data.channels)
                if (data.lines.isNotEmpty()) renderSteps(data.lines)
            }
        }
    }

    private fun renderStatus(status: String) {
        tvQualStatus.text = "支付资质状态：$status"
    }

    private fun renderMode(mode: String) {
        tvCurrentMode.text = mode
    }

    private fun renderChannels(channels: List<ChannelItem>) {
        // Clearing first makes a second render replace the fallback rows instead of appending to
        // them.
        llChannels.removeAllViews()
        channels.forEach { ch ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
            }
            val name = TextView(this).apply {
                // When the name is null the label falls back to the code, then to a generic
                // placeholder.
                text = ch.name ?: ch.code ?: "渠道"
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@PayQualificationActivity, R.color.text_primary))
            }
            // Zero width with weight 1 gives the name all leftover space, pushing the status label
            // to the row's right end.
            row.addView(name, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Only these three exact strings count as enabled. Null, different casing or anything
            // else shows "暂未开通" in the secondary color.
            val enabled = ch.status == "enabled" || ch.status == "active" || ch.status == "已开通"
            val statusView = TextView(this).apply {
                text = if (enabled) "可用" else "暂未开通"
                textSize = 13f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@PayQualificationActivity, if (enabled) R.color.green else R.color.text_secondary))
            }
            row.addView(statusView)
            llChannels.addView(row)
        }
    }

    private fun renderSteps(lines: List<String>) {
        llSteps.removeAllViews()
        lines.forEach { line ->
            val tv = TextView(this).apply {
                text = line
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@PayQualificationActivity, R.color.text_secondary))
                setLineSpacing(0f, 1.3f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
            }
            llSteps.addView(tv)
        }
    }

    /**
     * The result is truncated, not rounded: 6 dp at density 2.75 gives 16.5, which becomes 16 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
