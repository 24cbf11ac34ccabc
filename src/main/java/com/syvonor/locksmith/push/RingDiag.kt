/*
 * Keeps diagnostics for the most recent incoming order in private SharedPreferences. It stores one
 * pipe-joined key=value snapshot that each save merges into, plus a separate time and order id for
 * the last full-screen grab page. text reads both back and reports the page as shown only when its
 * order id matches the snapshot's order. Storage access is wrapped, so a diagnostics failure
 * yields defaults instead of an exception.
 */
package com.syvonor.locksmith.push

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 来单诊断记录：保存"最近一次来单"的快照（覆盖写），并生成给工人看的中文文字诊断。
 */
object RingDiag {
    private const val PREFS = "locksmith_ring_diag"
    private const val K_LAST = "last_snapshot"      // 最近一次来单的全量快照（"k=v|k=v|..."）
    private const val K_PAGE_AT = "page_shown_at"    // 最近一次全屏抢单页显示的时间(ms)
    private const val K_PAGE_ORDER = "page_shown_order" // 对应订单ID

    // 固定字段顺序
    private val FIELD_ORDER = listOf(
        "time", "order", "src", "sdk", "rom", "screen", "screenWake", "locked",
        "channel", "importance", "canFsi", "canOverlay", "notif",
        "path", "fsiPost", "directStart"
    )

    /**
     * Formats month-day and time of day, with no year.
     */
    private val TS_FMT = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)

    /**
     * 把本次来单的事实要素合并写入快照，只保留 FIELD_ORDER 中的字段。
     * 任何一个字段拿不全就写 "-"，绝不因为记录失败影响业务（整个方法包 try）。
     */
    fun save(ctx: Context, values: Map<String, String>) {
        try {
            val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 读旧值做增量覆盖
            val cur = HashMap<String, String>()
            // An empty stored string splits into one empty piece, which the i > 0 check skips, as
            // it does any piece without a key.
            val prev = sp.getString(K_LAST, "").orEmpty()
            for (kv in prev.split("|")) {
                val i = kv.indexOf('=')
                // The split is at the first '=', so a value may contain '=' but not '|', which
                // would break it into separate pieces.
                if (i > 0) cur[kv.substring(0, i)] = kv.substring(i + 1)
            }
            // New values override older ones key by key, and fields not passed keep their earlier
            // value. For example, stored order=5|src=push merged with {order=7} keeps src=push and
            // writes order=7.
            for ((k, v) in values) cur[k] = v
            // 按固定顺序落库（缺省补 "-"）
            val s = FIELD_ORDER.joinToString("|") { k -> "$k=${cur[k] ?: "-"}" }
            // apply writes to disk asynchronously, but a later read in the same process already
            // sees the new value.
            sp.edit().putString(K_LAST, s).apply()
        } catch (_: Throwable) {
            // 诊断记录绝不影响业务
        }
    }

    /**
     * 记录全屏抢单页显示的时间和订单ID。
     */
    fun markPageShown(ctx: Context, orderId: Long) {
        try {
            val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            sp.edit()
                .putLong(K_PAGE_AT, System.currentTimeMillis())
                .putLong(K_PAGE_ORDER, orderId)
                .apply()
            // 以 pageShown 字段重写一次快照
            save(ctx, mapOf("pageShown" to "yes"))
        } catch (_: Throwable) {
        }
    }

    /** 最近一次全屏抢单页显示的时间(ms)；0 表示无记录 */
    fun pageShownAt(ctx: Context): Long = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(K_PAGE_AT, 0L)
    } catch (_: Throwable) { 0L }

    /** 最近一次显示全屏抢单页对应的订单ID */
    fun pageShownOrder(ctx: Context): Long = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(K_PAGE_ORDER, 0L)
    } catch (_: Throwable) { 0L }

    /**
     * 生成【中文文字诊断】。
     * 没记录时给出引导文案，而不是空白。
     */
    fun text(ctx: Context): String {
        val raw = try {
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(K_LAST, "").orEmpty()
        } catch (_: Throwable) { "" }
        if (raw.isBlank()) return "最近一次来单：暂无记录（下一单到达时自动记录）"

        val kv = HashMap<String, String>()
        for (p in raw.split("|")) {
            val i = p.indexOf('=')
            if (i > 0) kv[p.substring(0, i)] = p.substring(i + 1)
        }
        fun v(k: String) = kv[k] ?: "-"

        // A missing or non-numeric time gives 0, which is shown as "-".
        val tms = kv["time"]?.toLongOrNull() ?: 0L
        val timeStr = if (tms > 0) TS_FMT.format(Date(tms)) else "-"
        val order = kv["order"]?.toLongOrNull() ?: 0L
        // 全屏抢单页到底有没有真的亮过屏（结合本次来单的订单号判断）
        val pageAt = pageShownAt(ctx)
        val pageOrder = pageShownOrder(ctx)
        // For example, snapshot order 42 with page order 41 reports not shown, and order 0 never
        // counts as a match even if the stored page order is also 0.
        val pageOk = pageAt > 0 && pageOrder == order && order != 0L
        val pageShownStr = if (pageOk) "已拉起（订单 $pageOrder 全屏页已显示）"
        else "未拉起（只响铃，未弹出全屏抢单页）"
        // ROM 为空或 "-" 时不显示
        val rom = kv["rom"]?.takeIf { it.isNotBlank() && it != "-" }?.let { " / $it" } ?: ""

        return buildString {
            appendLine("最近一次来单：$timeStr（订单 $order，来源 ${v("src")}）")
            appendLine("屏幕：${v("screen")}　锁屏：${v("locked")}　屏幕唤醒：${v("screenWake")}")
            appendLine("系统：Android（SDK ${v("sdk")}）$rom")
            appendLine("振铃渠道：${v("channel")}（系统重要度 ${v("importance")}，需为 4 高）")
            appendLine("全屏通知权限：${v("canFsi")}　悬浮窗：${v("canOverlay")}　通知总开关：${v("notif")}")
            appendLine("全屏抢单页结果：$pageShownStr")
            // append is used instead of appendLine so the text has no trailing newline.
            append("路径：${v("path")}")
        }
    }

}
