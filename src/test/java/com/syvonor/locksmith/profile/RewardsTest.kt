/*
 * Drives the incentive and contribution screens under Robolectric against the backend that Stand
 * sets up, and checks the text, colours and rows each screen builds for one logged-in account.
 * Each test starts from a reset backend and a new login. It then seeds records through records()
 * or the mall helpers, or flips a backend switch, and only then builds the activity. Every check
 * first waits on Stand.waitFor for a data group or error view to become visible. The paused and
 * failed tests reuse one account and invalidate its token after the paused checks to reach the
 * error path.
 */
package com.syvonor.locksmith.profile

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.INCENTIVE_STATUS
import com.syvonor.locksmith.stub.MallAfterSaleRec
import com.syvonor.locksmith.stub.mall
import com.syvonor.locksmith.stub.markMallOrderPaid
import com.syvonor.locksmith.stub.placeMallOrder
import com.syvonor.locksmith.stub.wallets
import com.syvonor.locksmith.ui.ContributionActivity
import com.syvonor.locksmith.ui.incentive.IncentiveActivity
import com.syvonor.locksmith.ui.wallet.WalletHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime

/** The incentive and contribution pages, from the locksmith's own records. */
@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    private lateinit var acc: Account
    /**
     * Read once per test instance; points split on this calendar year, so last year's online days
     * count as history and today's as current.
     */
    private val year = LocalDate.now().year

    /**
     * The reset comes before the login so the account is made in the reset backend.
     */
    @Before fun setUp() {
        Stand.fresh()
        acc = Stand.loggedIn()
    }

    /** Joined last year, online two days then and today, two orders completed this year: 2 + 3 points. */
    private fun records() {
        // Account fields are written while holding the lock the backend exposes, the same one the
        // mall test takes before touching mall records.
        synchronized(Stand.backend.lock) {
            // A join date a year back makes the join year last year and the senior answer yes.
            acc.createdAt = LocalDateTime.now().minusYears(1)
            // Two days last year give 2 history points; today gives 1 current point, which the two
            // orders below raise to 3.
            acc.onlineDays += listOf(LocalDate.of(year - 1, 6, 1), LocalDate.of(year - 1, 6, 2), LocalDate.now())
        }
        // Each repeat passes a different number string, ending in 0 and 1.
        repeat(2) { order(acc, "1390000000$it") }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.color(id: Int) = findViewById<TextView>(id).currentTextColor
    /**
     * Reads a field from the i-th row added to a list container, in the order the screen added
     * them.
     */
    private fun LinearLayout.rowText(i: Int, id: Int) = getChildAt(i).findViewById<TextView>(id).text.toString()

    @Test fun incentiveShowsRulesMyDataAndYears() {
        records()
        val a = Robolectric.buildActivity(IncentiveActivity::class.java).setup().get()
        // Fields are only read once the my-data group is visible.
        Stand.waitFor { a.shown(R.id.myDataGroup) }
        assertEquals(INCENTIVE_STATUS, a.text(R.id.tvStatusText))
        assertTrue(a.text(R.id.tvRules).contains("当年服务商业务激励总池（29%）"))
        assertTrue(a.text(R.id.tvRules).contains("③ 第 2 个完整自然年 80%"))
        assertEquals("${year - 1} 年", a.text(R.id.tvJoinYear))
        assertEquals("是（上市前入驻）", a.text(R.id.tvSenior))
        assertEquals("2 分", a.text(R.id.tvHistPoints))
        // The base equals the 2 history points, kept whole at 100%.
        assertEquals("2（基准分 2 × 当年比例 100%）", a.text(R.id.tvEffectiveBase))
        assertEquals("3 分", a.text(R.id.tvCurrentPoints))
        assertEquals("5 分", a.text(R.id.tvTotalPoints))
        assertEquals("合格", a.text(R.id.tvEligible))
        // Eligible is drawn in green; the ineligible case in the next test is red.
        assertEquals(ContextCompat.getColor(a, R.color.green), a.color(R.id.tvEligible))
        assertEquals("平台未上市，激励金暂不发放", a.text(R.id.tvReward))
        assertTrue(!a.shown(R.id.tvDisqualified) && !a.shown(R.id.bannerAccrual) && !a.shown(R.id.tvMyDataPaused))
        val years = a.findViewById<LinearLayout>(R.id.yearlyContainer)
        // One row per year with points: last year, then this year.
        assertEquals(2, years.childCount)
        assertEquals("${year - 1} 年", years.rowText(0, R.id.tvYear))
        // This year's row carries the 3 current points.
        assertEquals("3 贡献值", years.rowText(1, R.id.tvYearPoints))
        // No violations recorded, so the empty note shows.
        assertTrue(a.shown(R.id.tvViolationsEmpty))
    }

    @Test fun incentivePausedIneligibleAndFailed() {
        Stand.backend.wallets.feeSwitch = 0                      // free mode pauses accrual
        val a = Robolectric.buildActivity(IncentiveActivity::class.java).setup().get()
        Stand.waitFor { a.shown(R.id.myDataGroup) }
        assertTrue(a.shown(R.id.bannerAccrual) && a.shown(R.id.tvMyDataPaused))
        assertTrue(a.text(R.id.tvAccrualBanner).startsWith("免费模式进行中"))
        // With nothing seeded there is no completed order this year, which is the reason the
        // screen gives.
        assertEquals("不合格", a.text(R.id.tvEligible))
        assertEquals(ContextCompat.getColor(a, R.color.red), a.color(R.id.tvEligible))
        assertEquals("不合格原因：当年暂无有效完结订单", a.text(R.id.tvDisqualified))
        assertTrue(a.shown(R.id.tvYearlyEmpty))

        // An invalid token makes the next screen's data request fail, so only the error view and
        // the empty note appear.
        acc.tokenValid(false)
        val failed = Robolectric.buildActivity(IncentiveActivity::class.java).setup().get()
        Stand.waitFor { failed.shown(R.id.tvError) }
        assertTrue(!failed.shown(R.id.myDataGroup) && failed.shown(R.id.tvMyEmpty))
        // The rules text is still filled on failure, so it does not wait on the data request.
        assertTrue(failed.text(R.id.tvRules).contains("5×N"))
    }

    @Test fun contributionFromTheWallet() {
        records()
        val wallet = Robolectric.buildActivity(WalletHostActivity::class.java).setup().get()
        // The wallet shows the same 5 points and the 3 online days.
        Stand.waitFor { wallet.text(R.id.tvContributionPoints) == "5" }
        assertEquals("3", wallet.text(R.id.tvContributionDays))
        wallet.findViewById<View>(R.id.btnContributionDetail).performClick()
        // The detail button's started intent is passed to ContributionActivity, so the screen is
        // built as the wallet opens it.
        val intent = shadowOf(wallet).nextStartedActivity
        val a = Robolectric.buildActivity(ContributionActivity::class.java, intent).setup().get()
        Stand.waitFor { a.shown(R.id.dataGroup) }
        assertEquals("5", a.text(R.id.tvTotalPoints))
        assertEquals("3", a.text(R.id.tvOnlineDays))
        assertEquals("0", a.text(R.id.tvMilestoneCount))
        // 3 online days leave 365 − 3 = 362 to the first milestone, and none is reached yet, hence
        // count 0.
        assertEquals("距下一个 365 天奖励还差 362 天", a.text(R.id.tvMilestoneHint))
        assertTrue(a.text(R.id.tvRules).contains("完成 1 笔线下服务 +1\n1 条有效好评 +1\n当日在线最多 +1"))
        val recent = a.findViewById<LinearLayout>(R.id.detailsContainer)
        // Five rows: the two orders and the three online days, an order at the top and an online
        // day at the bottom.
        assertEquals(5, recent.childCount)
        assertTrue(recent.rowText(0, R.id.tvReason).startsWith("完成订单 LS"))
        assertEquals("+1", recent.rowText(0, R.id.tvPoints))
        assertEquals("当日在线", recent.rowText(4, R.id.tvReason))
        assertEquals(INCENTIVE_STATUS, a.text(R.id.tvIncStatus))
        assertEquals("是（元老）", a.text(R.id.tvIncSenior))
        // History, current and total match the incentive screen: 2 + 3 = 5.
        assertEquals(listOf("2", "3", "5"), listOf(R.id.tvIncHist, R.id.tvIncCurrent, R.id.tvIncTotal).map { a.text(it) })
        assertEquals("符合", a.text(R.id.tvIncEligible))
        assertEquals("建设期内暂不核算", a.text(R.id.tvIncReward))
        assertEquals(2, a.findViewById<LinearLayout>(R.id.incYearlyContainer).childCount)
        assertTrue(!a.shown(R.id.bannerAccrual) && !a.shown(R.id.tvPausedNote))
    }

    /** Paid mall orders: every full ¥100 paid +2, a finished return takes its share back; unpaid ones don't count. */
    @Test fun contributionCountsMallPayments() {
        val b = Stand.backend
        // Each order is marked paid as soon as it is placed, so both count toward the paid total.
        val paid = List(2) { b.placeMallOrder(acc, productId = 2, quantity = 3).also { b.markMallOrderPaid(it.id) } }
        // Left unpaid, so it adds nothing to the total or the points.
        b.placeMallOrder(acc, productId = 24)
        synchronized(b.lock) {                                   // ¥115 each, then ¥105 returned: ¥125
            // The return is written straight into the mall records against the first paid order's
            // first line and closed.
            b.mall.afterSales += MallAfterSaleRec(b.mall.nextId++, paid[0], paid[0].lines[0], "return", "不需要了")
                .also { it.status = 3; it.closedAt = LocalDateTime.now() }
        }
        val a = Robolectric.buildActivity(ContributionActivity::class.java).setup().get()
        Stand.waitFor { a.shown(R.id.dataGroup) }
        // Read from the API itself: 2 × 115 − 105 = 125, compared with a tolerance because it is a
        // double.
        assertEquals(125.0, runBlocking { ApiClient.service.contribution() }.data!!.mallPaidTotal, 1e-9)
        // Each ¥115 payment holds one full ¥100 for +2, and the return takes 2 back: 2 + 2 − 2 =
        // 2.
        assertEquals("2", a.text(R.id.tvTotalPoints))
        val recent = a.findViewById<LinearLayout>(R.id.detailsContainer)
        // The refund row comes first, then the two payments.
        assertEquals(listOf("-2", "+2", "+2"), (0 until recent.childCount).map { recent.rowText(it, R.id.tvPoints) })
        // Nothing falls in last year, so history is 0 and current equals total.
        assertEquals(listOf("0", "2", "2"), listOf(R.id.tvIncHist, R.id.tvIncCurrent, R.id.tvIncTotal).map { a.text(it) })
    }

    @Test fun contributionPausedAndFailed() {
        Stand.backend.wallets.feeSwitch = 0
        val a = Robolectric.buildActivity(ContributionActivity::class.java).setup().get()
        Stand.waitFor { a.shown(R.id.dataGroup) }
        assertTrue(a.shown(R.id.bannerAccrual) && a.shown(R.id.tvPausedNote))
        assertTrue(a.text(R.id.tvAccrualBanner).startsWith("免费模式进行中"))
        // No records seeded, so the details list shows its empty note.
        assertTrue(a.shown(R.id.tvDetailsEmpty))

        acc.tokenValid(false)
        val failed = Robolectric.buildActivity(ContributionActivity::class.java).setup().get()
        Stand.waitFor { failed.shown(R.id.tvError) }
        // On failure neither the data group nor the accrual banner shows, though free mode is
        // still on.
        assertTrue(!failed.shown(R.id.dataGroup) && !failed.shown(R.id.bannerAccrual))
        assertTrue(failed.text(R.id.tvRules).startsWith("完成 1 笔线下服务 +1"))
    }
}
