// Stand-in backend: the supplier mall — categories, products with specs, stock and generated
// images, banners, each locksmith's cart, addresses, purchase orders, after-sales, the offline
// ledger and shop prices. Payment is billing: an order stays unpaid until a test's own Kotlin call
// (markMallOrderPaid) marks it paid; no HTTP endpoint does.
package com.syvonor.locksmith.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import javax.imageio.ImageIO

class MallGoods(
    val id: Long, val categoryId: Long, val name: String, val brand: String, val unit: String,
    val price: Double, var stock: Int, var sales: Int, val specs: List<Map<String, Any>>,
) {
    val cover get() = "/uploads/mall/goods-$id.png"
}

class MallCartLine(val id: Long, val userId: Long, val goods: MallGoods, val spec: String?, var quantity: Int)

class MallAddr(val id: Long, val userId: Long) {
    var fields: Map<String, String> = emptyMap()
    var isDefault = false
    fun full() = listOf("province", "city", "district", "detail").joinToString("") { fields[it].orEmpty() }
    fun row() = fields + mapOf("id" to id, "is_default" to if (isDefault) 1 else 0)
}

class MallOrderLine(val id: Long, val goods: MallGoods, val price: Double, val quantity: Int, val spec: String?) {
    fun row() = mapOf(
        "id" to id, "product_id" to goods.id, "name" to goods.name, "cover" to goods.cover,
        "price" to price, "quantity" to quantity, "spec_json" to spec,
    )
}

class MallPurchase(
    val id: Long, val userId: Long, val lines: List<MallOrderLine>, val addr: MallAddr, val remark: String?,
) {
    val goodsAmount = lines.sumOf { it.price * it.quantity }
    /** Orders under ¥200 pay ¥10 shipping. */
    val shippingFee = if (goodsAmount < 200) 10.0 else 0.0
    var status = "pending_payment"
    var payStatus = "unpaid"
    var afterSaleStatus: String? = null
    var cancelReason: String? = null
    var cancelledAt: LocalDateTime? = null
    val createdAt: LocalDateTime = LocalDateTime.now()
    val orderNo get() = "PO%08d".format(id)

    fun row() = mapOf(
        "id" to id, "order_no" to orderNo, "goods_amount" to goodsAmount, "shipping_fee" to shippingFee,
        "total_amount" to goodsAmount + shippingFee, "status" to status, "pay_status" to payStatus,
        "after_sale_status" to afterSaleStatus, "receiver_name" to addr.fields["contact_name"],
        "receiver_phone" to addr.fields["contact_phone"], "receiver_address" to addr.full(), "remark" to remark,
        "created_at" to createdAt.format(TIME), "cancelled_at" to cancelledAt?.format(TIME),
        "items" to lines.map { it.row() },
    )
}

class MallAfterSaleRec(
    val id: Long, val order: MallPurchase, val line: MallOrderLine, val type: String, val reason: String,
) {
    var status = 0
    val createdAt: LocalDateTime = LocalDateTime.now()
    var closedAt: LocalDateTime? = null
    val refundAmount get() = if (type == "exchange") 0.0 else line.price * line.quantity

    fun row() = mapOf(
        "id" to id, "order_id" to order.id, "order_no" to order.orderNo, "order_item_id" to line.id,
        "user_id" to order.userId, "type" to type, "reason" to reason, "images" to emptyList<String>(),
        "status" to status, "status_text" to AFTER_SALE_TEXT[status],
        "refund_amount" to refundAmount,
        "created_at" to createdAt.format(TIME), "closed_at" to closedAt?.format(TIME),
    )
}

class MallLedgerRec(val id: Long, val order: MallPurchase) {
    var payStatus = "pending"
    val createdAt: LocalDateTime = LocalDateTime.now()
    var confirmedAt: LocalDateTime? = null

    fun row() = mapOf(
        "id" to id, "order_id" to order.id, "order_no" to order.orderNo, "user_id" to order.userId,
        "amount" to order.goodsAmount + order.shippingFee, "pay_method" to "offline_ledger",
        "pay_status" to payStatus, "created_at" to createdAt.format(TIME),
        "confirmed_at" to confirmedAt?.format(TIME),
    )
}

private val AFTER_SALE_TEXT = listOf("待处理", "已同意", "已驳回", "已完成", "已撤回")
private val PHONE = Regex("^1\\d{10}$")

class Mall {
    val categories = listOf("锁芯", "智能锁", "开锁工具", "五金配件")
    /** 24 products, 6 per category; the cylinders (category 1) come in three sizes. */
    val goods = (1L..24L).map { i ->
        val cat = (i - 1) % 4 + 1
        MallGoods(
            i, cat, "${categories[(cat - 1).toInt()]} ${"ABCDEF"[((i - 1) / 4).toInt()]}款", "锁匠牌", "个",
            price = 20.0 + i * 7.5, stock = if (i == 1L) 5 else 50, sales = (i * 13 % 50).toInt(),
            specs = if (cat == 1L) listOf(mapOf("name" to "尺寸", "options" to listOf("70mm", "80mm", "90mm"))) else emptyList(),
        )
    }
    val cart = ArrayList<MallCartLine>()
    val addresses = ArrayList<MallAddr>()
    val orders = LinkedHashMap<Long, MallPurchase>()
    val afterSales = ArrayList<MallAfterSaleRec>()
    val ledger = ArrayList<MallLedgerRec>()
    /** (locksmith id, product id) → shop price. */
    val shopPrices = HashMap<Pair<Long, Long>, Double>()
    val tokens = HashMap<String, Long>()
    var nextId = 1L

    fun goodsRow(g: MallGoods) = mapOf(
        "id" to g.id, "name" to g.name, "cover" to g.cover, "price" to g.price, "stock" to g.stock,
        "sales" to g.sales, "unit" to g.unit, "brand" to g.brand, "category_name" to categories[(g.categoryId - 1).toInt()],
        "description" to "${g.name}，供应商直供，支持线下记账。", "specs" to g.specs,
    )
}

val Backend.mall: Mall get() = state(Mall::class) { Mall() }

private fun Backend.order(me: Account, id: Long) =
    mall.orders[id]?.takeIf { it.userId == me.id } ?: refuse(404, "订单不存在")

private fun Backend.goods(id: Long?) = mall.goods.firstOrNull { it.id == id } ?: refuse(404, "商品不存在")

/** Makes an order of (goods, quantity, spec) lines: stock is taken, and a pending ledger entry opened. */
private fun Backend.createOrder(me: Account, lines: List<Triple<MallGoods, Int, String?>>, addr: MallAddr, remark: String?): MallPurchase {
    if (lines.isEmpty()) refuse(400, "没有可下单的商品")
    lines.forEach { (g, q, _) -> if (q < 1 || q > g.stock) refuse(409, "「${g.name}」库存不足") }
    lines.forEach { (g, q, _) -> g.stock -= q; g.sales += q }
    val o = MallPurchase(mall.nextId++, me.id, lines.map { (g, q, s) -> MallOrderLine(mall.nextId++, g, g.price, q, s) }, addr, remark)
    mall.orders[o.id] = o
    mall.ledger.add(MallLedgerRec(mall.nextId++, o))
    return o
}

/** A purchase order of one product for [a], to the default address (one is made if there's none). */
fun Backend.placeMallOrder(a: Account, productId: Long = 2, quantity: Int = 1): MallPurchase = synchronized(lock) {
    val addr = mall.addresses.firstOrNull { it.userId == a.id && it.isDefault } ?: MallAddr(mall.nextId++, a.id).also {
        it.fields = mapOf("contact_name" to a.name, "contact_phone" to a.phone, "detail" to "幸福路 1 号")
        it.isDefault = true
        mall.addresses.add(it)
    }
    createOrder(a, listOf(Triple(goods(productId), quantity, null)), addr, null)
}

/** Billing: the supplier confirms the offline payment, so the order waits for delivery. */
fun Backend.markMallOrderPaid(orderId: Long): Unit = synchronized(lock) {
    val o = mall.orders[orderId] ?: error("no order $orderId")
    o.payStatus = "paid"
    if (o.status == "pending_payment") o.status = "pending_delivery"
    mall.ledger.filter { it.order == o }.forEach { it.payStatus = "confirmed"; it.confirmedAt = LocalDateTime.now() }
}

private fun pngOf(name: String): ByteArray {
    val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
    val rgb = name.hashCode() and 0xFFFFFF or 0x404040
    for (x in 0 until 48) for (y in 0 until 48) img.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun Backend.installMall() {
    // Product and banner images, for a logged-in app only.
    javalin.get("/uploads/mall/{name}") { ctx ->
        val known = synchronized(lock) { accountOfBearer(ctx.header("Authorization")) != null }
        val name = ctx.pathParam("name")
        if (!known) ctx.status(401).result("unauthorized")
        else if (!Regex("(goods|banner)-\\d+\\.png").matches(name)) ctx.status(404).result("not found")
        else ctx.contentType("image/png").result(pngOf(name))
    }

    get("api/supplier-mall/banners") {
        mapOf("list" to listOf(3L, 6L).mapIndexed { i, pid ->
            mapOf("id" to i + 1, "title" to goods(pid).name, "images" to listOf("/uploads/mall/banner-${i + 1}.png"),
                "link" to "$pid", "sort_order" to i, "status" to 1)
        })
    }
    get("api/supplier-mall/categories") {
        mapOf("list" to mall.categories.mapIndexed { i, n -> mapOf("id" to i + 1, "name" to n, "sort_order" to i) })
    }
    get("api/supplier-mall/products") {
        val cat = query("category_id")?.toLongOrNull()
        val kw = query("keyword")?.trim().orEmpty()
        var list = mall.goods.filter { (cat == null || it.categoryId == cat) && (it.name.contains(kw) || it.brand.contains(kw)) }
        list = when (query("sort")) {
            "price_asc" -> list.sortedBy { it.price }
            "price_desc" -> list.sortedByDescending { it.price }
            "sales" -> list.sortedByDescending { it.sales }
            else -> list
        }
        page(list, queryInt("page", 1), queryInt("pageSize", 20)) { mall.goodsRow(it) }
    }
    get("api/supplier-mall/products/{id}") { mall.goodsRow(goods(pathId())) }

    fun Call.cartRow(l: MallCartLine) = mapOf(
        "id" to l.id, "name" to l.goods.name, "cover" to l.goods.cover, "price" to l.goods.price,
        "quantity" to l.quantity, "stock" to l.goods.stock, "amount" to l.goods.price * l.quantity,
    )
    fun Call.myLine() = mall.cart.firstOrNull { it.id == pathId() && it.userId == me.id } ?: refuse(404, "进货单条目不存在")
    get("api/supplier-mall/cart") { mapOf("list" to mall.cart.filter { it.userId == me.id }.map { cartRow(it) }) }
    post("api/supplier-mall/cart") {
        val g = goods(body.get("product_id")?.asLong)
        val q = body.get("quantity")?.asInt ?: 1
        val spec = str("spec")
        if (q < 1) refuse(400, "数量至少为 1")
        val line = mall.cart.firstOrNull { it.userId == me.id && it.goods == g && it.spec == spec }
        if ((line?.quantity ?: 0) + q > g.stock) refuse(409, "库存不足，仅剩 ${g.stock}")
        if (line != null) line.quantity += q else mall.cart.add(MallCartLine(mall.nextId++, me.id, g, spec, q))
        null
    }
    put("api/supplier-mall/cart/{id}") {
        val l = myLine()
        val q = body.get("quantity")?.asInt ?: refuse(400, "缺少数量")
        if (q < 1) refuse(400, "数量至少为 1")
        if (q > l.goods.stock) refuse(409, "已超过库存")
        l.quantity = q
        cartRow(l)
    }
    delete("api/supplier-mall/cart/{id}") { mall.cart.remove(myLine()); null }

    fun Call.myAddr(id: Long) = mall.addresses.firstOrNull { it.id == id && it.userId == me.id } ?: refuse(404, "地址不存在")
    fun Call.saveAddr(a: MallAddr) {
        val f = listOf("contact_name", "contact_phone", "province", "city", "district", "detail", "tag")
            .associateWith { str(it)?.trim().orEmpty() }
        if (f["contact_name"]!!.isEmpty()) refuse(400, "请填写收货人")
        if (!PHONE.matches(f["contact_phone"]!!)) refuse(400, "手机号格式不正确")
        if (f["detail"]!!.isEmpty()) refuse(400, "请填写详细地址")
        a.fields = f
        val mine = mall.addresses.filter { it.userId == me.id }
        if (body.get("is_default")?.asInt == 1 || mine.none { it.isDefault && it != a }) mine.forEach { it.isDefault = it == a }
    }
    get("api/supplier-mall/addresses") { mapOf("list" to mall.addresses.filter { it.userId == me.id }.map { it.row() }) }
    post("api/supplier-mall/addresses") {
        val a = MallAddr(mall.nextId++, me.id)
        mall.addresses.add(a)
        try { saveAddr(a) } catch (r: Refused) { mall.addresses.remove(a); throw r }
        a.row()
    }
    put("api/supplier-mall/addresses/{id}") { myAddr(pathId()).also { saveAddr(it) }.row() }
    delete("api/supplier-mall/addresses/{id}") {
        val a = myAddr(pathId())
        mall.addresses.remove(a)
        if (a.isDefault) mall.addresses.firstOrNull { it.userId == me.id }?.isDefault = true
        null
    }
    post("api/supplier-mall/addresses/{id}/default") {
        val a = myAddr(pathId())
        mall.addresses.filter { it.userId == me.id }.forEach { it.isDefault = it == a }
        null
    }

    post("api/supplier-mall/orders") {
        val token = str("client_token")?.let { "${me.id}/$it" }
        val o = token?.let { mall.tokens[it] }?.let { mall.orders[it] } ?: run {
            val addr = myAddr(body.get("address_id")?.asLong ?: refuse(400, "请选择收货地址"))
            val ids = body.getAsJsonArray("cart_item_ids")?.map { it.asLong }
            val cartLines = ids?.let { mall.cart.filter { l -> l.userId == me.id && l.id in it } }
            val lines = cartLines?.map { Triple(it.goods, it.quantity, it.spec) }
                ?: body.getAsJsonArray("items")?.map { e ->
                    val i = e.asJsonObject
                    Triple(goods(i.get("product_id")?.asLong), i.get("quantity")?.asInt ?: 1,
                        i.get("spec")?.takeIf { !it.isJsonNull }?.asString)
                }.orEmpty()
            createOrder(me, lines, addr, str("remark")).also { o ->
                cartLines?.let { mall.cart.removeAll(it.toSet()) }
                token?.let { mall.tokens[it] = o.id }
            }
        }
        message = "采购单已提交"
        mapOf("order_id" to o.id, "order_no" to o.orderNo, "goods_amount" to o.goodsAmount,
            "shipping_fee" to o.shippingFee, "total_amount" to o.goodsAmount + o.shippingFee)
    }
    get("api/supplier-mall/orders") {
        val status = query("status")
        val list = mall.orders.values.filter { it.userId == me.id && (status == null || it.status == status) }.reversed()
        page(list, queryInt("page", 1), queryInt("pageSize", 20)) { it.row() }
    }
    get("api/supplier-mall/orders/{id}") { order(me, pathId()).row() }
    post("api/supplier-mall/orders/{id}/ship") {
        val o = order(me, pathId())
        if (o.status != "pending_payment" && o.status != "pending_delivery") refuse(409, "当前状态不能发货")
        o.status = "shipped"
        null
    }
    post("api/supplier-mall/orders/{id}/confirm") {
        val o = order(me, pathId())
        if (o.status != "shipped") refuse(409, "订单未发货，不能确认收货")
        o.status = "completed"
        null
    }
    post("api/supplier-mall/orders/{id}/cancel") {
        val o = order(me, pathId())
        val reason = need("cancel_reason", "取消原因")
        if (o.status != "pending_payment" && o.status != "pending_delivery") refuse(409, "当前状态不能取消")
        o.status = "cancelled"
        o.cancelReason = reason
        o.cancelledAt = LocalDateTime.now()
        o.lines.forEach { it.goods.stock += it.quantity; it.goods.sales -= it.quantity }
        mall.ledger.filter { it.order == o }.forEach { it.payStatus = "cancelled" }
        null
    }
    post("api/supplier-mall/orders/{id}/ledger") {
        val o = order(me, pathId())
        (mall.ledger.firstOrNull { it.order == o } ?: MallLedgerRec(mall.nextId++, o).also { mall.ledger.add(it) }).row()
    }
    get("api/supplier-mall/ledger") {
        page(mall.ledger.filter { it.order.userId == me.id }.reversed(), queryInt("page", 1), queryInt("pageSize", 20)) { it.row() }
    }

    post("api/supplier-mall/after-sales") {
        val o = order(me, body.get("order_id")?.asLong ?: refuse(400, "缺少订单"))
        val line = o.lines.firstOrNull { it.id == body.get("order_item_id")?.asLong } ?: refuse(404, "订单明细不存在")
        val type = need("type", "售后类型")
        if (type !in setOf("refund", "return", "exchange")) refuse(400, "未知的售后类型")
        val reason = need("reason", "售后原因")
        if (o.status != "completed" && o.status != "after_sale") refuse(409, "订单完成后才能申请售后")
        if (mall.afterSales.any { it.line == line && it.status in 0..1 }) refuse(409, "该明细已有处理中的售后")
        val s = MallAfterSaleRec(mall.nextId++, o, line, type, reason)
        mall.afterSales.add(s)
        o.status = "after_sale"
        o.afterSaleStatus = "pending"
        s.row()
    }
    get("api/supplier-mall/after-sales") {
        val status = query("status")?.toIntOrNull()
        val list = mall.afterSales.filter { it.order.userId == me.id && (status == null || it.status == status) }.reversed()
        page(list, queryInt("page", 1), queryInt("pageSize", 20)) { it.row() }
    }
    fun Call.myAfterSale() = mall.afterSales.firstOrNull { it.id == pathId() && it.order.userId == me.id } ?: refuse(404, "售后单不存在")
    get("api/supplier-mall/after-sales/{id}") { myAfterSale().row() }
    post("api/supplier-mall/after-sales/{id}/withdraw") {
        val s = myAfterSale()
        if (s.status != 0) refuse(409, "只有待处理的售后可以撤回")
        s.status = 4
        s.closedAt = LocalDateTime.now()
        if (mall.afterSales.none { it.order == s.order && it.status in 0..1 }) {
            s.order.status = "completed"
            s.order.afterSaleStatus = null
        }
        null
    }

    get("api/supplier-mall/shop/products") {
        val kw = query("keyword")?.trim().orEmpty()
        page(mall.goods.filter { it.name.contains(kw) }, queryInt("page", 1), queryInt("pageSize", 20)) { g ->
            val price = mall.shopPrices[me.id to g.id] ?: 0.0
            mapOf("id" to g.id, "name" to g.name, "cover" to g.cover, "price" to price, "stock" to g.stock,
                "sales" to g.sales, "status" to if (price > 0) 1 else 0, "price_status" to if (price > 0) 1 else 0,
                "pending_price" to if (price > 0) 0 else 1, "sync_source" to "supplier", "unit" to g.unit, "brand" to g.brand)
        }
    }
    put("api/supplier-mall/shop/products/{id}/price") {
        val g = goods(pathId())
        val price = body.get("price")?.asDouble ?: refuse(400, "缺少价格")
        if (price < 0) refuse(400, "价格不能为负数")
        if (price > 0) mall.shopPrices[me.id to g.id] = price else mall.shopPrices.remove(me.id to g.id)
        mapOf("message" to if (price > 0) "已按 ¥%.2f 上架".format(price) else "已下架（待定价）")
    }
}
