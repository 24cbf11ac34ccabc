/*
 * Shows the current user's bindings as a paged list that reloads on swipe and grows on a load-more
 * tap, and lets a row in "bound" state be unbound after a confirmation dialog. refresh resets the
 * paging state and asks for page 1, loadPage fetches a page through ApiClient in lifecycleScope
 * and merges it into items, and renderList rebuilds every row from items. The swipe spinner also
 * marks a request in flight, and the load-more tap checks it. A successful unbind calls refresh,
 * so the list restarts from page 1.
 */
package com.syvonor.locksmith.ui.binding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MyBindingItem
import kotlinx.coroutines.launch

/**
 * 个人中心 · 我的绑定关系页。
 *
 * 师傅查看自己的绑定关系（客户-城市维度）：
 *  - 绑定城市 / 脱敏客户手机号 / 首单完成时间 / 超时未接次数 / 状态（已绑定 / 已手动解绑 / 超时自动解绑）
 *  - 已绑定状态可主动「解绑」
 *
 * 列表分页加载，逐行渲染到 listContainer。
 */
class MyBindingsActivity : AppCompatActivity() {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvError: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tvLoadMore: TextView
    private lateinit var listContainer: LinearLayout

    /**
     * items holds every loaded page in order, page is the last page that loaded successfully, and
     * total is the count the server reported; renderList compares items.size with total to decide
     * whether load-more shows.
     */
    private val items = mutableListOf<MyBindingItem>()
    private var page = 1
    private var total = 0
    private val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bindings)
        swipe = findViewById(R.id.swipe)
        tvError = findViewById(R.id.tvError)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvLoadMore = findViewById(R.id.tvLoadMore)
        listContainer = findViewById(R.id.listContainer)

        findViewById<View>(R.id.tvBack).setOnClickListener { finish() }
        swipe.setOnRefreshListener { refresh() }
        // A tap while a page loads (the spinner shows) is ignored, so no page is asked for twice.
        tvLoadMore.setOnClickListener { if (!swipe.isRefreshing) loadPage(page + 1) }

        // The spinner is switched on before the first load so it shows at once; loadPage would
        // also turn it on.
        swipe.isRefreshing = true
        refresh()
    }

    /** 重置分页并从第一页加载（下拉刷新 / 解绑成功后调用）。 */
    private fun refresh() {
        // Clearing and rendering before the request empties the list at once, and with items empty
        // renderList shows tvEmpty until page 1 arrives or fails.
        items.clear()
        page = 1
        total = 0
        tvError.visibility = View.GONE
        renderList()
        loadPage(1)
    }

    private fun loadPage(p: Int) {
        // loadPage does not check for a request already in flight itself; only the load-more
        // listener uses the spinner to skip taps.
        if (!swipe.isRefreshing) swipe.isRefreshing = true
        lifecycleScope.launch {
            val resp = ApiClient.safe { ApiClient.service.bindings(p, pageSize) }
            // The spinner is turned off on success and on failure alike.
            swipe.isRefreshing = false
            val data = resp.data
            if (resp.ok && data != null) {
                tvError.visibility = View.GONE
                // A page-1 response replaces the list rather than appending to it.
                if (p == 1) items.clear()
                items.addAll(data.list)
                total = data.total
                // page only advances on success, so after a failed load-more the next tap asks for
                // the same page again.
                page = p
                renderList()
            } else {
                // A failure with nothing loaded shows the full error view; with rows already
                // shown, only a toast appears and the rows stay.
                if (items.isEmpty()) {
                    tvError.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                    tvLoadMore.visibility = View.GONE
                } else {
                    Toast.makeText(this@MyBindingsActivity,
                        resp.message ?: "加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 重新绘制 items 到 listContainer，并按当前页更新空态 / 加载更多显隐。 */
    private fun renderList() {
        listContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        items.forEach { b -> listContainer.addView(buildRow(inflater, b)) }
        tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // With total 45 and two pages of 20 loaded, 40 < 45 shows load-more; page 3 brings 45 rows
        // and hides it. An empty list hides it whatever total says.
        tvLoadMore.visibility =
            if (items.isNotEmpty() && items.size < total) View.VISIBLE else View.GONE
    }

    private fun buildRow(inflater: LayoutInflater, b: MyBindingItem): View {
        val row = inflater.inflate(R.layout.item_binding, listContainer, false)

        // 绑定城市：优先 city，其次 district_name，再 district_code，最后兜底
        row.findViewById<TextView>(R.id.tvDistrict).text =
            b.city?.ifBlank { null }
                ?: b.districtName?.ifBlank { null }
                ?: b.districtCode?.ifBlank { null }
                ?: "未知城市"

        row.findViewById<TextView>(R.id.tvPhone).text =
            b.customerPhoneMasked?.ifBlank { null } ?: "客户手机号未知"

        val tvFirst = row.findViewById<TextView>(R.id.tvFirstCompleted)
        if (b.firstCompletedAt.isNullOrBlank()) {
            tvFirst.visibility = View.GONE
        } else {
            tvFirst.text = "首单完成：${b.firstCompletedAt}"
            tvFirst.visibility = View.VISIBLE
        }

        val tvMiss = row.findViewById<TextView>(R.id.tvTimeoutMiss)
        if (b.timeoutMissCount > 0) {
            tvMiss.text = "超时未接 ${b.timeoutMissCount} 次"
            tvMiss.visibility = View.VISIBLE
        } else {
            tvMiss.visibility = View.GONE
        }

        // 状态文案 + 颜色
        val (text, colorRes) = statusOf(b.bindStatus)
        val tvStatus = row.findViewById<TextView>(R.id.tvStatus)
        tvStatus.text = text
        tvStatus.setTextColor(ContextCompat.getColor(this, colorRes))

        // 仅「已绑定」可解绑
        val btnUnbind = row.findViewById<TextView>(R.id.btnUnbind)
        // Rows are rebuilt on every render, so a row that is no longer "bound" never keeps an old
        // click listener.
        if (b.bindStatus == "bound") {
            btnUnbind.visibility = View.VISIBLE
            btnUnbind.setOnClickListener { confirmUnbind(b) }
        } else {
            btnUnbind.visibility = View.GONE
        }
        return row
    }

    /**
     * Known codes get a fixed label and color; any other non-blank code is shown as it is, and
     * null or blank shows "未知", both in the secondary color.
     */
    private fun statusOf(s: String?): Pair<String, Int> = when (s) {
        "bound" -> "已绑定" to R.color.green
        "manual_unbound" -> "已手动解绑" to R.color.text_secondary
        "timeout_unbound" -> "超时自动解绑" to R.color.red
        else -> (s?.ifBlank { null } ?: "未知") to R.color.text_secondary
    }

    /** 解绑前二次确认，说明后果。 */
    private fun confirmUnbind(b: MyBindingItem) {
        AlertDialog.Builder(this)
            .setTitle("解绑确认")
            .setMessage("解绑后该客户在该城市将不再优先派单给你；后续该城市新首单成功的师傅会成为新的绑定师傅。确认解绑吗？")
            .setPositiveButton("确认解绑") { _, _ -> doUnbind(b) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doUnbind(b: MyBindingItem) {
        // customer_id is always sent; city goes if non-blank, otherwise district_code if
        // non-blank, otherwise neither.
        val body = HashMap<String, Any>()
        body["customer_id"] = b.customerId
        // city 优先，其次 district_code
        val city = b.city?.ifBlank { null }
        if (city != null) body["city"] = city
        else b.districtCode?.ifBlank { null }?.let { body["district_code"] = it }

        lifecycleScope.launch {
            val resp = ApiClient.safe { ApiClient.service.unbindBinding(body) }
            if (resp.ok) {
                Toast.makeText(this@MyBindingsActivity, "已解绑", Toast.LENGTH_SHORT).show()
                // Reloading from page 1 drops any later pages already loaded, and the unbound row
                // comes back with its new status from the server.
                swipe.isRefreshing = true
                refresh()
            } else {
                Toast.makeText(this@MyBindingsActivity,
                    resp.message ?: "解绑失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
