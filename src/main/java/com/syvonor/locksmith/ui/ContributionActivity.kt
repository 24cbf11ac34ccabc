/*
 * Shows a service provider's contribution points, recent point changes, the points rules and the
 * yearly incentive summary, and a banner when point accrual is paused. onCreate binds every view,
 * shows the default rules text and starts load(), which also runs on each swipe-to-refresh. load()
 * fetches contribution and then incentive data, then fills the screen in order through render(),
 * renderIncentive() and applyAccrual(). Where the incentive data is missing, the incentive section
 * falls back to the contribution data. The list sections clear their containers before adding rows
 * again, so repeated refreshes do not stack duplicate rows.
 */
package com.syvonor.locksmith.ui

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
import com.syvonor.locksmith.model.ContributionData
import com.syvonor.locksmith.model.ContributionItem
import com.syvonor.locksmith.model.IncentiveData
import com.syvonor.locksmith.model.IncentiveYear
import kotlinx.coroutines.launch

/**
 * 服务商贡献值 + 年度服务商奖励计划（激励）。
 *
 * 详情优先用后端返回的 remark，无 remark 时再按 reason_type 兜底。
 * 年度激励的 isSenior/基准积分/贡献值/资格/约估奖金优先用激励接口下发的数据，本端只渲染；
 * 激励数据缺失时按 isSenior ? histPoints1To5+pointsCurrentYear : pointsCurrentYear 兜底。
 */
class ContributionActivity : AppCompatActivity() {

    /** 冻结态兜底文案：接口未返回 statusText 时使用，保证界面永远有原因、不出空白 */
    companion object {
        /**
         * Only applyAccrual reads this constant, and only when no non-blank status text came from
         * either endpoint, because load() drops blank strings before passing them on.
         */
        const val ACCRUAL_PAUSED_FALLBACK = "免费模式进行中：贡献积分与年度奖励统计已暂停，开启收费后开始累计"
    }

    /**
     * All views are bound in onCreate before load() first runs; touching any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvError: TextView
    private lateinit var bannerAccrual: View
    private lateinit var tvAccrualBanner: TextView
    private lateinit var tvPausedNote: TextView
    private lateinit var dataGroup: View
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvOnlineDays: TextView
    private lateinit var tvMilestoneCount: TextView
    private lateinit var tvMilestoneHint: TextView
    private lateinit var detailsContainer: LinearLayout
    private lateinit var tvDetailsEmpty: TextView
    private lateinit var tvRules: TextView
    private lateinit var tvIncStatus: TextView
    private lateinit var tvIncJoinYear: TextView
    private lateinit var tvIncSenior: TextView
    private lateinit var tvIncHist: TextView
    private lateinit var tvIncCurrent: TextView
    private lateinit var tvIncTotal: TextView
    private lateinit var tvIncEligible: TextView
    private lateinit var tvIncReward: TextView
    private lateinit var tvIncDisqualified: TextView
    private lateinit var incYearlyContainer: LinearLayout
    private lateinit var tvIncYearlyEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contribution)

        swipe = findViewById(R.id.swipe)
        tvError = findViewById(R.id.tvError)
        bannerAccrual = findViewById(R.id.bannerAccrual)
        tvAccrualBanner = findViewById(R.id.tvAccrualBanner)
        tvPausedNote = findViewById(R.id.tvPausedNote)
        dataGroup = findViewById(R.id.dataGroup)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvOnlineDays = findViewById(R.id.tvOnlineDays)
        tvMilestoneCount = findViewById(R.id.tvMilestoneCount)
        tvMilestoneHint = findViewById(R.id.tvMilestoneHint)
        detailsContainer = findViewById(R.id.detailsContainer)
        tvDetailsEmpty = findViewById(R.id.tvDetailsEmpty)
        tvRules = findViewById(R.id.tvRules)
        tvIncStatus = findViewById(R.id.tvIncStatus)
        tvIncJoinYear = findViewById(R.id.tvIncJoinYear)
        tvIncSenior = findViewById(R.id.tvIncSenior)
        tvIncHist = findViewById(R.id.tvIncHist)
        tvIncCurrent = findViewById(R.id.tvIncCurrent)
        tvIncTotal = findViewById(R.id.tvIncTotal)
        tvIncEligible = findViewById(R.id.tvIncEligible)
        tvIncReward = findViewById(R.id.tvIncReward)
        tvIncDisqualified = findViewById(R.id.tvIncDisqualified)
        incYearlyContainer = findViewById(R.id.incYearlyContainer)
        tvIncYearlyEmpty = findViewById(R.id.tvIncYearlyEmpty)

        findViewById<View>(R.id.tvBack).setOnClickListener { finish() }
        swipe.setOnRefreshListener { load() }

        // The spinner is turned on by hand because a load started from code does not fire the
        // refresh listener; load() turns it off when both requests have returned.
        swipe.isRefreshing = true
        // 规则默认文案不依赖任何网络状态，加载即可见，load() 再用服务端 rules 覆盖
        renderRules(null)
        // The banner and note stay hidden until load() knows the accrual state, so a paused notice
        // never appears by mistake before data arrives.
        bannerAccrual.visibility = View.GONE
        tvPausedNote.visibility = View.GONE
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            // The two calls run one after the other inside one coroutine, so the incentive request
            // starts only after the contribution request has returned.
            val contribution = ApiClient.safe { ApiClient.service.contribution() }
            val incentive = ApiClient.safe { ApiClient.service.incentive() }
            swipe.isRefreshing = false
            // The error branch runs when the call is not ok, and also when it is ok but returns no
            // data. The incentive result is used only inside the success branch.
            if (contribution.ok && contribution.data != null) {
                tvError.visibility = View.GONE
                dataGroup.visibility = View.VISIBLE
                render(contribution.data)
                // incentive.data may be null if that call failed; renderIncentive then fills every
                // field from the contribution data alone.
                renderIncentive(incentive.data, contribution.data)
                // 贡献接口给出累计状态时以它为准，否则回落到激励接口
                val accrualActive = if (contribution.data.accrualActive != null) {
                    contribution.data.accrualActiveFlag
                } else {
                    // If neither endpoint gives an accrual state, the result is false, so the
                    // paused banner is shown with its fallback text.
                    incentive.data?.accrualActiveFlag ?: false
                }
                // Blank strings count as missing, so a blank text from the contribution endpoint
                // falls through to the incentive endpoint's text.
                val statusText = contribution.data.accrualStatusText?.takeIf { it.isNotBlank() }
                    ?: incentive.data?.accrualStatusText?.takeIf { it.isNotBlank() }
                applyAccrual(accrualActive, statusText)
            } else {
                tvError.visibility = View.VISIBLE
                dataGroup.visibility = View.GONE
                // 贡献接口失败时规则默认文案仍展示，横幅隐藏
                renderRules(null)
                bannerAccrual.visibility = View.GONE
                tvPausedNote.visibility = View.GONE
            }
        }
    }

    private fun render(d: ContributionData) {
        tvTotalPoints.text = "${d.totalPoints}"
        tvOnlineDays.text = "${d.validOnlineDays}"
        tvMilestoneCount.text = "${d.onlineMilestoneCount}"
        // A value of zero or less hides the hint, so the countdown is shown only while days still
        // remain. For example, 12 reads "还差 12 天".
        if (d.nextMilestoneInDays > 0) {
            tvMilestoneHint.text = "距下一个 365 天奖励还差 ${d.nextMilestoneInDays} 天"
            tvMilestoneHint.visibility = View.VISIBLE
        } else {
            tvMilestoneHint.visibility = View.GONE
        }
        /* 贡献积分规则：优先服务端 rules，缺省各项用默认加减分 */
        renderRules(d.rules)
        renderDetails(d.recent)
    }

    /**
     * This only toggles the banner and note together and sets the banner text; it assumes load()
     * has already chosen the state and the text.
     */
    private fun applyAccrual(active: Boolean, statusText: String?) {
        if (active) {
            bannerAccrual.visibility = View.GONE
            tvPausedNote.visibility = View.GONE
        } else {
            /* 冻结态兜底文案，接口未返回 statusText 时用默认常量，永远不出空白 */
            tvAccrualBanner.text = statusText ?: ACCRUAL_PAUSED_FALLBACK
            bannerAccrual.visibility = View.VISIBLE
            tvPausedNote.visibility = View.VISIBLE
        }
    }

    /** 取服务端 rules 的具体分值，缺省用默认加减分 */
    private fun ruleValue(rules: Map<String, Int>?, key: String, def: Int): Int =
        rules?.get(key) ?: def

    /**
     * Zero counts as non-negative: 0 gives "+0", 5 gives "+5", and -5 gives "-5".
     */
    private fun signed(n: Int): String = if (n >= 0) "+$n" else "$n"

    /**
     * 规则文案：不依赖任何网络状态，首屏即用默认文案渲染，
     * 数值优先服务端 rules 分值，缺省用默认加减分
     */
    private fun renderRules(rules: Map<String, Int>?) {
        // The keys match the reason types handled in reasonText. With a null map the mall line
        // reads "+2" and the complaint line reads "-5".
        val lines = listOf(
            "完成 1 笔线下服务 ${signed(ruleValue(rules, "order_completed", 1))}",
            "1 条有效好评 ${signed(ruleValue(rules, "good_review", 1))}",
            "当日在线最多 ${signed(ruleValue(rules, "online_day", 1))}（计 1 个有效在线天数）",
            "商城实付每满 100 元 ${signed(ruleValue(rules, "mall_per_100", 2))}（退货扣回）",
            "累计在线天数每满 365 天 ${signed(ruleValue(rules, "online_milestone", 30))}",
            "投诉核实成立 ${signed(ruleValue(rules, "complaint_valid", -5))}",
            "严重违规/私自线下成交 ${signed(ruleValue(rules, "violation_private_deal", -30))}",
            "贡献值永久累计，作为年度服务商奖励计划的核算依据"
        )
        tvRules.text = lines.joinToString("\n")
    }

    /** 年度服务商奖励计划（激励计划说明 + 我的核算 + 分年度贡献值）。奖金是约估。 */
    private fun renderIncentive(inc: IncentiveData?, c: ContributionData) {
        // me is null when either the incentive payload or its me field is absent. Each value below
        // then comes from c.
        val me = inc?.me
        /* statusText 优先激励接口，其次贡献接口，都缺省时用默认值，界面永远有说明不出空白 */
        tvIncStatus.text = inc?.rules?.statusText?.takeIf { it.isNotBlank() }
            ?: c.incentiveStatus?.takeIf { it.isNotBlank() }
            ?: "平台建设期（上市前）暂不发放，上市后按自然年核算服务商业务激励"
        val isSenior = me?.isSenior ?: c.isSenior
        val joinYear = me?.joinYear ?: c.joinYear
        val hist = me?.histPoints1To5 ?: c.histPoints1To5
        val curr = me?.pointsCurrentYear ?: c.pointsCurrentYear
        // 无激励数据时：元老为 历史+本年，否则仅本年
        val total = me?.totalPointsForCalc
            ?: if (isSenior) hist + curr else curr

        // A null join year shows a dash rather than "null 年".
        tvIncJoinYear.text = joinYear?.let { "$it 年" } ?: "—"
        tvIncSenior.text = if (isSenior) "是（元老）" else "否"
        tvIncHist.text = "$hist"
        tvIncCurrent.text = "$curr"
        tvIncTotal.text = "$total"

        // Eligibility is only judged from incentive data; without it the text says it cannot be
        // worked out yet and uses the grey secondary colour.
        if (me != null) {
            tvIncEligible.text = if (me.eligible) "符合" else "不符合"
            tvIncEligible.setTextColor(
                ContextCompat.getColor(this, if (me.eligible) R.color.green else R.color.red)
            )
        } else {
            tvIncEligible.text = "暂无法核算"
            tvIncEligible.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        }

        val reward = me?.estimatedReward
        if (reward != null) {
            // String.format uses the default locale, so the decimal mark follows the device. In a
            // locale using a dot, 1234.5 shows as "￥1234.50".
            tvIncReward.text = "￥${"%.2f".format(reward)}"
            tvIncReward.setTextColor(ContextCompat.getColor(this, R.color.accent))
        } else {
            tvIncReward.text = "建设期内暂不核算"
            tvIncReward.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        }

        val dr = me?.disqualifiedReason?.takeIf { it.isNotBlank() }
        // The reason is shown only when there is incentive data, the provider is not eligible and
        // the reason is non-blank; otherwise the line is hidden.
        if (dr != null && me != null && !me.eligible) {
            tvIncDisqualified.text = "原因：$dr"
            tvIncDisqualified.visibility = View.VISIBLE
        } else {
            tvIncDisqualified.visibility = View.GONE
        }

        renderIncYearly(me?.yearly ?: emptyList())
    }

    private fun renderIncYearly(yearly: List<IncentiveYear>) {
        // Clearing first keeps a refresh from adding the years a second time.
        incYearlyContainer.removeAllViews()
        if (yearly.isEmpty()) {
            tvIncYearlyEmpty.visibility = View.VISIBLE
            return
        }
        tvIncYearlyEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        for (y in yearly) {
            // attachToRoot is false so the row takes the container's layout params, and it is then
            // added once by hand with addView.
            val v = inflater.inflate(R.layout.item_incentive_year, incYearlyContainer, false)
            v.findViewById<TextView>(R.id.tvYear).text = "${y.year} 年"
            v.findViewById<TextView>(R.id.tvYearPoints).text = "${y.points} 贡献值"
            incYearlyContainer.addView(v)
        }
    }

    private fun renderDetails(items: List<ContributionItem>) {
        // As in renderIncYearly, old rows are removed first so each refresh rebuilds the list from
        // scratch.
        detailsContainer.removeAllViews()
        if (items.isEmpty()) {
            tvDetailsEmpty.visibility = View.VISIBLE
            return
        }
        tvDetailsEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        for (item in items) {
            val v = inflater.inflate(R.layout.item_contribution, detailsContainer, false)
            v.findViewById<TextView>(R.id.tvReason).text = reasonText(item)
            // A missing timestamp shows as an empty string rather than the text "null".
            v.findViewById<TextView>(R.id.tvTime).text = item.createdAt ?: ""
            v.findViewById<TextView>(R.id.tvPoints).apply {
                // The sign follows the same rule as signed(): 0 reads "+0" but is drawn in the
                // grey secondary colour, not green.
                text = if (item.points >= 0) "+${item.points}" else "${item.points}"
                setTextColor(
                    ContextCompat.getColor(
                        this@ContributionActivity,
                        when {
                            item.points > 0 -> R.color.green
                            item.points < 0 -> R.color.red
                            else -> R.color.text_secondary
                        }
                    )
                )
            }
            detailsContainer.addView(v)
        }
    }

    /**
     * 记录原因文案：有 remark 就优先用，没有再按 reason_type 兜底
     */
    private fun reasonText(item: ContributionItem): String =
        item.remark?.trim()?.takeIf { it.isNotEmpty() } ?: when (item.reasonType) {
            "order_completed" -> "完成线下服务"
            "good_review" -> "有效好评"
            "online_day" -> "当日在线"
            "online_milestone" -> "在线里程碑"
            "complaint_valid" -> "投诉核实成立"
            "violation_private_deal" -> "违规扣分"
            "mall_paid", "mall_per_100" -> "商城消费"
            else -> "贡献值变动"
        }
}
