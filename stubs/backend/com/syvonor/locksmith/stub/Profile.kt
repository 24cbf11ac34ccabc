// Stand-in backend: customer bindings, and the contribution points and incentive figures of a
// locksmith. A customer is bound, per city, to the locksmith who completed the first of their orders
// there; the binding ends when that locksmith unbinds or after TIMEOUT_UNBIND of the customer's
// orders there closed unanswered, and the next completed order binds anew. The wallet's bound-customer
// fee reads these bindings. Points come from the locksmith's own records (completed orders, online
// days, paid mall orders less finished refunds; the stand-in keeps no reviews or violations), with the
// rule values the screens show; accrual runs while the wallet's fee switch is on (free mode pauses it).
package com.syvonor.locksmith.stub

import java.time.LocalDate
import java.time.LocalDateTime

const val TIMEOUT_UNBIND = 3

class Binding(val customerId: Long, val phone: String, val district: District, val locksmithId: Long, val first: Order) {
    var status = "bound"
    var misses = 0

    fun row() = mapOf(
        "customer_id" to customerId, "city" to district.city, "district_name" to district.name,
        "district_code" to district.code, "customer_phone_masked" to phone.take(3) + "****" + phone.takeLast(4),
        "first_completed_at" to first.completedAt?.format(TIME), "timeout_miss_count" to misses,
        "bind_status" to status,
    )
}

class Bindings {
    val customerIds = HashMap<String, Long>()
    /** Manual unbinds: the binding's first order id → the last order id placed by then. */
    val unbound = HashMap<Long, Long>()
}

val Backend.bindings: Bindings get() = state(Bindings::class) { Bindings() }

/** Every binding, derived from the orders in the order customers placed them. */
fun Backend.allBindings(): List<Binding> {
    val all = ArrayList<Binding>()
    val open = HashMap<Pair<String, String>, Binding>()
    for (o in orders.byId.values.sortedBy { it.id }) {
        val key = o.customerPhone to o.district.cityCode
        var b = open[key]
        if (b != null && (bindings.unbound[b.first.id] ?: Long.MAX_VALUE) < o.id) { open.remove(key); b = null }
        if (b != null && o.status == "timeout" && ++b.misses >= TIMEOUT_UNBIND) {
            b.status = "timeout_unbound"
            open.remove(key)
        } else if (b == null && o.status == "completed") {
            val id = bindings.customerIds.getOrPut(o.customerPhone) { bindings.customerIds.size + 1L }
            Binding(id, o.customerPhone, o.district, o.locksmithId!!, o).also { all += it; open[key] = it }
        }
    }
    all.filter { it.status == "bound" && it.first.id in bindings.unbound }.forEach { it.status = "manual_unbound" }
    return all
}

/** Whether [o]'s customer is bound to [a] in [o]'s city. */
fun Backend.boundTo(a: Account, o: Order) = allBindings().any {
    it.status == "bound" && it.locksmithId == a.id && it.phone == o.customerPhone && it.district.cityCode == o.district.cityCode
}

val CONTRIBUTION_RULES = linkedMapOf(
    "order_completed" to 1, "good_review" to 1, "online_day" to 1, "mall_per_100" to 2,
    "online_milestone" to 30, "complaint_valid" to -5, "violation_private_deal" to -30,
)

class Points(val reason: String, val points: Int, val remark: String, val at: LocalDateTime) {
    fun row() = mapOf("reason_type" to reason, "points" to points, "remark" to remark, "created_at" to at.format(TIME))
}

/** [a]'s mall payments (confirmed ledger entries) and, negative, the refunds of finished after-sales, oldest first. */
fun Backend.mallPayments(a: Account): List<Pair<LocalDateTime, Double>> =
    (mall.ledger.filter { it.order.userId == a.id && it.payStatus == "confirmed" }
        .map { (it.confirmedAt ?: it.createdAt) to it.order.goodsAmount + it.order.shippingFee } +
        mall.afterSales.filter { it.order.userId == a.id && it.order.payStatus == "paid" && it.status == 3 }
            .map { (it.closedAt ?: it.createdAt) to -it.refundAmount }).sortedBy { it.first }

/** [a]'s contribution records, newest first. */
fun Backend.pointsOf(a: Account): List<Points> {
    val r = CONTRIBUTION_RULES
    val done = orders.byId.values.filter { it.locksmithId == a.id && it.status == "completed" }.map {
        Points("order_completed", r["order_completed"]!!, "完成订单 LS%08d".format(it.id), it.completedAt ?: it.createdAt)
    }
    val days = a.onlineDays.sorted().flatMapIndexed { i, d ->
        listOf(Points("online_day", r["online_day"]!!, "当日在线", d.atStartOfDay())) +
            if ((i + 1) % 365 == 0) listOf(Points("online_milestone", r["online_milestone"]!!, "累计在线满 ${i + 1} 天", d.atStartOfDay()))
            else emptyList()
    }
    var paid = 0.0
    val mallPts = mallPayments(a).mapNotNull { (at, amount) ->
        val hundreds = ((paid + amount) / 100).toInt() - (paid / 100).toInt()
        paid += amount
        val remark = if (hundreds > 0) "商城实付累计满 ${(paid / 100).toInt() * 100} 元" else "商城退货扣回"
        if (hundreds == 0) null else Points("mall_per_100", hundreds * r["mall_per_100"]!!, remark, at)
    }
    return (done + days + mallPts).sortedByDescending { it.at }
}

/** The figures both screens share: accrual state, join year, points before and in this year. */
private fun Backend.figures(a: Account): Map<String, Any?> {
    val year = LocalDate.now().year
    val pts = pointsOf(a)
    val hist = pts.filter { it.at.year < year }.sumOf { it.points }
    val active = wallets.feeSwitch == 1
    return mapOf(
        "join_year" to a.createdAt.year, "is_senior" to true, "hist_points_1_5" to hist,
        "points_current_year" to pts.filter { it.at.year == year }.sumOf { it.points },
        "accrual_active" to if (active) 1 else 0,
        "accrual_status_text" to if (active) "收费模式：贡献积分与年度奖励正常累计"
            else "免费模式进行中：贡献积分与年度奖励统计已暂停，开启收费后开始累计",
    )
}

const val INCENTIVE_STATUS = "平台建设期（上市前）：贡献值永久累计，暂不发放激励奖金"

fun Backend.installProfile() {
    get("api/locksmith/bindings") {
        val mine = allBindings().filter { it.locksmithId == me.id }.reversed()
        page(mine, queryInt("page", 1), queryInt("pageSize", 20)) { it.row() }
    }
    post("api/locksmith/bindings/unbind") {
        val customer = body.get("customer_id")?.asLong ?: refuse(400, "缺少 customer_id")
        val city = str("city") ?: DISTRICTS.firstOrNull { it.code == str("district_code") }?.city ?: refuse(400, "缺少城市")
        val b = allBindings().firstOrNull {
            it.locksmithId == me.id && it.customerId == customer && it.district.city == city && it.status == "bound"
        } ?: refuse(404, "绑定关系不存在或已解除")
        bindings.unbound[b.first.id] = orders.nextId - 1
        message = "已解绑"
        null
    }
    get("api/locksmith/contribution") {
        val pts = pointsOf(me)
        val days = me.onlineDays.size
        figures(me) + mapOf(
            "total_points" to pts.sumOf { it.points }, "valid_online_days" to days,
            "online_milestone_count" to days / 365, "next_milestone_in_days" to 365 - days % 365,
            "mall_paid_total" to mallPayments(me).sumOf { it.second }, "recent" to pts.take(20).map { it.row() },
            "rules" to CONTRIBUTION_RULES,
            "incentive_status" to INCENTIVE_STATUS,
        )
    }
    get("api/locksmith/incentive") {
        val f = figures(me)
        val hist = f["hist_points_1_5"] as Int
        val year = LocalDate.now().year
        val eligible = orders.byId.values.any {
            it.locksmithId == me.id && it.status == "completed" && (it.completedAt ?: it.createdAt).year == year
        }
        mapOf(
            "rules" to mapOf(
                "listed" to false, "listing_date" to null, "is_build_period" to true, "percent" to 29.0,
                "decay" to mapOf("offset0" to 100, "offset1" to 100, "offset2" to 80, "offset3" to 60,
                    "offset4" to 40, "offset5" to 30, "offset6_plus" to 30),
                "penalty" to mapOf("base_multiplier" to 5, "note" to "上市前入驻的元老违规时历史基准分加重扣减"),
                "status_text" to INCENTIVE_STATUS,
            ),
            "me" to mapOf(
                "join_year" to f["join_year"], "is_senior" to true, "hist_base_points" to hist,
                "decay_percent" to 100, "effective_base_points" to hist, "hist_points_1_5" to hist,
                "points_current_year" to f["points_current_year"],
                "total_points_for_calc" to hist + f["points_current_year"] as Int,
                "eligible" to eligible, "disqualified_reason" to if (eligible) null else "当年暂无有效完结订单",
                "payable" to false, "estimated_reward" to null,
                "yearly" to pointsOf(me).groupBy { it.at.year }.toSortedMap()
                    .map { (y, p) -> mapOf("year" to y, "points" to p.sumOf { it.points }) },
                "violations" to emptyList<Any>(),
            ),
            "accrual_active" to f["accrual_active"], "accrual_status_text" to f["accrual_status_text"],
        )
    }
}
