// Stand-in backend: customer orders and the locksmith's order hall. Customers order through another
// channel: POST /stub/orders (no login) or placeOrder() places one.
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

    fun row() = mapOf(
        "id" to id, "order_no" to "LS%08d".format(id), "service_type" to serviceType,
        "service_name" to serviceName, "urgency" to "normal", "address" to address,
        "address_city" to district.city, "address_district" to district.name,
        "channel" to channel, "status" to status, "created_at" to createdAt.format(TIME),
    )
}

val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

class Orders {
    val byId = LinkedHashMap<Long, Order>()
    var nextId = 1001L
}

val Backend.orders: Orders get() = state(Orders::class) { Orders() }

/** Pending orders in the locksmith's district, newest first. */
fun Backend.pendingFor(a: Account): List<Order> =
    orders.byId.values.filter { it.status == "pending" && it.district.code == a.district?.code }.reversed()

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
        val list = pendingFor(me)
        mapOf("list" to list.map { it.row() }, "count" to list.size)
    }
}
