/*
 * Shows the user's mall after-sales requests as a paged list that can be filtered by status, with
 * a detail dialog and a withdraw action for each row. onCreateView wires the list, the scroll
 * listener, swipe-to-refresh and the filter chips, and onResume starts loading page 1. load
 * fetches one page through ApiClient.safe, then either replaces the adapter's list or appends to
 * it. The status, page, hasMore, loading and loadJob fields are shared by the scroll listener, the
 * chips and load. Rows open showDetail or withdraw, and a successful withdraw reloads page 1.
 */
package com.syvonor.locksmith.ui.mall

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 锁具商城：商城售后列表（筛选 + 分页 + 详情 + 撤回）。 */
class MallAfterSalesFragment : Fragment() {

    private lateinit var llFilters: LinearLayout
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar

    /**
     * Held by the fragment rather than the view, so it is reattached to the new RecyclerView each
     * time onCreateView runs.
     */
    private val adapter = AfterSaleAdapter()
    /**
     * Null means no filter and is passed to afterSales unchanged.
     */
    private var status: Int? = null
    /**
     * Holds the page number from the last successful response, not the page that was requested, so
     * the next scroll asks for data.page + 1.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * hasMore and loading gate the scroll listener so that it never asks for a page that does not
     * exist or a second page while one is loading.
     */
    private var hasMore = true
    private var loading = false
    /**
     * Kept so that a new page-1 load can cancel the request still running.
     */
    private var loadJob: Job? = null

    /** 筛选 chip 的 status 取值映射（null=全部）。 */
    private val filterValues = arrayOf<Int?>(null, MallAfterSale.ST_PENDING, MallAfterSale.ST_APPROVED,
        MallAfterSale.ST_REJECTED, MallAfterSale.ST_COMPLETED, MallAfterSale.ST_WITHDRAWN)
    /**
     * Must stay index-aligned with filterValues, because renderFilters looks up each label by the
     * index of its value.
     */
    private val filterLabels = arrayOf("全部", "待处理", "已同意", "已驳回", "已完成", "已撤回")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_mall_after_sales, container, false)
        llFilters = v.findViewById(R.id.llFilters)
        recycler = v.findViewById(R.id.recycler)
        swipe = v.findViewById(R.id.swipe)
        tvEmpty = v.findViewById(R.id.tvEmpty)
        progress = v.findViewById(R.id.progress)

        val lm = LinearLayoutManager(requireContext())
        recycler.layoutManager = lm
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lastPos = lm.findLastVisibleItemPosition()
                // Paging starts near the end of the list. For example, with 20 items loaded,
                // scrolling to position 17 requests the next page. The itemCount > 0 check stops
                // paging from firing on an empty list before the first load.
                if (hasMore && !loading && adapter.itemCount > 0 && lastPos >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })
        // A pull-to-refresh always restarts at page 1, which replaces the list rather than adding
        // to it.
        swipe.setOnRefreshListener { load(1) }

        // Must run after llFilters is assigned, because it adds the chips to that layout.
        renderFilters()
        return v
    }

    override fun onResume() {
        super.onResume()
        // Reloads page 1 every time the fragment resumes, so changes made on other screens show
        // up.
        load(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The running request is cancelled with the view and can no longer clear the flag.
        loading = false
    }

    private fun renderFilters() {
        // All chips are rebuilt so that the selected colour follows the new status.
        llFilters.removeAllViews()
        filterValues.forEachIndexed { i, value ->
            llFilters.addView(makeChip(filterLabels[i], selected = status == value) {
                status = value
                renderFilters()
                load(1)
            })
        }
    }

    private fun makeChip(text: String, selected: Boolean, onClick: () -> Unit): TextView {
        val ctx: Context = requireContext()
        return TextView(ctx).apply {
            this.text = text
            textSize = 13f
            // Padding, corner radius and margin are raw pixels, not dp.
            setPadding(28, 14, 28, 14)
            background = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(if (selected) ContextCompat.getColor(ctx, R.color.primary) else ContextCompat.getColor(ctx, R.color.bg))
            }
            setTextColor(if (selected) Color.WHITE else ContextCompat.getColor(ctx, R.color.text_primary))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { rightMargin = 16 }
            setOnClickListener { onClick() }
        }
    }

    private fun load(p: Int) {
        // Only one request runs at a time. A next page asked for while one is in flight is dropped;
        // page 1, from refresh, a filter chip or onResume, cancels it and starts over.
        if (loading && p > 1) return
        loadJob?.cancel()
        loading = true
        // The centre spinner shows only for a first page with nothing on screen. Otherwise the
        // swipe indicator or the list stays visible.
        if (p == 1 && adapter.itemCount == 0) progress.visibility = View.VISIBLE
        // Launched in the view's lifecycle scope, so destroying the view cancels it.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val result = ApiClient.safe { MallApi.service.afterSales(status, p, pageSize) }
            // Stops if the fragment was detached while the request ran, before any views or
            // context are touched.
            if (!isAdded) return@launch
            loading = false
            swipe.isRefreshing = false
            progress.visibility = View.GONE
            val data = result.data
            if (result.ok && data != null) {
                page = data.page
                // 第一页会替换现有列表，已有条目不计入
                val shown = if (p == 1) 0 else adapter.itemCount
                // Suppose total is 45. Page 2 with 20 rows already shown and 20 new ones gives 40
                // < 45, so hasMore stays true. Page 3 adds 5 rows, and 45 < 45 is false, so paging
                // stops.
                hasMore = shown + data.list.size < data.total
                if (p == 1) adapter.submit(data.list) else adapter.append(data.list)
            } else {
                // On failure the list, page and hasMore stay as they were, and scrolling can retry
                // the same next page.
                Toast.makeText(requireContext(), result.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
            // Runs after both success and failure, so a failed first load shows the empty view.
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /** 点击整行：展示售后详情。 */
    private fun showDetail(id: Long) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The let block either yields the loaded record or ends the coroutine with a toast.
            val d = ApiClient.safe { MallApi.service.afterSale(id) }.let { r ->
                if (!isAdded) return@launch
                if (!r.ok || r.data == null) {
                    Toast.makeText(requireContext(), r.message ?: "售后单不存在", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                r.data
            }
            val sb = StringBuilder()
            sb.append("售后单号：").append(d.id).append('\n')
            sb.append("关联订单：").append(d.orderNo ?: "--").append('\n')
            sb.append("明细ID：").append(d.orderItemId ?: "--").append('\n')
            sb.append("类型：").append(MallAfterSale.typeText(d.type)).append('\n')
            sb.append("状态：").append(d.statusText ?: "--").append('\n')
            sb.append("原因：").append(d.reason ?: "--").append('\n')
            // The refund line appears only for a positive amount, and is formatted to two
            // decimals.
            if (d.refundAmount > 0) {
                sb.append("退款金额：¥").append(String.format("%.2f", d.refundAmount)).append('\n')
            }
            if (!d.adminRemark.isNullOrBlank()) {
                sb.append("平台备注：").append(d.adminRemark).append('\n')
            }
            sb.append("申请时间：").append(d.createdAt ?: "--")

            val builder = AlertDialog.Builder(requireContext())
                .setTitle("售后详情")
                .setMessage(sb.toString())
                .setPositiveButton("关闭", null)
            // Offers withdraw from the dialog only when the server marks the request withdrawable.
            if (d.canWithdraw) {
                builder.setNeutralButton("撤 回") { _, _-> withdraw(d.id) }
            }
            builder.show()
        }
    }

    /**
     * Asks for confirmation first. On success, load(1) cancels any page request in flight and
     * refreshes the list with the new status.
     */
    private fun withdraw(id: Long) {
        AlertDialog.Builder(requireContext())
            .setTitle("撤回售后")
            .setMessage("确认撤回该售后申请吗？撤回后如需再申请，可对同一明细重新提交。")
            .setPositiveButton("确认撤回") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    val r = ApiClient.safe { MallApi.service.withdrawAfterSale(id) }
                    if (!isAdded) return@launch
                    Toast.makeText(requireContext(), if (r.ok) "已撤回" else (r.message ?: "撤回失败"), Toast.LENGTH_SHORT).show()
                    if (r.ok) load(1)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private inner class AfterSaleAdapter : RecyclerView.Adapter<AfterSaleAdapter.VH>() {
        private val items = ArrayList<MallAfterSale>()
        /**
         * Replaces everything and redraws the whole list. It is used for page 1 and filter
         * changes.
         */
        fun submit(list: List<MallAfterSale>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        fun append(list: List<MallAfterSale>) {
            // Records the old size before adding, so the insert notice starts at the first new
            // row.
            val s = items.size; items.addAll(list); notifyItemRangeInserted(s, list.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mall_after_sale, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val s = items[position]
            holder.tvOrderNo.text = "单号：" + (s.orderNo ?: "--")
            holder.tvStatus.text = s.statusText ?: "--"
            holder.tvType.text = "类型：" + MallAfterSale.typeText(s.type) + "　明细ID：" + (s.orderItemId ?: "--")
            holder.tvReason.text = "原因：" + (s.reason ?: "--")
            holder.tvRefund.text = if (s.refundAmount > 0) "退款：¥" + String.format("%.2f", s.refundAmount) else "退款：--"
            holder.tvTime.text = s.createdAt ?: "--"
            holder.btnWithdraw.visibility = if (s.canWithdraw) View.VISIBLE else View.GONE
            // Listeners are set again on every bind, so a recycled holder acts on the id of its
            // current row.
            holder.btnWithdraw.setOnClickListener { withdraw(s.id) }
            holder.itemView.setOnClickListener { showDetail(s.id) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up each row's views once per holder, so binding does not search the layout again.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvOrderNo: TextView = v.findViewById(R.id.tvOrderNo)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvType: TextView = v.findViewById(R.id.tvType)
            val tvReason: TextView = v.findViewById(R.id.tvReason)
            val tvRefund: TextView = v.findViewById(R.id.tvRefund)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val btnWithdraw: TextView = v.findViewById(R.id.btnWithdraw)
        }
    }
}
