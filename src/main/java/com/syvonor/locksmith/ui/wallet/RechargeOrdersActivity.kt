/*
 * Shows the user's recharge orders as a paged list and opens a detail dialog for any tapped row.
 * The first page loads on creation. Scrolling near the end calls load for the next page. The page,
 * hasMore and loading fields decide whether a request starts at all. Each reply either replaces
 * the list (page 1) or is appended to it, and the empty label is updated afterwards. Rows and the
 * dialog both use statusLabel and statusColor, so they show the same status text.
 */
package com.syvonor.locksmith.ui.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.RechargeOrder
import kotlinx.coroutines.launch

class RechargeOrdersActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    val adapter = OrdersAdapter()

    /**
     * Holds the page number returned by the server on the last successful load, not the one
     * requested, and the next scroll requests page + 1.
     */
    var page = 1
    val pageSize = 20
    /**
     * Set false once the loaded rows reach the server's total, after which scrolling starts no
     * more requests.
     */
    var hasMore = true
    var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge_orders)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        recycler = findViewById(R.id.recycler)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvEmpty.text = "暂无充值记录"
        progress = findViewById(R.id.progress)

        val lm = LinearLayoutManager(this)
        recycler.layoutManager = lm
        recycler.adapter = adapter

        // Load the next page when the list is scrolled close to its end
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (!hasMore || loading) return
                val last = lm.findLastVisibleItemPosition()
                // Fires when the last visible row is within three of the end; with 20 rows loaded,
                // seeing position 17 (17 >= 20 - 3) starts the next page.
                if (last >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })

        load(1)
    }

    fun load(p: Int) {
        // onScrolled fires many times per gesture, so this flag keeps a second request from
        // starting while one is in flight.
        if (loading) return
        loading = true
        // The spinner shows only for an empty list, so paging in more rows does not hide the rows
        // already shown.
        if (adapter.itemCount == 0) progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val resp = ApiClient.safe {
                ApiClient.service.rechargeOrders(p, pageSize)
            }
            // Cleared before checking the result, so after a failure the next scroll can retry the
            // same page.
            loading = false
            progress.visibility = View.GONE
            if (!resp.ok || resp.data == null) {
                if (adapter.itemCount == 0) tvEmpty.visibility = View.VISIBLE
                Toast.makeText(this@RechargeOrdersActivity, resp.message ?: "加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val data = resp.data
            page = data.page
            // Uses the row count before this page is added: 20 shown + 20 new < 45 total keeps
            // paging on, while 40 + 5 = 45 stops it.
            hasMore = (adapter.itemCount + data.list.size) < data.total
            if (p == 1) adapter.submit(data.list) else adapter.append(data.list)
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Maps English or Chinese status codes to one Chinese label. Null and blank count as pending,
     * and any other non-blank value is shown as it is.
     */
    private fun statusLabel(status: String?): String {
        return when (status) {
            "paid", "到账", "已到账" -> "已到账"
            "rejected", "驳回", "已驳回" -> "已驳回"
            "pending", "待支付", null -> "待支付"
            else -> status?.takeIf { it.isNotBlank() } ?: "待支付"
        }
    }

    /**
     * Keyed on the label rather than the raw code, so all the aliases share one colour and unknown
     * statuses get the accent colour.
     */
    private fun statusColor(status: String?): Int = when (statusLabel(status)) {
        "已到账" -> R.color.green
        "已驳回" -> R.color.red
        else -> R.color.accent
    }

    private fun showDetail(o: RechargeOrder) {
        val sb = StringBuilder()
        sb.append("订单号：").append(o.orderNo ?: "--").append("\n")
        sb.append("金额：¥").append(String.format("%.2f", o.amount)).append("\n")
        sb.append("状态：").append(statusLabel(o.status)).append("\n")
        sb.append("创建时间：").append(o.createdAt ?: "--").append("\n")
        if (!o.paidAt.isNullOrBlank()) {
            sb.append("到账时间：").append(o.paidAt).append("\n")
        }
        // A non-blank remark replaces the fixed note about offline manual confirmation, so the
        // dialog shows only one of the two.
        if (!o.remark.isNullOrBlank()) {
            sb.append("\n备注：").append(o.remark).append("\n")
        } else {
            sb.append("\n说明：当前为平台线下人工确认到账，付款后请保留凭证并联系平台核对，到账后余额实时可用。")
        }
        AlertDialog.Builder(this)
            .setTitle("订单详情")
            .setMessage(sb.toString())
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * Inner so that rows can call the activity's statusLabel and showDetail.
     */
    inner class OrdersAdapter : RecyclerView.Adapter<OrdersAdapter.VH>() {
        private val items = ArrayList<RechargeOrder>()

        fun submit(list: List<RechargeOrder>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        fun append(list: List<RechargeOrder>) {
            // The start index is taken before addAll, so the insert notice covers only the new
            // rows.
            val start = items.size; items.addAll(list); notifyItemRangeInserted(start, list.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_recharge_order, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val o = items[position]
            holder.tvOrderNo.text = "订单号：${o.orderNo ?: "--"}"
            holder.tvAmount.text = "金额：¥${String.format("%.2f", o.amount)}"
            holder.tvStatus.text = statusLabel(o.status)
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, statusColor(o.status)))
            holder.tvCreatedAt.text = "创建时间：${o.createdAt ?: "--"}"
            holder.tvPaidAt.text = "到账时间：${o.paidAt ?: "--"}"

            // Set again on every bind, so a recycled holder opens the order it now shows, not an
            // earlier one.
            holder.itemView.setOnClickListener { showDetail(o) }
        }

        override fun getItemCount(): Int = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvOrderNo: TextView = itemView.findViewById(R.id.tvOrderNo)
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            val tvCreatedAt: TextView = itemView.findViewById(R.id.tvCreatedAt)
            val tvPaidAt: TextView = itemView.findViewById(R.id.tvPaidAt)
        }
    }
}
