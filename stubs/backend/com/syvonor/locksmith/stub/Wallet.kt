// Stand-in backend: the wallet, fees charged by accepted orders, membership and recharge orders, and
// the payment qualification. Recharging stands in for billing: an order it creates stays unpaid
// until a test's own in-process call, markRechargePaid(orderNo), marks it paid (no HTTP route does).
package com.syvonor.locksmith.stub

import java.time.LocalDateTime
import java.time.YearMonth

/**
 * Keeps one wallet per account and the operator's fee and recharge settings as shared backend
 * state, each created on first use. Accepting an order always records the acceptance time, so it
 * counts toward the month's order number even when the fee switch is off; when the switch is 1, a
 * fee chosen by that number (uniform from the sixth order by default), by the customer's binding
 * or by default is subtracted from the balance, rounded to cents, and logged as a negative ledger
 * entry. A recharge order is created through the POST route with a sequential number and stays
 * pending until markRechargePaid runs under the backend lock. That call credits the balance and
 * the total recharged, sets paidSince only on the first payment, and logs a positive ledger entry.
 * The GET routes only read this state: monthly and total fees are summed from the fee entries, and
 * the membership counts as paid once any recharge has been credited.
 */
class LedgerEntry(val id: Long, val type: String, val amount: Double, val orderId: Long?, val reason: String) {
    val createdAt: LocalDateTime = LocalDateTime.now()

    fun row() = mapOf(
        "id" to id, "type" to type, "amount" to amount, "order_id" to orderId, "reason" to reason,
        "status" to "done", "created_at" to createdAt.format(TIME),
    )
}

class Recharge(val orderNo: String, val accountId: Long, val amount: Double, val channel: String) {
    var status = "pending"
    var paidAt: LocalDateTime? = null
    val createdAt: LocalDateTime = LocalDateTime.now()

    fun row() = mapOf(
        "orderNo" to orderNo, "amount" to amount, "channel" to channel, "status" to status,
        "paidAt" to paidAt?.format(TIME), "createdAt" to createdAt.format(TIME), "remark" to null,
    )
}

/** One locksmith's wallet: the fee balance (recharges in, accept fees out) and its ledger. */
class Wallet {
    var balance = 0.0
    var totalRecharged = 0.0
    var paidSince: LocalDateTime? = null
    /** When each order was accepted, for the month's order count. */
    val accepted = ArrayList<LocalDateTime>()
    val ledger = ArrayList<LedgerEntry>()

    fun monthOrders() = accepted.count { YearMonth.from(it) == YearMonth.now() }
}

/** The wallets, and the operator's fee and recharge settings (tests may change them). */
class Wallets {
    var feeSwitch = 1
    var rechargeEnabled = true
    var feeUnbound = 6.99
    var feeBound = 3.99
    var feeUniform = 3.99
    var uniformFromOrder = 6
    var minAmount = 50.0
    var amountOptions = listOf(50.0, 100.0, 200.0, 500.0, 1000.0)
    /** Payment channels that are open; only the platform's manual confirmation at first. */
    val openChannels = mutableSetOf("manual")
    val byAccount = HashMap<Long, Wallet>()
    val recharges = LinkedHashMap<String, Recharge>()
    var nextLedgerId = 1L
    var nextRecharge = 1

    val canRecharge get() = feeSwitch == 1 && rechargeEnabled

    /** The fee of the month's [nth] order for a customer not bound to the locksmith. */
    fun rate(nth: Int) = if (nth >= uniformFromOrder) feeUniform else feeUnbound
}

val Backend.wallets: Wallets get() = state(Wallets::class) { Wallets() }

fun Backend.wallet(a: Account): Wallet = wallets.byAccount.getOrPut(a.id) { Wallet() }

private val CHANNEL_NAMES = linkedMapOf("wechat" to "微信支付", "alipay" to "支付宝", "manual" to "平台人工确认")

private fun cents(v: Double) = Math.round(v * 100) / 100.0

/** The lead fee charged to [a] for accepting [o], taken from the fee balance; returns the amount. */
fun Backend.chargeAcceptFee(a: Account, o: Order): Double {
    val w = wallet(a)
    val s = wallets
    val nth = w.monthOrders() + 1
    w.accepted.add(LocalDateTime.now())
    if (s.feeSwitch != 1) return 0.0
    val (fee, reason) = when {
        nth >= s.uniformFromOrder -> s.feeUniform to "接单服务费（当月第${nth}单，统一费率）"
        boundTo(a, o) -> s.feeBound to "接单服务费（老客户）"
        else -> s.feeUnbound to "接单服务费（新客户）"
    }
    w.balance = cents(w.balance - fee)
    w.ledger.add(LedgerEntry(s.nextLedgerId++, "fee", -fee, o.id, reason))
    return fee
}

/** Billing's word that recharge order [orderNo] was paid: the balance and ledger take the amount. */
fun Backend.markRechargePaid(orderNo: String): Recharge = synchronized(lock) {
    val r = wallets.recharges[orderNo] ?: error("no recharge order $orderNo")
    check(r.status == "pending") { "recharge order $orderNo is ${r.status}" }
    r.status = "paid"
    r.paidAt = LocalDateTime.now()
    val w = wallets.byAccount.getOrPut(r.accountId) { Wallet() }
    w.balance = cents(w.balance + r.amount)
    w.totalRecharged = cents(w.totalRecharged + r.amount)
    if (w.paidSince == null) w.paidSince = r.paidAt
    w.ledger.add(LedgerEntry(wallets.nextLedgerId++, "recharge", r.amount, null, "充值到账 ${r.orderNo}"))
    r
}

private fun Backend.channelRows() = CHANNEL_NAMES.map { (code, name) ->
    mapOf("code" to code, "name" to name, "status" to if (code in wallets.openChannels) "enabled" else "disabled")
}

fun Backend.installWallet() {
    get("api/locksmith-wallet/summary") {
        val w = wallet(me)
        val s = wallets
        val month = w.monthOrders()
        val fees = w.ledger.filter { it.type == "fee" }
        mapOf(
            "balance" to w.balance, "fee_balance" to w.balance,
            "current_fee_rate" to s.rate(month + 1), "current_month_orders" to month,
            "month_fee" to cents(-fees.filter { YearMonth.from(it.createdAt) == YearMonth.now() }.sumOf { it.amount }),
            "total_fee" to cents(-fees.sumOf { it.amount }),
            "fee_switch" to s.feeSwitch, "recharge_enabled" to if (s.rechargeEnabled) 1 else 0,
            "fee_rates" to mapOf(
                "unbound" to s.feeUnbound, "bound" to s.feeBound, "uniform_rate" to s.feeUniform,
                "uniform_from_order" to s.uniformFromOrder, "month_order_count" to month,
            ),
        )
    }
    get("api/locksmith-wallet/stats") {
        val mine = orders.byId.values.filter { it.locksmithId == me.id }
        val done = mine.count { it.status == "completed" }
        mapOf(
            "total_orders" to mine.size,
            "completion_rate" to if (mine.isEmpty()) 0.0 else Math.round(done * 1000.0 / mine.size) / 10.0,
        )
    }
    get("api/locksmith-wallet/ledger") {
        page(wallet(me).ledger.reversed(), queryInt("page", 1), queryInt("pageSize", 20)) { it.row() }
    }
    get("api/locksmith-wallet/membership") {
        val w = wallet(me)
        val s = wallets
        val paid = w.totalRecharged > 0
        mapOf(
            "paid" to paid, "balance" to w.balance, "threshold" to s.rate(w.monthOrders() + 1),
            "freeMode" to (s.feeSwitch != 1), "paidSince" to w.paidSince?.format(TIME),
            "totalRecharged" to w.totalRecharged, "rechargeEnabled" to s.canRecharge,
            "minAmount" to s.minAmount, "amountOptions" to s.amountOptions, "channels" to channelRows(),
            "rights" to listOf("接单服务费余额抵扣", "充值记录与到账查询", "付费增值权益").map { mapOf("name" to it, "active" to paid) },
        )
    }
    post("api/locksmith-wallet/recharge-orders") {
        val s = wallets
        if (!s.canRecharge) refuse(403, "当前未开放充值")
        val amount = body.get("amount")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
            ?: refuse(400, "缺少充值金额")
        if (amount <= 0) refuse(400, "充值金额无效")
        if (amount < s.minAmount) refuse(400, "充值金额不能低于 ¥%.2f".format(s.minAmount))
        val channel = str("channel") ?: "manual"
        if (channel !in s.openChannels) refuse(400, "该支付渠道暂未开通")
        val r = Recharge("RC%08d".format(s.nextRecharge++), me.id, cents(amount), channel)
        s.recharges[r.orderNo] = r
        message = "充值订单已创建"
        mapOf(
            "orderNo" to r.orderNo, "amount" to r.amount, "status" to r.status,
            "manualGuide" to mapOf(
                "title" to "人工确认充值指引",
                "lines" to listOf(
                    "1. 订单 ${r.orderNo}，应付 ¥%.2f；".format(r.amount),
                    "2. 按平台提供的付款方式付款并保留凭证；",
                    "3. 联系平台客服核对，确认到账后余额实时可用。",
                ),
            ),
        )
    }
    get("api/locksmith-wallet/recharge-orders") {
        val mine = wallets.recharges.values.filter { it.accountId == me.id }.reversed()
        page(mine, queryInt("page", 1), queryInt("size", 20)) { it.row() }
    }
    get("api/locksmith-wallet/recharge-orders/{orderNo}") {
        val r = wallets.recharges[ctx.pathParam("orderNo")]?.takeIf { it.accountId == me.id }
            ?: refuse(404, "充值订单不存在")
        r.row()
    }
    get("api/locksmith/payment-qualification") {
        val online = wallets.openChannels.filter { it != "manual" }
        mapOf(
            "qualificationStatus" to if (online.isEmpty()) "none" else "active",
            "channels" to channelRows(),
            "currentMode" to if (online.isEmpty()) "manual" else online.joinToString("、") { CHANNEL_NAMES[it]!! },
            "lines" to listOf(
                "1. 选择充值金额并提交订单；",
                "2. 按指引完成付款并保留凭证；",
                if (online.isEmpty()) "3. 联系平台客服核对付款信息，确认到账后余额实时可用。"
                else "3. 在线支付成功后余额实时可用。",
            ),
        )
    }
}
