/*
 * Keeps one WebSocket per logged-in token and turns its events into ring notifications and
 * main-thread callbacks. ensureConnected replaces a socket held for another token; otherwise it
 * opens one only when the client is neither online nor connecting. Each Listener first checks that
 * its socket is still the current one, so late events from a discarded socket change nothing.
 * Shared state is guarded by the object's monitor, and online is volatile because isOnline reads
 * it without the lock.
 */
package com.syvonor.locksmith.core

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonParser
import com.syvonor.locksmith.push.PushPayloadParser
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 订单实时通道：`{baseUrl}/ws/locksmith` 上的 WebSocket（Bearer token）。
 * 服务端每个事件一个 JSON 对象：
 *  - `{"type":"order_broadcast","order":{"id","service_name","address"}}` 新单 → 响铃 + 订单变更回调
 *  - `{"type":"order_closed","order_id"}` 订单被接走/关闭 → 停响 + 订单变更回调
 *  - `{"type":"order_update","order_id","status"}` 订单状态变化 → 订单变更回调
 *  - `{"type":"resync"}` 服务端要求全量对账
 * 断线后按 1、2、4…30 秒退避重连，重连成功回调 onReconnected。回调均在主线程。
 * 连接只服务开它的账号（当前 [Session.token]）：登出后不再提醒并关闭，换号后按新 token 重连。
 */
object WsClient {
    private const val TAG = "WsClient"

    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val handler = Handler(Looper.getMainLooper())

    private var socket: WebSocket? = null
    private var socketToken: String? = null
    @Volatile private var online = false
    private var connecting = false
    private var everConnected = false
    private var retry = 0

    private var onOrderUpdate: (() -> Unit)? = null
    private var onReconnected: (() -> Unit)? = null
    private var onResync: (() -> Unit)? = null

    fun setOnOrderUpdate(cb: () -> Unit) { onOrderUpdate = cb }
    fun setOnReconnected(cb: () -> Unit) { onReconnected = cb }
    fun setOnResync(cb: () -> Unit) { onResync = cb }

    fun isOnline(): Boolean = online

    private val reconnect = Runnable { ensureConnected() }

    @Synchronized
    fun ensureConnected() {
        if (!Session.isLoggedIn) return
        val token = Session.token ?: return
        if (token != socketToken) {
            // 换了账号：旧账号的连接作废
            socket?.close(1000, null)
            socket = null
            online = false
            connecting = false
        }
        // Repeated calls while a socket is open or still opening return here, so one token never
        // has two sockets.
        if (online || connecting) return
        connecting = true
        socketToken = token
        val req = Request.Builder()
            .url(Session.baseUrl.trimEnd('/') + "/ws/locksmith")
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(req, Listener(token))
    }

    private class Listener(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val again = synchronized(WsClient) {
                if (webSocket !== socket) return
                online = true
                connecting = false
                retry = 0
                // Returns the old value and then sets it: false on the very first open, true on
                // every later one, which decides whether onReconnected fires.
                everConnected.also { everConnected = true }
            }
            Log.i(TAG, "connected (reconnect=$again)")
            if (again) handler.post { onReconnected?.invoke() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // 已登出或换号：旧账号的事件不再提醒，关闭连接
            if (Session.token != token) {
                webSocket.close(1000, null)
                return
            }
            runCatching { handle(text) }
                .onFailure { Log.w(TAG, "bad message: $text", it) }
        }

        /** 服务端关闭：回应关闭帧，随后 onClosed 触发重连。 */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
    }

    /** 当前连接断开时退避重连；已被换下的旧连接不算。 */
    private fun dropped(webSocket: WebSocket) {
        val delay = synchronized(this) {
            if (webSocket !== socket) return
            online = false
            connecting = false
            socket = null
            (1000L shl retry.coerceAtMost(5)).coerceAtMost(30_000L).also { retry++ }
        }
        // Clears any reconnect already queued, so two drops in a row leave one pending retry;
        // after logout nothing is rescheduled.
        handler.removeCallbacks(reconnect)
        if (Session.isLoggedIn) handler.postDelayed(reconnect, delay)
    }

    /** 新单 / 关单与厂商透传同构，交给 [PushPayloadParser]（来源记为 WS）。 */
    private fun handle(text: String) {
        // Unknown or missing types are ignored; a payload that is not an object throws, and
        // onMessage logs it.
        when (JsonParser.parseString(text).asJsonObject.get("type")?.asString) {
            "order_broadcast", "order_closed" -> {
                PushPayloadParser.parseAndNotify(Session.appContext, text, RingController.SRC_WS)
                handler.post { onOrderUpdate?.invoke() }
            }
            "order_update" -> handler.post { onOrderUpdate?.invoke() }
            "resync" -> handler.post { onResync?.invoke() }
        }
    }
}
