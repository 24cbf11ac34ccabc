/*
 * Shows a read-only, paged list of ledger records. Each load fetches one page through
 * ApiClient.safe and MallApi, then either replaces the adapter's rows (page 1) or appends to them.
 * Page 1 is reloaded on every resume and on pull-to-refresh, and the scroll listener requests the
 * next page as the end of the list comes near. The fields page, loading and hasMore are shared by
 * these triggers: loading lets only one request run at a time, and hasMore stops paging once the
 * loaded count reaches the server's total.
 */
package com.syvonor.locksmith.ui.mall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import kotlinx.coroutines.launch

/**
 * 商城页"线下记账台账"：分页加载，下拉刷新，滑到底部加载下一页。
 * 支付状态由后台人工确认收款，APP 只读展示。
 */
class MallLedgerFragment : Fragment() {

    private val adapter = LedgerAdapter()
    /**
     * Holds the page number the server last returned, not the one requested; the next page asked
     * for is page + 1.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Set before a request starts and cleared when its result arrives or the view is destroyed;
     * while it is true every load call returns at once, including refreshes.
     */
    private var loading = false
    private var hasMore = true

    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var tvSummary: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_mall_ledger, container, false)
        recycler = view.findViewById(R.id.recycler)
        swipe = view.findViewById(R.id.swipe)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        progress = view.findViewById(R.id.progress)
        tvSummary = view.findViewById(R.id.tvSummary)

        val lm = LinearLayoutManager(requireContext())
        recycler.layoutManager = lm
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val last = lm.findLastVisibleItemPosition()
                // The itemCount guard matters because with no rows the last visible position is
                // -1, which would pass the check against -3. With 20 rows, paging starts once row
                // 17 or later is visible.
                if (hasMore && !loading && adapter.itemCount > 0 && last >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })
        swipe.setOnRefreshListener { load(1) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads page 1, so returning to this screen drops any later pages already
        // shown.
        load(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The running request is cancelled with the view and can no longer clear the flag.
        loading = false
    }

    private fun load(p: Int) {
        if (loading) return
        loading = true
        // The full-screen spinner appears only when there is nothing to show yet; otherwise the
        // swipe indicator or the existing rows stand in for it.
        if (p == 1 && adapter.itemCount == 0) progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.safe {
                MallApi.service.ledger(p, pageSize)
            }
            // The fragment may have been detached while waiting, and requireContext below would
            // throw in that case.
            if (!isAdded) return@launch
            loading = false
            swipe.isRefreshing = false
            progress.visibility = View.GONE
            if (r.ok && r.data != null) {
                val d = r.data
                page = d.page
                // 第一页会替换现有列表，已加载数量从 0 算起
                hasMore = (if (p == 1) 0 else adapter.itemCount) + d.list.size < d.total
                if (p == 1) adapter.submit(d.list) else adapter.append(d.list)
                tvSummary.text =
                    "我的记账台账 · 共 ${d.total} 笔（一期为线下记账，后台人工确认收款）"
            } else {
                // On failure, page, hasMore and the rows stay as they were, so the same page can
                // be requested again.
                Toast.makeText(requireContext(), r.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    private inner class LedgerAdapter : RecyclerView.Adapter<LedgerAdapter.VH>() {
        private val items = mutableListOf<MallLedger>()
        fun submit(list: List<MallLedger>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }
        fun append(list: List<MallLedger>) {
            // The start index is read before adding so that the insert notice covers only the new
            // rows.
            val s = items.size; items.addAll(list); notifyItemRangeInserted(s, list.size)
        }

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvOrderNo: TextView = itemView.findViewById(R.id.tvOrderNo)
            val tvPayStatus: TextView = itemView.findViewById(R.id.tvPayStatus)
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            val tvMeta: TextView = itemView.findViewById(R.id.tvMeta)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_mall_ledger, parent, false)
            )

        override fun onBindViewHolder(holder: VH, position: Int) {
            val o = items[position]
            holder.tvOrderNo.text = "单号：${o.orderNo ?: "--"}"
            holder.tvPayStatus.text = MallLedger.payStatusText(o.payStatus)
            // Always shows two decimals, so 12.5 displays as ¥12.50.
            holder.tvAmount.text = "¥" + "%.2f".format(o.amount)
            val meta = StringBuilder()
            meta.append("方式：").append(MallLedger.methodText(o.payMethod))
            // Blank operator or remark parts are left out; the remark goes on its own line.
            if (!o.operator.isNullOrBlank()) meta.append("　操作：").append(o.operator)
            if (!o.remark.isNullOrBlank()) meta.append("\n备注：").append(o.remark)
            holder.tvMeta.text = meta.toString()
            val t = StringBuilder()
            if (!o.createdAt.isNullOrBlank()) t.append("记账时间：").append(o.createdAt)
            if (!o.confirmedAt.isNullOrBlank()) t.append("\n确认时间：").append(o.confirmedAt)
            holder.tvTime.text = t.toString()
        }

        override fun getItemCount(): Int = items.size
    }
}
