/*
 * Captures nothing itself: it opens a WebSocket to the speech-recognition endpoint, sends a JSON
 * start frame, binary PCM frames and a JSON end frame, and turns the server's JSON text frames
 * into Listener calls. connect() installs a WebSocketListener whose callbacks run on OkHttp
 * threads, and every Listener call is posted to the main looper so receivers get events on the UI
 * thread. The ws field is the only connection state: connect sets it, and onClosed, onFailure,
 * close and cancel clear it. All send methods quietly do nothing while it is null. The protocol
 * order is connect, sendStart, repeated sendAudio, sendEnd, then wait for onFinal before closing.
 */
package com.syvonor.locksmith.asr

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvonor.locksmith.core.Session
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * ASR WebSocket 客户端。
 *
 * 通道约定：
 * - token 通过 query param 传给服务端
 *
 * - app -> server：JSON 控制帧（start / end）+ 二进制 PCM 帧
 * - server -> app：JSON 文本帧（ready / partial / final / error）
 */
class AsrWsClient(
    private val url: String,
    private val listener: Listener
) {

    /**
     * sharedClient is shared by every instance, so all ASR sockets reuse one connection pool and
     * dispatcher.
     */
    companion object {
        private const val TAG = "AsrWsClient"

        /** 共享的 OkHttpClient（全局单例） */
        private val sharedClient: OkHttpClient by lazy {
            // A read timeout of 0 disables it, so a long silent session is not dropped. The 30 s
            // ping keeps the socket alive and lets OkHttp fail it when no pong comes back.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)   // 无读超时，避免长连接被关
                .writeTimeout(15, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
        }

        /**
         * 组装完整 WS URL：
         *   baseUrl=http://host.example:8080
         *  -> ws://host.example:8080/ws/asr?token=...
         */
        fun buildUrl(): String {
            val base = Session.baseUrl
                .trimEnd('/')
                .replace("http://", "ws://")
                .replace("https://", "wss://")
            val tok = Session.token
            // A null token is encoded as an empty value, giving "token=". Encoding stops
            // characters such as '&' or '+' from breaking the query string.
            val q = URLEncoder.encode(tok ?: "", "UTF-8")
            return "$base/ws/asr?token=$q"
        }

        /** 每帧 PCM 字节数：16000Hz * 2 字节 * 200ms = 6400 */
        const val CHUNK_BYTES = CallAudioSource.CHUNK_BYTES
    }

    /**
     * Every method below is invoked on the main thread through handler, never on the OkHttp socket
     * thread.
     */
    interface Listener {
        /** WS 握手成功（onOpen 回调）；之后由服务端回 ready */
        fun onOpen()
        /** 服务端确认录音已开始 */
        fun onReady(sessionId: String?)
        /** 中间识别结果 */
        fun onPartial(text: String, seq: Int)
        /** 最终结果 */
        fun onFinal(text: String, utterancesJson: String, logid: String, audioMs: Int, recordId: Long)
        /** 服务端报错（业务错误类） */
        fun onError(code: String, message: String)
        /** WS 关闭（正常或异常） */
        fun onClosed(code: Int, reason: String)
        /** WS 连接失败（握手/网络异常） */
        fun onFailure(message: String)
    }

    /**
     * This handler marshals all Listener callbacks onto the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The field is volatile because OkHttp callback threads write it while the caller's thread
     * reads it in the send methods and isConnected.
     */
    @Volatile
    private var ws: WebSocket? = null

    /** 建立 WS 连接 */
    fun connect() {
        val req = Request.Builder()
            .url(url)
            .build()
        // newWebSocket returns at once and the handshake runs asynchronously. ws is non-null, and
        // isConnected is true, even before onOpen fires.
        ws = sharedClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "ASR WS connected")
                handler.post { listener.onOpen() }
            }

            // Parsing happens on the OkHttp reader thread, and only the resulting Listener call is
            // posted.
            override fun onMessage(webSocket: WebSocket, text: String) {
                handleTextMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // 服务端不应下发二进制帧，忽略
                Log.w(TAG, "ASR WS unexpected binary frame, size=${bytes.size}")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close with 1000 completes the closing handshake, after
                // which OkHttp delivers onClosed.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "ASR WS closed code=$code reason=$reason")
                // Clearing ws makes later sends no-ops and isConnected false.
                ws = null
                handler.post { listener.onClosed(code, reason) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "ASR WS failure: ${t.message}")
                ws = null
                // A Throwable without a message is still reported, using the fallback text.
                handler.post { listener.onFailure(t.message ?: "connection failure") }
            }
        })
    }

    /** 发送 start 控制帧 */
    fun sendStart(orderId: Long?) {
        // This produces, for example,
        // {"type":"start","order_id":null,"source":"call_mic","audio":{"rate":16000,"bits":16,"channel":1}}.
        // order_id is always present, as an explicit JSON null when absent.
        val obj = JsonObject().apply {
            addProperty("type", "start")
            if (orderId != null) addProperty("order_id", orderId)
            else add("order_id", JsonNull.INSTANCE)
            addProperty("source", "call_mic")
            val audio = JsonObject().apply {
                // The declared rate comes from the capture source, so it matches the bytes later
                // passed to sendAudio.
                addProperty("rate", CallAudioSource.SAMPLE_RATE)
                addProperty("bits", 16)
                addProperty("channel", 1)
            }
            add("audio", audio)
        }
        sendText(obj.toString())
    }

    /** 发送一帧 PCM；空数据或未连接时忽略 */
    fun sendAudio(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        // Reading the volatile into a local keeps a concurrent close or cancel from nulling it
        // between the check and the send.
        val socket = ws ?: return
        try {
            // The frame is built from a copy, so later changes to the caller's array cannot alter
            // audio already queued.
            socket.send(pcm.copyOf().toByteString())
        } catch (e: Throwable) {
            Log.w(TAG, "send audio failed: ${e.message}")
        }
    }

    /** 发送 end 控制帧；之后等待 final 回包 */
    fun sendEnd() {
        val obj = JsonObject().apply {
            addProperty("type", "end")
        }
        sendText(obj.toString())
    }

    /** 是否仍处于连接状态 */
    val isConnected: Boolean get() = ws != null

    /** 优雅关闭 */
    fun close() {
        // ws is cleared before closing, so sends racing with close become no-ops. OkHttp's later
        // onClosed or onFailure is still forwarded to listener.
        val s = ws
        ws = null
        if (s != null) {
            try { s.close(1000, "client close") } catch (e: Throwable) {
                Log.w(TAG, "close failed: ${e.message}")
            }
        }
    }

    /** 强制关闭（cancel） */
    fun cancel() {
        // Unlike close, cancel drops the connection at once without a close handshake, discarding
        // any queued frames.
        val s = ws
        ws = null
        if (s != null) {
            try { s.cancel() } catch (e: Throwable) {
                Log.w(TAG, "cancel failed: ${e.message}")
            }
        }
    }

    private fun sendText(text: String) {
        // While not connected, control frames are silently dropped.
        val s = ws ?: return
        try {
            s.send(text)
        } catch (e: Throwable) {
            Log.w(TAG, "send text failed: ${e.message}")
        }
    }

    private fun handleTextMessage(text: String) {
        try {
            // A non-object payload makes asJsonObject throw, and the catch below handles it.
            val root = JsonParser.parseString(text).asJsonObject
            // A missing or null type becomes "", which falls into the unknown-type branch.
            val type = if (root.has("type") && !root.get("type").isJsonNull) {
                root.get("type").asString
            } else ""
            when (type) {
                "ready" -> {
                    // optString never returns null, so onReady receives "" rather than null when
                    // session_id is absent.
                    val sid = optString(root, "session_id")
                    handler.post { listener.onReady(sid) }
                }
                "partial" -> {
                    val t = optString(root, "text")
                    val seq = optInt(root, "seq", 0)
                    handler.post { listener.onPartial(t, seq) }
                }
                "final" -> {
                    val t = optString(root, "text")
                    // utterances：保留为 JSON 字符串交给上层解析
                    val utter = if (root.has("utterances") && !root.get("utterances").isJsonNull) {
                        root.get("utterances").toString()
                    } else "[]"
                    val logid = optString(root, "logid")
                    val audioMs = optInt(root, "audio_ms", 0)
                    // A missing or unparsable record_id is reported as 0.
                    val recordId = optLong(root, "record_id", 0L)
                    handler.post { listener.onFinal(t, utter, logid, audioMs, recordId) }
                }
                "error" -> {
                    val code = optString(root, "code")
                    val msg = optString(root, "message")
                    handler.post { listener.onError(code, msg) }
                }
                else -> {
                    Log.w(TAG, "unknown ASR message type=$type body=$text")
                }
            }
        } catch (e: Exception) {
            // A malformed frame is only logged, and the listener hears nothing for it.
            Log.e(TAG, "parse ASR message failed: $text", e)
        }
    }

    /**
     * Returns "" for a missing key, a JSON null, or a value Gson cannot convert to a string.
     */
    private fun optString(j: JsonObject, key: String): String {
        if (!j.has(key) || j.get(key).isJsonNull) return ""
        return try { j.get(key).asString } catch (e: Exception) { "" }
    }

    /**
     * Returns def for a missing key, a JSON null, or a value that cannot be read as an Int.
     */
    private fun optInt(j: JsonObject, key: String, def: Int): Int {
        if (!j.has(key) || j.get(key).isJsonNull) return def
        return try { j.get(key).asInt } catch (e: Exception) { def }
    }

    /**
     * This follows the same fallback rules as optInt, but for 64-bit values such as record_id.
     */
    private fun optLong(j: JsonObject, key: String, def: Long): Long {
        if (!j.has(key) || j.get(key).isJsonNull) return def
        return try { j.get(key).asLong } catch (e: Exception) { def }
    }
}
