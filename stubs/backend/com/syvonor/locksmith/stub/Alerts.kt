// Stand-in backend: the order feed WebSocket (/ws/locksmith, Bearer token). One JSON object per
// event: order_broadcast (a new order in the locksmith's district), order_closed, order_update.
package com.syvonor.locksmith.stub

import io.javalin.websocket.WsContext
import java.util.concurrent.ConcurrentHashMap

class Feeds {
    val sockets = ConcurrentHashMap<WsContext, Long>()
}

val Backend.feeds: Feeds get() = state(Feeds::class) { Feeds() }

fun Backend.send(to: (Long) -> Boolean, event: Map<String, Any?>) {
    val text = gson.toJson(event)
    feeds.sockets.forEach { (ws, id) -> if (to(id)) runCatching { ws.send(text) } }
}

fun Backend.onOrderPlaced(o: Order) {
    val event = mapOf(
        "type" to "order_broadcast",
        "order" to mapOf("id" to o.id, "service_name" to o.serviceName, "address" to o.address),
    )
    send({ id -> accounts.byId[id]?.district?.code == o.district.code }, event)
}

/** An order left the hall (taken or closed): its district's locksmiths stop ringing for it. */
fun Backend.onOrderClosed(o: Order) {
    send({ id -> accounts.byId[id]?.district?.code == o.district.code }, mapOf("type" to "order_closed", "order_id" to o.id))
}

/** A taken order moved on: its locksmith's screens refresh. */
fun Backend.onOrderChanged(o: Order) {
    send({ id -> id == o.locksmithId }, mapOf("type" to "order_update", "order_id" to o.id, "status" to o.status))
}

fun Backend.installAlerts() {
    javalin.ws("/ws/locksmith") { ws ->
        ws.onConnect { ctx ->
            val a = synchronized(lock) { accountOfBearer(ctx.header("Authorization")) }
            if (a == null) ctx.closeSession(4401, "unauthorized") else feeds.sockets[ctx] = a.id
        }
        ws.onClose { ctx -> feeds.sockets.remove(ctx) }
        ws.onError { ctx -> feeds.sockets.remove(ctx) }
    }
}
