// Stand-in for the app's backend server (which can't be had): a small in-memory HTTP + WebSocket
// server on Javalin that answers the app's API as {code, message, data} with HTTP 200, code != 0
// for a refused request. Every answer is computed from stored state and the request.
package com.syvonor.locksmith.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** A refusal: answered as {code, message} with HTTP 200. */
class Refused(val code: Int, message: String) : Exception(message)

fun refuse(code: Int, message: String): Nothing = throw Refused(code, message)

class Backend {
    private var app: Javalin? = null
    private val states = ConcurrentHashMap<KClass<*>, Any>()
    /** Every request and WebSocket event runs under this lock, so area states need none of their own. */
    val lock = Any()
    val gson = GsonBuilder().serializeNulls().create()

    /** The area state of this type, made on first use and dropped by [reset]. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(type: KClass<T>, make: () -> T): T = states.getOrPut(type, make) as T

    /** Forgets every account, order and upload, and closes the open feeds so that clients reconnect. */
    fun reset() = synchronized(lock) {
        (states[Feeds::class] as? Feeds)?.sockets?.keys?.forEach { runCatching { it.closeSession() } }
        states.clear()
    }

    val port: Int get() = app?.port() ?: -1

    fun start(port: Int = 0): Int {
        val a = Javalin.create { it.showJavalinBanner = false }
        app = a
        installAccounts()
        installOrders()
        installAlerts()
        installProfile()
        installAudit()
        installWallet()
        installMall()
        installShortVideo()
        a.start("127.0.0.1", port)
        return a.port()
    }

    fun stop() {
        app?.stop()
        app = null
    }

    internal val javalin: Javalin get() = app ?: error("not started")

    /** Registers an API route; the handler's result is the answer's data. */
    fun route(method: HandlerType, path: String, auth: Boolean = true, handler: Call.() -> Any?) {
        javalin.addHttpHandler(method, path) { ctx ->
            val answer = synchronized(lock) {
                try {
                    val call = Call(this, ctx)
                    if (auth) call.me
                    val data = call.handler()
                    mapOf("code" to 0, "message" to call.message, "data" to data)
                } catch (r: Refused) {
                    // No data key: Gson cannot read "data": null into the app's JsonObject-typed answers.
                    mapOf("code" to r.code, "message" to r.message)
                }
            }
            ctx.contentType("application/json").result(gson.toJson(answer))
        }
    }

    fun get(path: String, auth: Boolean = true, h: Call.() -> Any?) = route(HandlerType.GET, path, auth, h)
    fun post(path: String, auth: Boolean = true, h: Call.() -> Any?) = route(HandlerType.POST, path, auth, h)
    fun put(path: String, auth: Boolean = true, h: Call.() -> Any?) = route(HandlerType.PUT, path, auth, h)
    fun delete(path: String, auth: Boolean = true, h: Call.() -> Any?) = route(HandlerType.DELETE, path, auth, h)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val b = Backend()
            val port = b.start((args.firstOrNull() ?: System.getProperty("backend.port"))?.toInt() ?: 8080)
            println("stand-in backend on http://127.0.0.1:$port/")
        }
    }
}

/** One request: its body, path and query values, and the account of its Bearer token. */
class Call(val backend: Backend, val ctx: Context) {
    /** The answer's message; a handler may set it. */
    var message: String = "ok"

    val body: JsonObject by lazy {
        val text = if (ctx.isMultipart()) "" else ctx.body()
        if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    val me: Account by lazy {
        backend.accountOfBearer(ctx.header("Authorization"))
            ?: refuse(401, "登录已失效，请重新登录")
    }

    fun str(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.asString
    fun need(name: String, label: String = name): String =
        str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: refuse(400, "缺少$label")
    fun pathId(name: String = "id"): Long = ctx.pathParam(name).toLongOrNull() ?: refuse(400, "参数错误")
    fun query(name: String): String? = ctx.queryParam(name)
    fun queryInt(name: String, default: Int): Int = ctx.queryParam(name)?.toIntOrNull() ?: default
}

/** One page of a list, as the app's paged models read it. */
fun <T> page(all: List<T>, page: Int, size: Int, map: (T) -> Any?): Map<String, Any?> {
    val p = page.coerceAtLeast(1)
    val s = size.coerceIn(1, 100)
    return mapOf("list" to all.drop((p - 1) * s).take(s).map(map), "page" to p, "total" to all.size)
}
