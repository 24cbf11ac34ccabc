/*
 * Shows the yearly incentive screen: a rules text block, the user's own incentive figures with
 * per-year and violation rows, and an accrual-paused banner. onCreate binds the views, paints
 * default rules and empty placeholders, then calls load, which fetches the data in lifecycleScope
 * and either renders it or shows the error line over the defaults. render must run renderRules
 * before renderMe, because renderRules stores the listed flag that renderMe reads when choosing
 * the reward text. A pull-to-refresh calls load again, and each render clears the dynamic rows
 * before refilling them, so repeated loads never stack duplicates.
 */
package com.syvonor.locksmith.ui.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.IncentiveData
import com.syvonor.locksmith.model.IncentiveMe
import com.syvonor.locksmith.model.IncentiveRules
import com.syvonor.locksmith.model.IncentiveViolation
import com.syvonor.locksmith.model.IncentiveYear
import kotlinx.coroutines.launch

/**
 * 年度激励页。
 *
 * 三块：
 *  1) 激励规则：listed/percent/decay/penalty/status_text；缺省时使用本地兜底文案与默认比例。
 *  2) 我的激励数据：入驻年度 / 是否元老 / 历史基准分原值+生效值 / 当年新增 / 总分 / 合格与否 /
 *     预估奖金 / 不合格原因 / 年度积分 / 违规记录。
 *  3) 累计运行状态：累计暂停时显示提示条与「我的数据暂停」说明。
 *
 * 请求失败或 data 为空时显示错误提示，并以兜底规则文案 + 空态占位渲染。
 */
class IncentiveActivity : AppCompatActivity() {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvError: TextView
    private lateinit var bannerAccrual: View
    private lateinit var tvAccrualBanner: TextView
    private lateinit var tvMyDataPaused: TextView

    private lateinit var tvStatusText: TextView
    private lateinit var tvRules: TextView

    // 我的激励数据
    private lateinit var tvMyEmpty: TextView
    private lateinit var myDataGroup: View
    private lateinit var tvJoinYear: TextView
    private lateinit var tvSenior: TextView
    private lateinit var tvHistPoints: TextView
    private lateinit var tvEffectiveBase: TextView
    private lateinit var tvCurrentPoints: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvEligible: TextView
    private lateinit var tvReward: TextView
    private lateinit var tvDisqualified: TextView

    private lateinit var yearlyContainer: LinearLayout
    private lateinit var tvYearlyEmpty: TextView

    private lateinit var violationsContainer: LinearLayout
    private lateinit var tvViolationsEmpty: TextView

    /**
     * Written only by renderRules. A null value, from missing rules or a failed load, is treated
     * as not listed in renderMe, so the reward line says the platform is not listed.
     */
    private var listed: Boolean? = null   // 用于 renderMe 判断"未上市 → 暂不发放"

    companion object {
        /** 累计暂停中的兜底文案。 */
        const val ACCRUAL_PAUSED_FALLBACK =
            "免费模式进行中：贡献积分与年度奖励统计已暂停，开启收费后开始累计"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incentive)

        swipe = findViewById(R.id.swipe)
        tvError = findViewById(R.id.tvError)
        bannerAccrual = findViewById(R.id.bannerAccrual)
        tvAccrualBanner = findViewById(R.id.tvAccrualBanner)
        tvMyDataPaused = findViewById(R.id.tvMyDataPaused)

        tvStatusText = findViewById(R.id.tvStatusText)
        tvRules = findViewById(R.id.tvRules)

        tvMyEmpty = findViewById(R.id.tvMyEmpty)
        myDataGroup = findViewById(R.id.myDataGroup)
        tvJoinYear = findViewById(R.id.tvJoinYear)
        tvSenior = findViewById(R.id.tvSenior)
        tvHistPoints = findViewById(R.id.tvHistPoints)
        tvEffectiveBase = findViewById(R.id.tvEffectiveBase)
        tvCurrentPoints = findViewById(R.id.tvCurrentPoints)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvEligible = findViewById(R.id.tvEligible)
        tvReward = findViewById(R.id.tvReward)
        tvDisqualified = findViewById(R.id.tvDisqualified)

        yearlyContainer = findViewById(R.id.yearlyContainer)
        tvYearlyEmpty = findViewById(R.id.tvYearlyEmpty)
        violationsContainer = findViewById(R.id.violationsContainer)
        tvViolationsEmpty = findViewById(R.id.tvViolationsEmpty)

        findViewById<View>(R.id.tvBack).setOnClickListener { finish() }
        swipe.setOnRefreshListener { load() }
        // Setting isRefreshing from code shows the spinner without invoking the refresh listener,
        // which is why load is still called explicitly below.
        swipe.isRefreshing = true

        // Defaults and placeholders are painted before the request returns so the screen is never
        // blank. The banner and paused note stay hidden until an accrual flag arrives.
        renderRules(null)
        renderEmpty("暂无数据")
        bannerAccrual.visibility = View.GONE
        tvMyDataPaused.visibility = View.GONE

        load()
    }

    /**
     * Each call starts a new coroutine and stops the spinner whatever the outcome. Data is used
     * only when r.ok is true and data is non-null. Otherwise rules fall back to defaults, which
     * also resets listed to null.
     */
    private fun load() {
        lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.incentive() }
            swipe.isRefreshing = false
            val data = if (r.ok) r.data else null
            if (data != null) {
                tvError.visibility = View.GONE
                render(data)
            } else {
                tvError.visibility = View.VISIBLE
                renderRules(null)
                renderEmpty("暂无数据")
            }
        }
    }

    /**
     * Order matters: renderRules sets listed, and renderMe then reads it.
     */
    private fun render(d: IncentiveData) {
        renderRules(d.rules)
        renderStatus(d.rules)
        applyAccrual(d.accrualActiveFlag, d.accrualStatusText)
        renderMe(d.me)
    }

    /**
     * Example: with active false and statusText "  ", the blank text is rejected and the banner
     * shows ACCRUAL_PAUSED_FALLBACK.
     */
    private fun applyAccrual(active: Boolean, statusText: String?) {
        if (active) {
            bannerAccrual.visibility = View.GONE
            tvMyDataPaused.visibility = View.GONE
        } else {
            tvAccrualBanner.text = statusText?.takeIf { it.isNotBlank() } ?: ACCRUAL_PAUSED_FALLBACK
            bannerAccrual.visibility = View.VISIBLE
            tvMyDataPaused.visibility = View.VISIBLE
        }
    }

    private fun renderStatus(rules: IncentiveRules?) {
        tvStatusText.text = rules?.statusText?.takeIf { it.isNotBlank() } ?: "上市前贡献值永久累计，上市后按年度核算服务商业务激励"
    }

    private fun renderRules(rules: IncentiveRules?) {
        // Each missing decay offset falls back on its own to 100, 100, 80, 60, 40, 30 or 30
        // percent, so a partial decay object mixes server and default values.
        listed = rules?.listed
        val pct = fmtPercent(rules?.percent)
        val decay = rules?.decay
        val o0 = decay?.offset0Percent ?: 100;  val o1 = decay?.offset1Percent ?: 100;  val o2 = decay?.offset2Percent ?: 80
        val o3 = decay?.offset3Percent ?: 60;   val o4 = decay?.offset4Percent ?: 40;   val o5 = decay?.offset5Percent ?: 30;  val oN = decay?.offset6PlusPercent ?: 30
        // The multiplier fills the penalty clause: with the default 5, a senior who loses N
        // current-year points also loses 5×N base points.
        val bm = rules?.penalty?.baseMultiplier ?: 5
        val sections = listOf(
            "1）启动条件：平台未上市期间永久不发放激励奖金；平台成功上市后开启年度激励核算",
            "2）建设期：上市前贡献值持续累计、永久保存，不发放奖金；此阶段违规按普通标准扣贡献，不执行加重",
            "3）上市当日锁定历史基准分：等于上市前累计全部贡献值，锁定后不再新增",
            "4）上市后基准分衰减（按自然年）：" +
                "① 上市当年剩余时段 ${o0}%；② 第 1 个完整自然年 ${o1}%；③ 第 2 个完整自然年 ${o2}%；④ 第 3 个完整自然年 ${o3}%；" +
                "⑤ 第 4 个完整自然年 ${o4}%；⑥ 第 5 个完整自然年 ${o5}%；⑦ 第 6 个完整自然年及以后永久固定 ${oN}%",
            "5）核算公式：个人当年总分贡献 = 当年生效历史基准分 + 本年度新增贡献值；" +
                "个人当年激励 = 当年服务商业务激励总池（${pct}）×（个人总分贡献 ÷ 全部合格服务商总贡献之和）",
            "6）资格：当年存在有效完结订单方可参与",
            "7）处罚条款：上市后违规 —— 上市前入驻的元老：当年新增贡献扣 N 分，同时历史基准分扣 ${bm}×N 分；" +
                "上市后新入驻：仅正常扣当年新增，不加重",
            "8）合规声明：本计划为服务商业务激励，不涉及任何权益类或收益分配类安排"
        )
        // A blank line separates the numbered sections.
        tvRules.text = sections.joinToString("\n\n")
    }

    /** "29" / "29.5" / "1.05" → "29%" / "29.5%" / "1.05%"；缺省为 29%。 */
    private fun fmtPercent(p: Double?): String {
        // Whole values drop the decimal part: 29.0 gives "29%", while 29.5 keeps its toString and
        // gives "29.5%".
        val v = p ?: 29.0
        return (if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()) + "%"
    }

    private fun renderMe(me: IncentiveMe?) {
        // With no personal data, all three sections show the same placeholder.
        if (me == null) { renderEmpty("暂无数据"); return }
        tvMyEmpty.visibility = View.GONE
        myDataGroup.visibility = View.VISIBLE

        tvJoinYear.text = me.joinYear?.let { "$it 年" } ?: "—"
        tvSenior.text = if (me.isSenior) "是（上市前入驻）" else "否"
        tvHistPoints.text = "${me.histBasePoints} 分"
        // All three numbers come from the server. Nothing is recomputed here, and the breakdown
        // appears only when there is a positive historical base.
        tvEffectiveBase.text =
            if (me.histBasePoints > 0)
                "${me.effectiveBasePoints}（基准分 ${me.histBasePoints} × 当年比例 ${me.decayPercent}%）"
            else "—"
        tvCurrentPoints.text = "${me.pointsCurrentYear} 分"
        tvTotalPoints.text = "${me.totalPointsForCalc} 分"

        tvEligible.text = if (me.eligible) "合格" else "不合格"
        tvEligible.setTextColor(ContextCompat.getColor(this,
            if (me.eligible) R.color.green else R.color.red))

        // 预估奖金：有值显示金额；未核算时按是否已上市给出不同说明
        val reward = me.estimatedReward
        if (reward != null) {
            // String.format uses the default locale, so 12.5 renders as "¥12.50", with the decimal
            // separator depending on that locale.
            tvReward.text = "¥" + String.format("%.2f", reward)
            tvReward.setTextColor(ContextCompat.getColor(this, R.color.accent))
        } else if (listed == true) {
            tvReward.text = "暂未核算/未到核算期"
            tvReward.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        } else {
            tvReward.text = "平台未上市，激励金暂不发放"
            tvReward.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        }

        val reason = me.disqualifiedReason?.takeIf { it.isNotBlank() }
        // The reason line appears only for an ineligible user with a non-blank reason. Otherwise
        // it is hidden, so text left from an earlier load never stays visible.
        if (!me.eligible && reason != null) {
            tvDisqualified.text = "不合格原因：$reason"
            tvDisqualified.visibility = View.VISIBLE
        } else {
            tvDisqualified.visibility = View.GONE
        }

        renderYearly(me.yearly)
        renderViolations(me.violations)
    }

    private fun renderYearly(list: List<IncentiveYear>) {
        // Clearing first keeps reloads from appending to the rows of the previous load.
        yearlyContainer.removeAllViews()
        // An empty list only shows the placeholder and keeps its current text, which may be the
        // hint set by renderEmpty.
        if (list.isEmpty()) { tvYearlyEmpty.visibility = View.VISIBLE; return }
        tvYearlyEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        list.forEach { y ->
            val row = inflater.inflate(R.layout.item_incentive_year, yearlyContainer, false)
            row.findViewById<TextView>(R.id.tvYear).text = "${y.year} 年"
            row.findViewById<TextView>(R.id.tvYearPoints).text = "${y.points} 贡献值"
            yearlyContainer.addView(row)
        }
    }

    private fun renderViolations(list: List<IncentiveViolation>) {
        violationsContainer.removeAllViews()
        if (list.isEmpty()) { tvViolationsEmpty.visibility = View.VISIBLE; return }
        tvViolationsEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        list.forEach { v ->
            val row = inflater.inflate(R.layout.item_incentive_violation, violationsContainer, false)
            // Known type codes map to labels, null or empty maps to a generic label, and any other
            // code is shown as is.
            row.findViewById<TextView>(R.id.tvViolationType).text = violationLabel(v.violationType)
            // A missing date leaves the field blank rather than showing "null".
            row.findViewById<TextView>(R.id.tvViolationDate).text = v.createdAt ?: ""
            row.findViewById<TextView>(R.id.tvViolationDetail).text = violationDetail(v)
            violationsContainer.addView(row)
        }
    }

    private fun violationLabel(type: String?): String = when (type) {
        "violation_private_deal" -> "严重违规/私自线下成交"
        "complaint_valid" -> "投诉核实成立"
        "manual" -> "人工处罚"
        null, "" -> "违规"
        else -> type
    }

    private fun violationDetail(v: IncentiveViolation): String {
        val parts = ArrayList<String>()
        // Zero deductions are left out. Example: 2 current-year points, 10 base points and
        // multiplier 5 give "扣当年新增 2 分；扣历史基准分 10 分（×5）", while both at zero give "未产生扣减".
        if (v.pointsCurrentYearDeducted != 0)
            parts.add("扣当年新增 ${v.pointsCurrentYearDeducted} 分")
        if (v.pointsBaseDeducted != 0)
            // The multiplier suffix appears only when it is positive.
            parts.add("扣历史基准分 ${v.pointsBaseDeducted} 分" + if (v.multiplier > 0) "（×${v.multiplier}）" else "")
        return parts.ifEmpty { listOf("未产生扣减") }
            .joinToString("；")
    }

    /**
     * Used both before the first response and after a failure or a null personal record. It hides
     * the data group and puts the same hint into all three placeholders.
     */
    private fun renderEmpty(hint: String) {
        myDataGroup.visibility = View.GONE
        tvMyEmpty.text = hint
        tvMyEmpty.visibility = View.VISIBLE

        yearlyContainer.removeAllViews()
        tvYearlyEmpty.text = hint
        tvYearlyEmpty.visibility = View.VISIBLE

        violationsContainer.removeAllViews()
        tvViolationsEmpty.text = hint
        tvViolationsEmpty.visibility = View.VISIBLE
    }
}
