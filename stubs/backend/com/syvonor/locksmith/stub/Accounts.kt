// Stand-in backend: locksmith accounts, login tokens, work settings, service district, push tokens
// and the mall entry switches.
package com.syvonor.locksmith.stub

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

class Account(
    val id: Long,
    var name: String,
    val idCard: String,
    val phone: String,
    var passwordHash: String,
) {
    var token: String? = null
    var status = "pending"
    var auditStatus = "none"
    var workStatus = "online"
    var acceptOrders = true
    var radiusKm = 30
    var district: District? = null
    var lat: Double? = null
    var lng: Double? = null
    val onlineDays = HashSet<LocalDate>()
    var suspended = false
    var svPush = true
    var createdAt: LocalDateTime = LocalDateTime.now()
    val pushTokens = LinkedHashMap<String, String>()

    fun userInfo() = mapOf(
        "id" to id, "name" to name, "phone" to phone, "status" to status,
        "accept_orders" to if (acceptOrders) 1 else 0,
        // The register form's data complete the profile; a missing district is the hall's to-do.
        "profile_completed" to if (name.isNotBlank() && idCard.isNotBlank()) 1 else 0,
        "audit_status" to auditStatus,
    )

    fun workState(pendingCount: Int) = mapOf(
        "work_status" to workStatus, "accept_orders" to if (acceptOrders) 1 else 0,
        "radius_km" to radiusKm, "pending_count" to pendingCount,
    )
}

class Accounts {
    val byId = LinkedHashMap<Long, Account>()
    var nextId = 1L
    /** Mall entry switches, as an operator sets them. */
    var supplierMall = 1
    var myShop = 1
    /** Push credentials per vendor for the vendors that take them at run time. */
    val pushConfig = mapOf(
        "xiaomi" to mapOf("appId" to "2882303761500000001", "appKey" to "5500000000001"),
        "oppo" to mapOf("appKey" to "oppo-app-key", "appSecret" to "oppo-app-secret"),
    )
}

val Backend.accounts: Accounts get() = state(Accounts::class) { Accounts() }

fun hashPassword(p: String): String =
    MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }

fun Backend.accountOfToken(token: String?): Account? =
    token?.takeIf { it.isNotEmpty() }?.let { t -> accounts.byId.values.firstOrNull { it.token == t } }

/** The account of an `Authorization: Bearer <token>` header. */
fun Backend.accountOfBearer(authorization: String?): Account? =
    accountOfToken(authorization?.removePrefix("Bearer ")?.trim())

fun Backend.accountOfPhone(phone: String): Account? = accounts.byId.values.firstOrNull { it.phone == phone }

/** Creates an account as registering does; for tests and the README's tries. */
fun Backend.createAccount(name: String, idCard: String, phone: String, password: String): Account = synchronized(lock) {
    val a = Account(accounts.nextId++, name, idCard, phone, hashPassword(password))
    accounts.byId[a.id] = a
    a
}

/** Going online counts the day for the online-days figures. */
fun onlineDay(a: Account) {
    a.onlineDays.add(LocalDate.now())
}

private fun Backend.login(a: Account): Map<String, Any?> {
    a.token = UUID.randomUUID().toString()
    return mapOf("token" to a.token, "user_info" to a.userInfo())
}

/** A password as sent: not trimmed, so a stray space makes it another password. */
private fun Call.sentPassword(name: String, label: String): String =
    str(name)?.takeIf { it.isNotEmpty() } ?: refuse(400, "缺少$label")

private val PHONE = Regex("^1\\d{10}$")
private val ID_CARD = Regex("^[1-9]\\d{5}(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$")
private val PASSWORD = Regex("^\\d{6}$")

fun Backend.installAccounts() {
    post("api/auth/locksmith-password-login", auth = false) {
        val phone = need("phone", "手机号")
        val a = accountOfPhone(phone) ?: refuse(1004, "该手机号未注册，请先入驻")
        if (a.passwordHash != hashPassword(sentPassword("password", "密码"))) refuse(1003, "密码错误")
        message = "登录成功"
        login(a)
    }
    post("api/auth/locksmith-register", auth = false) {
        val name = need("name", "姓名")
        val idCard = need("id_card", "身份证号")
        val phone = need("phone", "手机号")
        val password = sentPassword("password", "密码")
        if (!ID_CARD.matches(idCard)) refuse(400, "身份证号格式不正确")
        if (!PHONE.matches(phone)) refuse(400, "手机号格式不正确")
        if (!PASSWORD.matches(password)) refuse(400, "密码须为 6 位纯数字")
        if (accountOfPhone(phone) != null) refuse(1002, "该手机号已注册，请直接登录")
        val a = Account(accounts.nextId++, name, idCard, phone, hashPassword(password))
        accounts.byId[a.id] = a
        message = "入驻申请已提交"
        login(a)
    }
    post("api/auth/locksmith-set-password") {
        val password = sentPassword("password", "新密码")
        if (!PASSWORD.matches(password)) refuse(400, "密码须为 6 位纯数字")
        if (me.passwordHash != hashPassword(sentPassword("oldPassword", "原密码"))) refuse(1003, "原密码错误")
        me.passwordHash = hashPassword(password)
        message = "密码已修改"
        null
    }
    post("api/auth/locksmith-deactivate") {
        if (me.passwordHash != hashPassword(sentPassword("password", "密码"))) refuse(1003, "密码错误")
        accounts.byId.remove(me.id)
        message = "账号已注销"
        null
    }

    get("api/locksmith/work-status") { me.workState(pendingFor(me).size) }
    put("api/locksmith/work-status") {
        val s = need("work_status", "工作状态")
        if (s !in setOf("online", "busy", "offline")) refuse(400, "未知的工作状态")
        me.workStatus = s
        if (s == "online") onlineDay(me)
        me.workState(pendingFor(me).size)
    }
    put("api/locksmith/toggle-orders") {
        me.acceptOrders = body.get("accept")?.asBoolean ?: refuse(400, "缺少 accept")
        null
    }
    put("api/locksmith/radius") {
        val km = body.get("radius_km")?.asInt ?: refuse(400, "缺少 radius_km")
        if (km !in 1..50) refuse(400, "半径须在 1~50 公里之间")
        me.radiusKm = km
        null
    }

    // Open without a token: the register form picks the district before there is an account.
    get("api/locksmith-order/districts", auth = false) {
        val level = queryInt("level", 1)
        districtChildren(level, query("parent").orEmpty()).map { mapOf("code" to it.code, "name" to it.name) }
    }
    post("api/locksmith-order/confirm-district") {
        val d = DISTRICTS.firstOrNull { it.code == str("adcode") }
            ?: DISTRICTS.firstOrNull { it.name == str("district") && it.city == str("city") }
            ?: refuse(400, "未知的片区")
        me.district = d
        message = "片区已确认"
        d.json()
    }
    get("api/locksmith-order/my-district") { me.district?.json() ?: emptyMap<String, Any>() }
    post("api/locksmith-order/report-location") {
        val lat = body.get("lat")?.asDouble ?: refuse(400, "缺少 lat")
        val lng = body.get("lng")?.asDouble ?: refuse(400, "缺少 lng")
        me.lat = lat
        me.lng = lng
        me.district = nearestDistrict(lat, lng)
        me.district!!.json()
    }

    get("api/locksmith-order/push-config") {
        val vendor = query("vendor").orEmpty()
        val cfg = accounts.pushConfig[vendor] ?: refuse(404, "该厂商无需运行时配置")
        mapOf("vendor" to vendor) + cfg
    }
    post("api/locksmith-order/push-token") {
        me.pushTokens[need("vendor", "vendor")] = need("token", "token")
        null
    }

    get("api/locksmith/sv-push") { mapOf("enabled" to if (me.svPush) 1 else 0) }
    post("api/locksmith/sv-push") {
        me.svPush = body.get("enabled")?.asBoolean ?: refuse(400, "缺少 enabled")
        mapOf("enabled" to if (me.svPush) 1 else 0)
    }
    get("api/shortvideo/v3/solo/my-link") {
        mapOf("order_url" to "${ctx.scheme()}://${ctx.host()}/h5/order?ls=${me.id}")
    }

    get("api/mall-entry/config") {
        val on = accounts.supplierMall == 1 || accounts.myShop == 1
        mapOf(
            "mall_enabled" to if (on) 1 else 0,
            "sup_mall_enabled" to accounts.supplierMall,
            "cust_mall_enabled" to accounts.myShop,
            "entries" to mapOf("supplier_mall" to accounts.supplierMall, "my_shop" to accounts.myShop),
            "pay_enabled" to 0,
            "pay_hint" to "商城订单需线下向供应商付款，付款后由供应商确认发货",
            "closed_hint" to "商城暂未开放，敬请期待",
        )
    }
}
