/*
 * Turns a raw push data string into either a ring or a cancellation. It parses the JSON object and
 * dispatches on "type": broadcast orders go to RingController.remindPush, and closed orders go to
 * RingController.markHandled and NotificationHelper.cancelIncomingCall. Errors raised inside are
 * caught and logged, so a malformed payload only produces a log line.
 */
package com.syvonor.locksmith.push

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvonor.locksmith.core.RingController

/**
 * 解析推送 data payload。兼容两种结构：
 * 1) order_broadcast：{"type":"order_broadcast","order":{...},"push_id":"..." }
 * 2) 平级简化结构：     {"order_id":123,"service_name":"...","address":"..."}（兜底）
 */
object PushPayloadParser {
    private const val TAG = "PushPayloadParser"

    fun parseAndNotify(context: Context, raw: String, src: String = RingController.SRC_PUSH) {
        runCatching {
            val obj = JsonParser.parseString(raw).asJsonObject
            // A missing type becomes an empty string, so such payloads fall through to the
            // order-key check below.
            val type = obj.get("type")?.asString ?: ""
            when {
                // order_closed is tested first, so a closed payload that also carries order keys
                // never rings.
                type == "order_closed" -> handleOrderClosed(context, obj)
                type == "order_broadcast" -> handleOrderBroadcast(context, obj, src)
                obj.has("order_id") || obj.has("orderId") || obj.has("order") -> {
                    // 兼容没有 type 或未知 type 的结构（任何带 order 的都按广播处理）
                    handleOrderBroadcast(context, obj, src)
                }
                else -> Log.i(TAG, "ignored type: $type")
            }
        }.onFailure { Log.e(TAG, "parse error", it) }
    }

    private fun handleOrderBroadcast(context: Context, obj: JsonObject, src: String) {
        // 优先取 order 子对象
        val orderObj = obj.getAsJsonObject("order")
        // The id is looked up in order.id, then order_id, then orderId; if none is present, the
        // broadcast is dropped without a log.
        val orderId = orderObj?.get("id")?.asLong
            ?: obj.get("order_id")?.asLong
            ?: obj.get("orderId")?.asLong
            ?: return

        // Empty strings count as absent, so {"service_name":"","title":"Door"} yields "Door".
        val serviceName = orderObj?.get("service_name")?.asString?.takeIf { it.isNotEmpty() }
            ?: obj.get("service_name")?.asString?.takeIf { it.isNotEmpty() }
            ?: obj.get("title")?.asString?.takeIf { it.isNotEmpty() }
            ?: "新订单"

        val address = orderObj?.get("address")?.asString?.takeIf { it.isNotEmpty() }
            ?: obj.get("address")?.asString?.takeIf { it.isNotEmpty() }
            ?: obj.get("body")?.asString?.takeIf { it.isNotEmpty() }
            ?: "有新的开锁订单，请尽快抢单"

        // 响铃开关：缺省为 true，显式 null 视为不响铃
        val shouldRing = obj.get("ring")?.let {
            // For example, {"ring":false} yields false and remindPush is skipped, while a payload
            // with no ring key rings.
            if (it.isJsonNull) false else it.asBoolean
        } ?: true

        if (shouldRing) {
            RingController.remindPush(context, orderId, serviceName, address, src)
        }
    }

    private fun handleOrderClosed(context: Context, obj: JsonObject) {
        // Unlike the broadcast path, the flat order_id is read before order.id here, and the
        // orderId spelling is not consulted.
        val orderId = obj.get("order_id")?.asLong
            ?: obj.getAsJsonObject("order")?.get("id")?.asLong
            ?: return
        // markHandled 只停该单的铃（别单照响），再收起该单的来电通知
        RingController.markHandled(orderId, "order_closed")
        NotificationHelper.cancelIncomingCall(context, orderId)
    }
}
