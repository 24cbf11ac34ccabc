/*
 * Keeps the shared Session's work state in step with the server. sync and setStatus write back
 * through apply, while setRadius writes only after the server confirms. Every network call is
 * wrapped in runCatching, so a thrown error becomes null or false and Session is left unchanged.
 * resyncAsync runs on IO and combines the state call with the pending-order list, then drives
 * OrderEvents, a toast and RingController.
 */
package com.syvonor.locksmith.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.syvonor.locksmith.model.WorkStatusData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 工作状态统一仓库。
 *
 * [sync] 拉取服务端工作状态并写回 Session。
 *
 * 字段映射：
 *   工作状态字段 work_status
 *   抢单开关     accept_orders
 *   接单半径     radius_km
 *   待抢单数量   pending_count
 */
object WorkStatusRepo {
    private const val TAG = "WorkStatusRepo"

    /** 拉取工作状态，写回 Session。失败返回 null（不改本地）。 */
    suspend fun sync(): WorkStatusData? {
        // Both a thrown error and a null response end here as null, before Session is touched.
        val resp = runCatching { ApiClient.service.workStatus() }.getOrNull() ?: return null
        if (!resp.ok || resp.data == null) return null
        apply(resp.data)
        return resp.data
    }

    /**
     * 提交 {work_status}。
     * @return 是否成功。成功后写回 Session 并记录 pendingCount。
     */
    suspend fun setStatus(status: String): Boolean {
        val resp = runCatching { ApiClient.service.updateWorkStatus(mapOf("work_status" to status)) }.getOrNull()
            ?: return false
        if (!resp.ok) return false
        // The submitted status is written first; apply may then overwrite it with the server's own
        // work_status if that comes back non-empty.
        Session.workStatus = status
        resp.data?.let { apply(it) }
        resp.data?.pendingCount?.let { Log.i(TAG, "pending_count=$it") }
        return true
    }

    /**
     * 提交 {radius_km}，范围 1~50。
     * 等服务端确认才写回 Session；失败返回 false 且不改本地。
     */
    suspend fun setRadius(km: Int): Boolean {
        // Out-of-range input is clamped, not rejected: 0 sends 1 and 80 sends 50, and Session
        // stores the clamped value.
        val clamped = km.coerceIn(1, 50)
        val resp = runCatching {
            ApiClient.service.updateRadius(mapOf("radius_km" to clamped))
        }.getOrNull() ?: return false
        if (!resp.ok) return false
        Session.radiusKm = clamped
        Session.radiusConfigured = true
        return true
    }

    /** 把 WorkStatusData 写回 Session（半径仅 1~50 才允许更新） */
    private fun apply(d: WorkStatusData) {
        // Null or empty status keeps the current value; accept_orders maps any nonzero value to
        // true, so 2 counts as on.
        d.workStatus?.takeIf { it.isNotEmpty() }?.let { Session.workStatus = it }
        d.acceptOrders?.let { Session.acceptOrders = it != 0 }
        // A radius outside 1..50, such as 0, is ignored and radiusConfigured stays as it was.
        d.radiusKm?.takeIf { it in 1..50 }?.let {
            Session.radiusKm = it
            Session.radiusConfigured = true
        }
    }

    /** 异步兜底：拉状态 + 拉待抢，更新面板与新待抢提示 */
    fun resyncAsync(context: Context, showTip: Boolean = true) {
        val app = context.applicationContext
        // Each call starts a fresh scope whose job is not kept, so calls are never cancelled and
        // may overlap.
        CoroutineScope(Dispatchers.IO).launch {
            // 主源：状态接口直接给 pending_count；待抢列表作兜底
            val stateData = sync()
            val listResp = runCatching { ApiClient.service.pendingOrders() }.getOrNull()
            val list = listResp?.data?.list ?: emptyList()
            // The server's pending_count wins; the list size is used only when sync failed or
            // omitted it, e.g. null state with 3 listed orders gives 3.
            val total = stateData?.pendingCount ?: list.size
            OrderEvents.notifyChanged()
            if (showTip && total > 0) {
                // A Toast must be shown from the main thread, hence the post.
                mainHandler.post {
                    runCatching { Toast.makeText(app, "有 $total 个漏单待抢", Toast.LENGTH_LONG).show() }
                }
            }
            // 提示音：复用 RingController，已提醒过的订单跳过
            if (Session.canRing) {
                // Orders with id 0 are skipped, and isReminded stops the same order ringing again
                // on later resyncs.
                list.forEach { o ->
                    if (o.id != 0L && !RingController.isReminded(o.id)) {
                        val name = o.serviceName ?: o.serviceType ?: "新订单"
                        // City and district, a space, then the address, trimmed; when all are null
                        // the result is blank and the default text is used.
                        val area = ((o.addressCity ?: "") + (o.addressDistrict ?: "")
                                + " " + (o.address ?: "")).trim().ifEmpty { "有新的开锁订单" }
                        RingController.remindPoll(app, o.id, name, area)
                    }
                }
            }
            // 兜底同步：当前列表里已不存在的订单交给 RingController 清理
            val alive = list.map { it.id }.toSet()
            // Only a list that came back counts: a failed request says nothing of which orders are gone.
            if (listResp?.ok == true) RingController.reconcilePoll(alive)
            Log.i(TAG, "resync done, pending=$total")
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
}
