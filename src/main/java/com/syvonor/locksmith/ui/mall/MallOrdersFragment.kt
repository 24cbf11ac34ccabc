/*
 * Shows a paged list of purchase orders filtered by status, and lets the user act on a single
 * order. onCreateView builds the filter chip row and connects scrolling and pull-to-refresh to
 * load. load fetches a page from ApiClient.service.mallOrders and either replaces or extends the
 * OrderAdapter rows. Tapping a row fetches that order's detail into a dialog, and the dialog's
 * neutral button opens showActions, whose choices depend on the order status. The fields page,
 * hasMore, loading and loadJob are shared between load and the scroll listener, and every load
 * reads status.
 */
package com.syvonor.locksmith.ui.mall

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import com.syvonor.locksmith.model.MallOrder

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 采购单列表：筛选 + 分页 + 确认收货 + 发货 / 取消 + 售后（按明细选商品） + 补记台账。
 */
class MallOrdersFragment : Fragment() {

    /**
     * These views are bound in onCreateView. load, the chips and the dialogs' callbacks use them,
     * so none may run before the view exists.
     */
    private lateinit var llFilters: LinearLayout
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar

    /**
     * The adapter is created with the fragment, not the view, so its rows outlive onDestroyView.
     * On return the list is still filled, and load then skips the centre spinner.
     */
    private val adapter = OrderAdapter()
    /**
     * Holds the page number reported by the last successful response. The scroll listener asks for
     * page + 1.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Starts true and is recomputed after each successful load. Paging also needs at least one
     * row, so no page beyond 1 is requested before the first response.
     */
    private var hasMore = true
    /**
     * True from the start of load until its response is handled. While it is set, load ignores
     * requests for pages above 1.
     */
    private var loading = false
    /**
     * Keeps the most recent load coroutine so that the next load can cancel it before starting its
     * own.
     */
    private var loadJob: Job? = null

    /**
     * null stands for no filter and is sent as is to mallOrders. It also matches the first chip in
     * renderFilters.
     */
    private var status: String? = null
    /**
     * filterValues and filterLabels are read by the same index in renderFilters. A new status
     * needs an entry at the same position in both arrays.
     */
    private val filterValues = arrayOf(null, MallOrder.ST_PENDING_PAYMENT, MallOrder.ST_PENDING_DELIVERY,
        MallOrder.ST_SHIPPED, MallOrder.ST_COMPLETED, MallOrder.ST_AFTER_SALE, MallOrder.ST_CANCELLED)
    private val filterLabels = arrayOf("全部", "待付款", "待发货", "已发货", "已完成", "售后中", "已取消")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_mall_orders, container, false)
        llFilters = v.findViewById(R.id.llFilters)
        recycler = v.findViewById(R.id.recycler)
        swipe = v.findViewById(R.id.swipe)
        tvEmpty = v.findViewById(R.id.tvEmpty)
        progress = v.findViewById(R.id.progress)

        // The scroll listener below captures lm to find the last visible row.
        val lm = LinearLayoutManager(requireContext())
        recycler.layoutManager = lm
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lastVisible = lm.findLastVisibleItemPosition()
                // This triggers when one of the last three rows is visible. Example: with 20 rows,
                // last visible index 17 meets 17 >= 20 - 3, so page 2 is requested. onScrolled
                // fires repeatedly, and the loading check drops the repeats.
                if (hasMore && !loading && adapter.itemCount > 0 && lastVisible >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })
        // A refresh always restarts at page 1. load turns the spinner off when its response is
        // handled.
        swipe.setOnRefreshListener { load(1) }
        renderFilters()
        return v
    }

    /**
     * onCreateView never calls load, so this is the first fetch. It also refreshes the list each
     * time the fragment comes back to the foreground.
     */
    override fun onResume() { super.onResume(); load(1) }

    /** The running page request is cancelled with the view and can no longer clear the flag. */
    override fun onDestroyView() { super.onDestroyView(); loading = false }

    /**
     * All chips are rebuilt on every call so the highlight follows the current status. A null
     * status matches the first chip through ==.
     */
    private fun renderFilters() {
        llFilters.removeAllViews()
        filterValues.forEachIndexed { i, value ->
            llFilters.addView(makeChip(filterLabels[i], status == value) {
                // status must change before load(1) so the request carries the new filter.
                status = value
                renderFilters()
                load(1)
            })
        }
    }

    /**
     * Builds a rounded pill. setPadding and the right margin take raw pixels, so the chip's size
     * depends on screen density.
     */
    private fun makeChip(text: String, selected: Boolean, onClick: () -> Unit): TextView {
        val ctx = requireContext()
        return TextView(ctx).apply {
            this.text = text; textSize = 13f
            setPadding(28, 14, 28, 14)
            val bg = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(if (selected) ContextCompat.getColor(ctx, R.color.primary)
                else ContextCompat.getColor(ctx, R.color.bg))
            }
            background = bg
            setTextColor(if (selected) Color.WHITE else ContextCompat.getColor(ctx, R.color.text_primary))
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.rightMargin = 16
            layoutParams = lp
            setOnClickListener { onClick() }
        }
    }

    private fun load(p: Int) {
        // Only one request runs at a time. A scroll that arrives while a page is loading is
        // dropped, not queued; page 1, from refresh, a filter tap or resume, cancels it and starts
        // over.
        if (loading && p > 1) return
        // Cancelling the previous job stops an older page from landing after a newer page 1. That
        // matters because page 1 passes the loading guard.
        loadJob?.cancel()
        loading = true
        // The centre spinner appears only when the list is empty. Otherwise the swipe indicator,
        // or nothing, shows the load.
        if (p == 1 && adapter.itemCount == 0) progress.visibility = View.VISIBLE
        // The job is bound to the view's lifecycle, so it is cancelled when the view is destroyed.
        // That is why onDestroyView resets loading.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiClient.safe {
                ApiClient.service.mallOrders(status, p, pageSize)
            }
            // Stops the handler from touching views or the context once the fragment is detached.
            if (!isAdded) return@launch
            // loading is cleared on failure as well as success, so scrolling again retries a page
            // that failed.
            loading = false
            swipe.isRefreshing = false
            progress.visibility = View.GONE
            if (res.ok && res.data != null) {
                val d = res.data
                // The page number is taken from the response rather than from p.
                page = d.page
                // Computed before the new rows are added, so it counts rows already shown plus
                // this page against the server total. Example: 20 rows shown, a page of 20
                // arrives, total 45, so 40 < 45 and more pages remain. Page 1 replaces the list,
                // so the rows shown then count as none.
                hasMore = ((if (p == 1) 0 else adapter.itemCount) + d.list.size) < d.total
                // submit replaces all rows and redraws them. append only notifies the range it
                // added.
                if (p == 1) adapter.submit(d.list) else adapter.append(d.list)
            } else {
                // On failure the rows already shown and hasMore stay as they were.
                Toast.makeText(requireContext(), res.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
            // This is checked after either outcome, so a failed first load with no rows also shows
            // the empty text.
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * The order is fetched again by id instead of reusing the list row. The dialog, the action
     * menu and the after-sale item list therefore use the server's current status and items.
     */
    private fun showDetail(orderId: Long) {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiClient.safe {
                ApiClient.service.mallOrder(orderId)
            }
            if (!isAdded) return@launch
            val o = res.data
            if (!res.ok || o == null) {
                Toast.makeText(requireContext(), res.message ?: "订单不存在", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The text is built as plain dialog text. Missing fields become "--", and a null phone
            // becomes an empty string.
            val sb = StringBuilder()
            sb.append("订单号：").append(o.orderNo ?: "--").append('\n')
            sb.append("状态：").append(MallOrder.statusText(o.status)).append('\n')
            sb.append("收货人：").append(o.receiverName ?: "--").append(" ").append(o.receiverPhone ?: "").append('\n')
            sb.append("收货地址：").append(o.receiverAddress ?: "--").append('\n')
            if (!o.remark.isNullOrBlank()) sb.append("备注：").append(o.remark).append('\n')
            sb.append('\n').append("商品明细：").append('\n')
            if (o.items.isEmpty()) {
                sb.append("（无明细）").append('\n')
            } else {
                o.items.forEach {
                    // String.format uses the default locale, so the decimal separator follows the
                    // device's language.
                    sb.append("· ").append(it.name ?: "--")
                        .append("　¥").append(String.format("%.2f", it.price))
                        .append(" × ").append(it.quantity).append('\n')
                }
            }
            sb.append('\n')
                .append("商品金额：¥").append(String.format("%.2f", o.goodsAmount)).append('\n')
                .append("运费：¥").append(String.format("%.2f", o.shippingFee)).append('\n')
                .append("合计：¥").append(String.format("%.2f", o.totalAmount))
            sb.append('\n').append('\n')
                .append("说明：平台免费期采购为记账台账，无需在线支付；发货由供应商/平台后台人工处理。")
            // The positive button has no listener, so it only closes the dialog.
            val dlg = AlertDialog.Builder(requireContext())
                .setTitle("采购单详情")
                .setMessage(sb.toString())
                .setPositiveButton("知道了", null)
            // 额外给一个 “操作” 入口
            dlg.setNeutralButton("操作") { _, _ -> showActions(o) }
            dlg.show()
        }
    }

    /** 订单操作菜单：确认收货（已发货）/ 发货、取消（待付款/待发货）/ 售后（已完成，按明细）/ 补记台账（幂等）。 */
    private fun showActions(o: MallOrder) {
        // labels and actions are parallel lists. Every label is added together with its action in
        // the same statement, so the index chosen in setItems runs actions at that same index.
        val labels = ArrayList<CharSequence>()
        val actions = ArrayList<() -> Unit>()

        // 已发货：买家确认收货
        if (o.status == MallOrder.ST_SHIPPED) {
            labels.add("确认收货"); actions.add { confirm(o.id) }
        }
        // 待付款/待发货：可发货、可取消
        if (o.status == MallOrder.ST_PENDING_PAYMENT || o.status == MallOrder.ST_PENDING_DELIVERY) {
            labels.add("发货（标记已发货）"); actions.add { ship(o.id) }
            labels.add("取消订单"); actions.add { askCancel(o.id) }
        }
        if (o.status == MallOrder.ST_COMPLETED) {
            // 已完成后按明细申请售后
            labels.add("申请售后（按明细）"); actions.add { askAfterSaleByItem(o) }
        }
        // 补记台账，任何状态都可用
        labels.add("补记台账（幂等）"); actions.add { createLedger(o.id) }

        // Picking an entry runs the action at its index. The ledger entry is added last and
        // therefore always appears at the bottom.
        AlertDialog.Builder(requireContext())
            .setTitle("选择操作")
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Unlike ship and cancel, confirming receipt asks no further question before calling the
     * server.
     */
    private fun confirm(id: Long) {
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.mallConfirmOrder(id) }
            if (!isAdded) return@launch
            Toast.makeText(requireContext(), if (r.ok) "已确认收货" else (r.message ?: "操作失败"),
                Toast.LENGTH_SHORT).show()
            // Page 1 is reloaded so that the row's status and hint update. This replaces every row
            // loaded so far.
            if (r.ok) load(1)
        }
    }

    private fun ship(id: Long) {
        // 先确认，再把订单标记为已发货
        AlertDialog.Builder(requireContext())
            .setTitle("标记发货")
            .setMessage("确认将该采购单标记为「已发货」？（供应商/自营场景）")
            .setPositiveButton("确认发货") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // The ship call goes through MallApi.service while still being wrapped by
                    // ApiClient.safe.
                    val r = ApiClient.safe { MallApi.service.shipOrder(id) }
                    if (!isAdded) return@launch
                    Toast.makeText(requireContext(), if (r.ok) "已发货" else (r.message ?: "发货失败"), Toast.LENGTH_SHORT).show()
                    if (r.ok) load(1)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 补记该采购单的台账。 */
    private fun createLedger(id: Long) {
        // A successful ledger entry does not reload the list, because the order's status is not
        // refreshed here.
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.safe {
                MallApi.service.createLedger(id)
            }
            if (!isAdded) return@launch
            Toast.makeText(requireContext(), if (r.ok) "记账已就绪（幂等）" else (r.message ?: "记账失败"),
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun askCancel(id: Long) {
        // A new EditText is created for each dialog, and its text is read only when the positive
        // button is pressed.
        val et = EditText(requireContext()).apply { hint = "请填写取消原因（必填）" }
        AlertDialog.Builder(requireContext())
            .setTitle("取消采购单")
            .setView(et)
            .setPositiveButton("确认取消") { _, _ ->
                val reason = et.text.toString().trim()
                // The dialog still closes after this toast, because AlertDialog buttons dismiss by
                // default. The user has to open the actions again to retry.
                if (reason.isBlank()) { Toast.makeText(requireContext(), "取消原因不能为空", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                viewLifecycleOwner.lifecycleScope.launch {
                    val r = ApiClient.safe {
                        // The trimmed reason is sent in the request body under the key
                        // cancel_reason.
                        ApiClient.service.mallCancelOrder(id, mapOf("cancel_reason" to reason))
                    }
                    if (!isAdded) return@launch
                    Toast.makeText(requireContext(), if (r.ok) "已取消" else (r.message ?: "取消失败"), Toast.LENGTH_SHORT).show()
                    if (r.ok) load(1)
                }
            }
            .setNegativeButton("再想想", null)
            .show()
    }

    /** 按明细选商品申请售后，明细来自订单详情 items。 */
    private fun askAfterSaleByItem(o: MallOrder) {
        // Without items there is nothing to choose, so no dialog is shown.
        if (o.items.isEmpty()) {
            Toast.makeText(requireContext(), "该订单无明细，无法申请售后", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = ArrayList<CharSequence>()
        // Labels are built in the order of o.items, so the index selected below maps straight back
        // to the same item.
        o.items.forEach { labels.add("${it.name ?: "--"} × ${it.quantity}") }
        AlertDialog.Builder(requireContext())
            .setTitle("选择要售后的商品明细")
            .setItems(labels.toTypedArray()) { _, i ->
                val item = o.items[i]
                // The chosen item's id becomes order_item_id in the after-sale request.
                askAfterSaleType(o, item.id)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun askAfterSaleType(o: MallOrder, itemId: Long) {
        // typeLabels is built in the order of types, so index t selects the matching type code.
        val types = MallAfterSale.TYPES
        val typeLabels = ArrayList<CharSequence>()
        types.forEach { typeLabels.add(MallAfterSale.typeText(it)) }
        AlertDialog.Builder(requireContext())
            .setTitle("选择售后类型")
            .setItems(typeLabels.toTypedArray()) { _, t ->
                val type = types[t]
                askAfterSaleReason(o, itemId, type)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun askAfterSaleReason(o: MallOrder, itemId: Long, type: String) {
        // Leaving this blank shows a toast and closes the dialog without sending anything, as in
        // askCancel.
        val et = EditText(requireContext()).apply { hint = "请填写售后原因（必填）" }
        AlertDialog.Builder(requireContext())
            .setTitle("申请售后 · ${MallAfterSale.typeText(type)}")
            .setView(et)
            .setPositiveButton("提交") { _, _ ->
                val reason = et.text.toString().trim()
                if (reason.isBlank()) { Toast.makeText(requireContext(), "售后原因不能为空", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                viewLifecycleOwner.lifecycleScope.launch {
                    val r = ApiClient.safe {
                        // The request combines the order id, the chosen item id, the chosen type
                        // code and the trimmed reason.
                        MallApi.service.applyAfterSale(
                            mapOf("order_id" to o.id, "order_item_id" to itemId,
                                "type" to type, "reason" to reason))
                    }
                    if (!isAdded) return@launch
                    Toast.makeText(requireContext(), if (r.ok) "售后申请已提交" else (r.message ?: "提交失败"),
                        Toast.LENGTH_SHORT).show()
                    if (r.ok) load(1)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * This gives the row hint for each status, matching the choices in showActions. Cancelled
     * orders and any unknown status fall to the generic text.
     */
    private fun actionsHint(o: MallOrder) = when (o.status) {
        MallOrder.ST_PENDING_PAYMENT -> "待付款 · 点击查看详情（可发货 / 取消）"
        MallOrder.ST_PENDING_DELIVERY -> "等待发货 · 点击查看详情（可发货 / 取消）"
        MallOrder.ST_SHIPPED -> "已发货 · 点击查看详情（可确认收货）"
        MallOrder.ST_COMPLETED -> "已完成 · 点击查看详情（可申请售后）"
        MallOrder.ST_AFTER_SALE -> "售后处理中 · 点击查看详情"
        else -> "点击查看详情"
    }

    /**
     * An inner class, so rows can call the fragment's showDetail and actionsHint.
     */
    inner class OrderAdapter : RecyclerView.Adapter<OrderAdapter.VH>() {
        /**
         * Only submit and append change this list, and each calls the matching notify method.
         */
        private val items = mutableListOf<MallOrder>()
        fun submit(list: List<MallOrder>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        /**
         * s is the old size and so the first new position. Example: 20 rows plus 20 more calls
         * notifyItemRangeInserted(20, 20).
         */
        fun append(list: List<MallOrder>) { val s = items.size; items.addAll(list); notifyItemRangeInserted(s, list.size) }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvOrderNo: TextView = v.findViewById(R.id.tvOrderNo)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvReceiver: TextView = v.findViewById(R.id.tvReceiver)
            val tvCreatedAt: TextView = v.findViewById(R.id.tvCreatedAt)
            val tvTotal: TextView = v.findViewById(R.id.tvTotal)
            val tvActions: TextView = v.findViewById(R.id.tvActions)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mall_order, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val o = items[position]
            h.tvOrderNo.text = "单号：${o.orderNo ?: "--"}"
            h.tvStatus.text = MallOrder.statusText(o.status)
            val ctx = h.itemView.context
            // Completed orders are green, cancelled ones use the secondary text colour, and every
            // other status uses the accent colour.
            val statusColor = when (o.status) {
                MallOrder.ST_COMPLETED -> R.color.green
                MallOrder.ST_CANCELLED -> R.color.text_secondary
                else -> R.color.accent
            }
            h.tvStatus.setTextColor(ContextCompat.getColor(ctx, statusColor))
            h.tvReceiver.text = "收货：${o.receiverName ?: "--"} ${o.receiverPhone ?: ""}"
            h.tvCreatedAt.text = o.createdAt ?: "--"
            h.tvTotal.text = "¥" + String.format("%.2f", o.totalAmount)
            h.tvActions.text = actionsHint(o)
            // The listener is set on each bind, so a recycled row opens the order it currently
            // shows.
            h.itemView.setOnClickListener { showDetail(o.id) }
        }

        override fun getItemCount() = items.size
    }
}
