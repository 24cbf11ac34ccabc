/*
 * Shows the wallet page: balance and monthly fee, order statistics, the monthly fee rules, the
 * ledger list, contribution points and paid-membership status. onCreateView inflates the layout,
 * binds every view and wires click listeners that open other activities. On each resume, load()
 * runs one coroutine that fetches summary, stats, ledger, contribution and membership one after
 * another, and fills the matching views as each reply arrives. The summary reply also feeds
 * applyRechargeEntry, which uses payableRate to choose the colour of the recharge entry.
 */
package com.syvonor.locksmith.ui.wallet

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.LedgerItem
import com.syvonor.locksmith.model.WalletSummary
import com.syvonor.locksmith.ui.ContributionActivity
import com.syvonor.locksmith.ui.incentive.IncentiveActivity
import com.syvonor.locksmith.ui.pay.PayDetailActivity
import com.syvonor.locksmith.ui.pay.PayQualificationActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 钱包页，展示：
 *   - 余额 / 当月费用
 *   - 接单数 / 完成率
 *   - 月度扣费规则说明
 *   - 扣费流水、贡献值与付费情况
 */
class WalletFragment : Fragment() {

    /**
     * Each lateinit view below is assigned in onCreateView, and load() reaches them only after
     * onResume, so they are set before first use.
     */
    private lateinit var tvBalance: TextView
    private lateinit var tvMonthFee: TextView
    private lateinit var tvTotalOrders: TextView
    private lateinit var tvCompletionRate: TextView
    private lateinit var tvRate: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var tvContributionPoints: TextView
    private lateinit var tvContributionDays: TextView
    private lateinit var tvContributionPaused: TextView
    private lateinit var cardContribution: View
    private lateinit var btnContributionDetail: Button
    // 付费增值 / 派单奖励入口
    private lateinit var tvIncentiveEntry: TextView
    private lateinit var tvDividendNotice: TextView
    private lateinit var btnPayDetail: Button
    private lateinit var tvPayStatus: TextView
    private lateinit var rowPayQualification: View
    // 预付余额与累计充值
    private lateinit var tvPrepaidBalance: TextView
    private lateinit var tvTotalRecharged: TextView
    // 充值入口，由 applyRechargeEntry 控制显示与颜色
    private lateinit var tvRechargeEntry: TextView

    /**
     * Created with the fragment rather than the view, so it survives view recreation, is attached
     * to each new RecyclerView and keeps its last list until the next submit.
     */
    private val adapter = LedgerAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wallet, container, false)
        tvBalance = view.findViewById(R.id.tvBalance)
        tvMonthFee = view.findViewById(R.id.tvMonthFee)
        tvTotalOrders = view.findViewById(R.id.tvTotalOrders)
        tvCompletionRate = view.findViewById(R.id.tvCompletionRate)
        tvRate = view.findViewById(R.id.tvRate)
        tvRechargeEntry = view.findViewById(R.id.tvRechargeEntry)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        recycler = view.findViewById(R.id.recycler)
        tvContributionPoints = view.findViewById(R.id.tvContributionPoints)
        tvContributionDays = view.findViewById(R.id.tvContributionDays)
        tvContributionPaused = view.findViewById(R.id.tvContributionPaused)
        cardContribution = view.findViewById(R.id.cardContribution)
        btnContributionDetail = view.findViewById(R.id.btnContributionDetail)
        tvIncentiveEntry = view.findViewById(R.id.tvIncentiveEntry)
        tvDividendNotice = view.findViewById(R.id.tvDividendNotice)
        btnPayDetail = view.findViewById(R.id.btnPayDetail)
        tvPayStatus = view.findViewById(R.id.tvPayStatus)
        rowPayQualification = view.findViewById(R.id.rowPayQualification)
        tvPrepaidBalance = view.findViewById(R.id.tvPrepaidBalance)
        tvTotalRecharged = view.findViewById(R.id.tvTotalRecharged)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        // 点击跳转到充值页
        tvRechargeEntry.setOnClickListener {
            startActivity(Intent(requireContext(), RechargeActivity::class.java))
        }

        // A single listener is shared by the contribution card, its button and the dividend card,
        // so all three open the same page.
        val openContributionDetail = View.OnClickListener {
            startActivity(Intent(requireContext(), ContributionActivity::class.java))
        }
        cardContribution.setOnClickListener(openContributionDetail)
        btnContributionDetail.setOnClickListener(openContributionDetail)
        // The dividend card is not kept in a field because it is only needed here to attach the
        // listener.
        view.findViewById<View>(R.id.cardDividend)
            .setOnClickListener(openContributionDetail)
        // 派单奖励列表页
        tvIncentiveEntry.setOnClickListener {
            startActivity(Intent(requireContext(), IncentiveActivity::class.java))
        }
        // 付费增值明细页；启动失败时静默忽略，不影响钱包页。
        val openPayDetail = View.OnClickListener {
            // The Result is discarded, so a launch error leaves the user on this page with no
            // message.
            runCatching {
                startActivity(
                    Intent(
                        requireContext(),
                        PayDetailActivity::class.java
                    )
                )
            }
        }
        btnPayDetail.setOnClickListener(openPayDetail)
        // 付费资质查询页；启动失败时静默忽略
        rowPayQualification.setOnClickListener {
            runCatching {
                startActivity(
                    Intent(
                        requireContext(),
                        PayQualificationActivity::class.java
                    )
                )
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes balances after returning from the recharge,
        // contribution or pay pages.
        load()
    }

    private fun load() {
        // The scope belongs to the view lifecycle, so destroying the view cancels any request
        // still running; the requests are awaited in turn, not in parallel.
        viewLifecycleOwner.lifecycleScope.launch {
            // 先填默认值，确保即使请求失败也不会空白
            applyRate(
                WalletSummary.DEFAULT_FEE_UNBOUND, WalletSummary.DEFAULT_FEE_BOUND,
                WalletSummary.DEFAULT_UNIFORM_FROM_ORDER, WalletSummary.DEFAULT_FEE_UNIFORM_RATE
            )

            // 拉汇总
            val summary = runCatching { ApiClient.service.walletSummary() }
            // If the reply is not ok or has no data, the balance and monthly fee keep whatever
            // text they already had.
            summary.onSuccess { resp ->
                if (resp.ok && resp.data != null) {
                    val d = resp.data
                    // Two decimals with the yuan sign, for example a balance of 12.5 shows as
                    // "¥12.50".
                    tvBalance.text = "¥" + String.format("%.2f", d.balance)
                    tvMonthFee.text = "¥" + String.format("%.2f", d.monthFee)
                    applyRate(d.feeUnbound, d.feeBound, d.uniformFromOrder, d.feeUniformRate)
                    // 根据是否可充值及余额决定充值入口的显示与颜色
                    applyRechargeEntry(d)
                } else {
                    // 后端返回非 ok 或无数据：保持默认值，隐藏充值入口
                    applyRechargeEntry(null)
                }
            }.onFailure {
                // 网络失败：隐藏充值入口
                applyRechargeEntry(null)
            }

            // 拉接单统计
            runCatching { ApiClient.service.walletStats() }.onSuccess { resp ->
                if (resp.ok && resp.data != null) {
                    // On failure or a non-ok reply the statistics keep their previous text.
                    tvTotalOrders.text = resp.data.totalOrders.toString()
                    // The completion rate is printed as received and followed by a percent sign.
                    tvCompletionRate.text = "${resp.data.completionRate}%"
                }
            }

            // 拉扣费流水，失败时提示错误
            runCatching { ApiClient.service.walletLedger(page = 1, pageSize = 30) }
                .onSuccess { resp ->
                    if (resp.ok && resp.data != null) {
                        // Only the first page of 30 entries is requested, and submit replaces the
                        // whole list instead of appending to it.
                        adapter.submit(resp.data.list)
                        // The empty text is updated only on a successful reply, so after a failure
                        // it keeps its previous visibility.
                        tvEmpty.visibility = if (resp.data.list.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
                .onFailure { e ->
                    // Leaving the page cancels the scope: that is no error, and the page is gone.
                    if (e is CancellationException) throw e
                    Toast.makeText(requireContext(), "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }

            // 拉贡献值卡片；safe{} 不抛异常，失败时显示占位
            val contribution = ApiClient.safe {
                ApiClient.service.contribution()
            }
            // Skips all UI updates once the fragment is no longer attached, because the views and
            // context may be gone.
            if (isAdded) {
                if (contribution.ok && contribution.data != null) {
                    tvContributionPoints.text = contribution.data.totalPoints.toString()
                    tvContributionDays.text = contribution.data.validOnlineDays.toString()
                    // The paused label appears only when accrual is inactive.
                    tvContributionPaused.visibility = if (contribution.data.accrualActiveFlag) View.GONE else View.VISIBLE
                } else {
                    tvContributionPoints.text = "--"
                    tvContributionDays.text = "--"
                    tvContributionPaused.visibility = View.GONE
                }
            }

            // 付费情况：读取 membership 的余额、累计充值与开通状态
            val membership = ApiClient.safe {
                ApiClient.service.membership()
            }
            // Unlike the contribution card, a failed or empty membership reply shows no
            // placeholder, and the three fields keep their previous text.
            if (isAdded && membership.ok && membership.data != null) {
                val d = membership.data
                tvPrepaidBalance.text = "¥" + fmt2(d.balance)
                tvTotalRecharged.text = "¥" + fmt2(d.totalRecharged)
                tvPayStatus.text = if (d.paidFlag) {
                    "付费增值权益：已开通"
                } else {
                    "付费增值权益：未开通（当前为免费模式）"
                }
            }
        }
    }

    /**
     * Builds the one-line rule text; with uniformFromOrder 11 the range reads "1~10" and order 11
     * starts the uniform rate.
     */
    private fun applyRate(unbound: Double, bound: Double, uniformFromOrder: Int, uniformRate: Double) {
        // 统一费率之前的最后一单，至少为 1
        val unbindMaxOrder = (uniformFromOrder - 1).coerceAtLeast(1)
        tvRate.text = "当月 1~$unbindMaxOrder 单：新客户 ${fmt2(unbound)} / 老客户 ${fmt2(bound)} 元/单 · 第 $uniformFromOrder 单起统一 ${fmt2(uniformRate)}"
    }

    /**
     * Uses the default locale, so the decimal separator follows the device settings.
     */
    private fun fmt2(v: Double): String = String.format("%.2f", v)

    /**
     * 充值入口控制：
     *   - 仅 canRecharge=true 时显示；
     *   - feeBalanceValue <= 0 或低于下一单费率时显示为红色，
     *      否则为绿色。
     */
    private fun applyRechargeEntry(d: WalletSummary?) {
        if (d == null || !d.canRecharge) {
            tvRechargeEntry.visibility = View.GONE
            return
        }
        tvRechargeEntry.visibility = View.VISIBLE
        // 当前锁匠下一单需要的费率：unbound vs fromUniform 单统一费率
        // monthOrderCount+1 >= uniformFromOrder 时用统一费率，否则用 unbound
        val nextRate = payableRate(d)
        // Red when the fee balance cannot cover the next order, for example balance 3.00 against a
        // rate of 5.00; a zero or negative balance is red whatever the rate.
        val red = d.feeBalanceValue <= 0.0 || d.feeBalanceValue < nextRate
        val color = ContextCompat.getColor(
            requireContext(),
            if (red) R.color.red else R.color.green
        )
        tvRechargeEntry.setTextColor(color)
    }

    /** 根据当月单数与 uniformFromOrder 阈值选择下一单费率。 */
    private fun payableRate(d: WalletSummary): Double {
        // For example, 9 orders this month with uniformFromOrder 10 gives next 10, so the uniform
        // rate applies; with 8 orders, next is 9 and feeUnbound applies. feeBound is not a
        // candidate here.
        val next = d.monthOrderCount + 1
        return if (next >= d.uniformFromOrder) d.feeUniformRate else d.feeUnbound
    }

    /**
     * Adapter for the fee ledger rows; its list is replaced wholesale through submit.
     */
    private class LedgerAdapter : RecyclerView.Adapter<LedgerAdapter.VH>() {
        private var items: List<LedgerItem> = emptyList()
        /**
         * notifyDataSetChanged rebinds every visible row, since no diff against the old list is
         * computed.
         */
        fun submit(list: List<LedgerItem>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_ledger, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // When reason is null, the label falls back to "充值" for the "recharge" type and to
            // "服务费" for any other type, null included.
            holder.tvReason.text = item.reason
                ?: if (item.type == "recharge") "充值" else "服务费"
            // A missing timestamp leaves the time field blank.
            holder.tvTime.text = item.createdAt ?: ""
            // The plus flag always prints a sign, so 5 shows as "+5.00" and -3.2 as "-3.20".
            holder.tvAmount.text = String.format("%+.2f", item.amount)
        }
        override fun getItemCount() = items.size
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvReason: TextView = v.findViewById(R.id.tvReason)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvAmount: TextView = v.findViewById(R.id.tvAmount)
        }
    }
}
