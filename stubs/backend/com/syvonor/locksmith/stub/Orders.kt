// Stand-in backend: customer orders, the locksmith's order hall and the order lifecycle
// (pending → accepted → arrived → in_progress (dialed) → completed, or cancelled / timeout).
// Customers order through another channel: POST /stub/orders (no login) or placeOrder() places one.
package com.syvonor.locksmith.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Order(
    val id: Long,
    val serviceType: String,
    val serviceName: String,
    val district: District,
    val address: String,
    val customerPhone: String,
    val channel: String,
    val lat: Double,
    val lng: Double,
    val remark: String?,
) {
    var status = "pending"
    var locksmithId: Long? = null
    val createdAt: LocalDateTime = LocalDateTime.now()
    var acceptedAt: LocalDateTime? = null
    var dialedAt: LocalDateTime? = null
    var completedAt: LocalDateTime? = null
    var price: Double? = null
    var feeAmount: Double? = null
    var cancelReason: String? = null
    /** Locksmiths who rejected it: it stays pending for the others. */
    val rejectedBy = HashSet<Long>()

    fun row() = mapOf(
        "id" to id, "order_no" to "LS%08d".format(id), "service_type" to serviceType,
        "service_name" to serviceName, "urgency" to "normal", "address" to address,
        "address_city" to district.city, "address_district" to district.name,
        "channel" to channel, "status" to status, "created_at" to createdAt.format(TIME),
    )

    /** The customer's phone is the winner's only, once accepted. */
    fun phoneVisibleTo(a: Account) = locksmithId == a.id && status in TAKEN

    fun detail(a: Account) = row() + mapOf(
        "locksmith_id" to locksmithId, "customer_id" to null,
        "customer_phone" to customerPhone.takeIf { phoneVisibleTo(a) },
        "customer_phone_visible" to phoneVisibleTo(a),
        "customer_lat" to lat, "customer_lng" to lng, "lat" to lat, "lng" to lng,
        "price" to price, "remark" to remark, "accepted_at" to acceptedAt?.format(TIME),
        "dialed_at" to dialedAt?.format(TIME), "completed_at" to completedAt?.format(TIME),
    )

    fun state(a: Account) = mapOf(
        "id" to id, "order_no" to "LS%08d".format(id), "status" to status, "locksmith_id" to locksmithId,
        "order_mode" to "grab", "accept_seq" to if (locksmithId != null) 1 else 0,
        "is_winner" to (locksmithId == a.id), "can_dial" to phoneVisibleTo(a),
        "phone_visible" to phoneVisibleTo(a), "server_time" to LocalDateTime.now().format(TIME),
    )
}

val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
/** Statuses of an order a locksmith has taken and not finished. */
val ACTIVE = setOf("accepted", "arrived", "in_progress")
val TAKEN = ACTIVE + "completed"
/** A pending order nobody accepts within this time closes as timeout. */
const val PENDING_MINUTES = 30L

class Orders {
    val byId = LinkedHashMap<Long, Order>()
    var nextId = 1001L
}

val Backend.orders: Orders
    get() = state(Orders::class) { Orders() }.also { o ->
        val limit = LocalDateTime.now().minusMinutes(PENDING_MINUTES)
        o.byId.values.filter { it.status == "pending" && it.createdAt.isBefore(limit) }
            .forEach { it.status = "timeout"; onOrderClosed(it) }
    }

/** Pending orders in the locksmith's district that it has not rejected, newest first. */
fun Backend.pendingFor(a: Account): List<Order> =
    orders.byId.values.filter {
        it.status == "pending" && it.district.code == a.district?.code && a.id !in it.rejectedBy
    }.reversed()

/** A customer's order, placed in the district with this code (or nearest to the point). */
fun Backend.placeOrder(
    districtCode: String? = null,
    serviceName: String = "开锁",
    address: String = "幸福小区 3 栋 502",
    customerPhone: String = "13900000000",
    channel: String = "app",
    lat: Double? = null,
    lng: Double? = null,
    remark: String? = null,
): Order = synchronized(lock) {
    val d = DISTRICTS.firstOrNull { it.code == districtCode }
        ?: nearestDistrict(lat ?: DISTRICTS[0].lat, lng ?: DISTRICTS[0].lng)
    val o = Order(
        orders.nextId++, "unlock", serviceName, d, address, customerPhone, channel,
        lat ?: d.lat, lng ?: d.lng, remark,
    )
    orders.byId[o.id] = o
    onOrderPlaced(o)
    o
}

/** An order [a] may see: one of its district, or one it took. */
fun Backend.orderFor(a: Account, id: Long): Order =
    orders.byId[id]?.takeIf { it.district.code == a.district?.code || it.locksmithId == a.id }
        ?: refuse(404, "订单不存在")

/** [a] accepts [o], first come first served; the answer's fee_amount is the lead fee charged. */
fun Backend.acceptOrder(a: Account, o: Order): Map<String, Any?> = synchronized(lock) {
    acceptBlockedReason(a)?.let { refuse(403, it) }
    if (o.locksmithId == a.id) return mapOf("fee_amount" to o.feeAmount, "deduped" to true)
    if (o.status != "pending") refuse(409, if (o.locksmithId != null) "手慢了，订单已被他人接走" else "订单已关闭")
    val fee = chargeAcceptFee(a, o)
    o.status = "accepted"
    o.locksmithId = a.id
    o.acceptedAt = LocalDateTime.now()
    o.feeAmount = fee
    onOrderClosed(o)
    mapOf("fee_amount" to fee, "deduped" to false)
}

/** The order of this call's path, taken by the caller and in one of [from]. */
private fun Call.mine(vararg from: String): Order {
    val o = backend.orderFor(me, pathId())
    if (o.locksmithId != me.id) refuse(403, "不是您接的订单")
    if (o.status !in from) refuse(409, "订单当前状态不可操作")
    return o
}

private fun Backend.moved(o: Order, status: String) {
    o.status = status
    onOrderChanged(o)
}

fun Backend.installOrders() {
    post("stub/orders", auth = false) {
        placeOrder(
            districtCode = str("district_code"), serviceName = str("service_name") ?: "开锁",
            address = str("address") ?: "幸福小区 3 栋 502", customerPhone = str("customer_phone") ?: "13900000000",
            channel = str("channel") ?: "app", lat = body.get("lat")?.asDouble, lng = body.get("lng")?.asDouble,
            remark = str("remark"),
        ).row()
    }
    get("api/locksmith-order/pending") {
        acceptBlockedReason(me)?.let { refuse(403, it) }
        val list = pendingFor(me)
        mapOf("list" to list.map { it.row() }, "count" to list.size)
    }
    get("api/locksmith-order/detail/{id}") { orderFor(me, pathId()).detail(me) }
    get("api/locksmith-order/order-state/{id}") { orderFor(me, pathId()).state(me) }
    post("api/locksmith-order/accept/{id}") {
        val r = acceptOrder(me, orderFor(me, pathId()))
        message = "接单成功"
        r
    }
    post("api/locksmith-order/reject/{id}") {
        val o = orderFor(me, pathId())
        if (o.status != "pending") refuse(409, "订单已不在待接单状态")
        o.rejectedBy += me.id
        message = "已拒单"
        null
    }
    post("api/locksmith-order/arrive/{id}") {
        moved(mine("accepted"), "arrived")
        message = "已确认到达"
        null
    }
    post("api/locksmith-order/dial/{id}") {
        val o = mine(*ACTIVE.toTypedArray())
        o.dialedAt = LocalDateTime.now()
        if (o.status != "in_progress") moved(o, "in_progress")
        mapOf("customer_phone" to o.customerPhone)
    }
    post("api/locksmith-order/complete/{id}") {
        val price = body.get("price")?.takeIf { !it.isJsonNull }?.asDouble ?: refuse(400, "缺少价格")
        if (price < 0) refuse(400, "价格不能为负")
        val o = mine("arrived", "in_progress")
        o.price = price
        o.completedAt = LocalDateTime.now()
        moved(o, "completed")
        message = "服务已完成"
        null
    }
    post("api/locksmith-order/cancel/{id}") {
        val reason = need("reason", "取消原因")
        val o = mine(*ACTIVE.toTypedArray())
        o.cancelReason = reason
        moved(o, "cancelled")
        message = "订单已取消"
        null
    }
    get("api/locksmith-order/mine") {
        val wanted = when (query("status")) {
            "active" -> ACTIVE
            "history" -> setOf("completed", "cancelled")
            else -> refuse(400, "未知的订单分类")
        }
        val list = orders.byId.values.filter { it.locksmithId == me.id && it.status in wanted }.reversed()
        page(list, queryInt("page", 1), queryInt("pageSize", 20)) { it.row() }
    }
}
