/*
 * Shows the server-side purchase cart as a list, lets the user change quantities or remove items,
 * and passes the item ids on to checkout. Each change goes through ApiClient.safe and, on success,
 * calls load again, so the list and total come from a fresh server reply rather than local edits.
 * load is guarded by the loading flag and runs on the view lifecycle scope. After each reply it
 * updates the spinner, the empty text, the total and the checkout button. The inner adapter holds
 * the items and routes row button clicks back to changeQty and remove.
 */
package com.syvonor.locksmith.ui.mall

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MallCartItem
import kotlinx.coroutines.launch

/**
 * 我的进货单。
 */
class MallCartFragment : Fragment() {

    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var tvTotal: TextView
    private lateinit var btnCheckout: Button

    /**
     * The adapter is a fragment field, so it outlives the view: its items remain when the view is
     * recreated and are bound again to the new RecyclerView.
     */
    private val adapter = CartAdapter()
    /**
     * Set while a cart request is in flight, so onResume and pull-to-refresh cannot start a second
     * overlapping load.
     */
    private var loading = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_mall_cart, container, false)
        recycler = v.findViewById(R.id.recycler)
        swipe = v.findViewById(R.id.swipe)
        tvEmpty = v.findViewById(R.id.tvEmpty)
        progress = v.findViewById(R.id.progress)
        tvTotal = v.findViewById(R.id.tvTotal)
        btnCheckout = v.findViewById(R.id.btnCheckout)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        swipe.setOnRefreshListener { load() }
        btnCheckout.setOnClickListener { goCheckout() }
        return v
    }

    /**
     * Reloading on every resume keeps the list in step with the server whenever the fragment comes
     * back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The running request is cancelled with the view and can no longer clear the flag.
        loading = false
    }

    fun load() {
        // A call made while a request runs is dropped. The running request still clears the
        // refresh indicator when it finishes.
        if (loading) return
        loading = true
        // The full-screen spinner shows only when nothing is on screen yet; otherwise the old rows
        // stay visible during a refresh.
        if (adapter.itemCount == 0) progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val resp = ApiClient.safe { ApiClient.service.mallCart() }
            // Once the fragment is detached, requireContext and the views must not be used, so the
            // reply is ignored.
            if (!isAdded) return@launch
            loading = false
            swipe.isRefreshing = false
            progress.visibility = View.GONE
            if (resp.ok) {
                // A successful reply without data empties the list. On failure the old list and
                // total stay as they were.
                adapter.submit(resp.data?.list ?: emptyList())
                renderTotal()
            } else Toast.makeText(requireContext(), resp.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            // Runs after both outcomes, so a failed first load shows the empty text and leaves
            // checkout disabled.
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            btnCheckout.isEnabled = adapter.itemCount > 0
        }
    }

    private fun renderTotal() {
        val total = adapter.totalAmount()
        // Always two decimals: amounts 12.5 and 3 give "合计：¥15.50".
        tvTotal.text = "合计：¥${"%.2f".format(total)}"
        btnCheckout.isEnabled = adapter.itemCount > 0
    }

    private fun changeQty(item: MallCartItem, delta: Int) {
        // The quantity never drops below 1. At quantity 1, minus gives 0, which becomes 1, and the
        // request is still sent with 1. The upper limit is checked only by the plus button.
        val newQty = (item.quantity + delta).coerceAtLeast(1)
        viewLifecycleOwner.lifecycleScope.launch {
            val resp = ApiClient.safe {
                ApiClient.service.mallUpdateCart(item.id, mapOf("quantity" to newQty))
            }
            if (!isAdded) return@launch
            // The list is reloaded rather than edited in place, so the quantity and subtotal shown
            // are the server's values.
            if (resp.ok) load()
            else Toast.makeText(requireContext(), resp.message ?: "更新失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun remove(item: MallCartItem) {
        // Only the positive button sends the removal request and reloads; cancel does nothing.
        AlertDialog.Builder(requireContext())
            .setTitle("移出进货单")
            .setMessage("确认把「${item.name ?: "该商品"}」移出进货单吗？")
            .setPositiveButton("移出") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    val resp = ApiClient.safe { ApiClient.service.mallRemoveCart(item.id) }
                    if (!isAdded) return@launch
                    if (resp.ok) load()
                    else Toast.makeText(requireContext(), resp.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun goCheckout() {
        // Checked again here because the button's enabled state is updated only after a reply
        // arrives.
        if (adapter.itemCount == 0) {
            Toast.makeText(requireContext(), "进货单是空的", Toast.LENGTH_SHORT).show(); return
        }
        val intent = Intent(requireContext(), MallCheckoutActivity::class.java)
        // Passes the ids of every item currently in the list, in list order.
        intent.putExtra(MallCheckoutActivity.EXTRA_CART_IDS, adapter.ids())
        startActivity(intent)
    }

    /** 购物车列表适配器。 */
    private inner class CartAdapter : RecyclerView.Adapter<CartAdapter.VH>() {
        private val items = ArrayList<MallCartItem>()

        fun submit(list: List<MallCartItem>) {
            // Replaces the whole list and redraws all rows, so positions always match the latest
            // reply.
            items.clear(); items.addAll(list)
            @Suppress("NotifyDataSetChanged") notifyDataSetChanged()
        }
        /**
         * Adds up each item's amount as the server sent it. Price times quantity is not recomputed
         * here.
         */
        fun totalAmount(): Double = items.sumOf { it.amount }
        fun ids(): LongArray = items.map { it.id }.toLongArray()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.ivCover)
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvPrice: TextView = v.findViewById(R.id.tvPrice)
            val tvQty: TextView = v.findViewById(R.id.tvQty)
            val tvSubtotal: TextView = v.findViewById(R.id.tvSubtotal)
            val btnMinus: Button = v.findViewById(R.id.btnMinus)
            val btnPlus: Button = v.findViewById(R.id.btnPlus)
            val btnDelete: TextView = v.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mall_cart, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            MallImage.load(holder.ivCover, item.cover)
            holder.tvName.text = item.name ?: "--"
            holder.tvPrice.text = "单价 ¥" + "%.2f".format(item.price) + "　库存 ${item.stock}"
            holder.tvQty.text = item.quantity.toString()
            holder.tvSubtotal.text = "¥" + "%.2f".format(item.amount)

            // Each bind sets new listeners that capture this row's item, so a recycled view acts
            // on the item it was bound to last.
            holder.btnMinus.setOnClickListener { changeQty(item, -1) }
            holder.btnPlus.setOnClickListener {
                // Blocks only when stock is positive and would be exceeded. With stock 5 and
                // quantity 5, 6 > 5 shows the toast. A stock of 0 or below skips the check.
                if (item.quantity + 1 > item.stock && item.stock > 0) {
                    Toast.makeText(requireContext(), "已超过库存", Toast.LENGTH_SHORT).show(); return@setOnClickListener
                }
                changeQty(item, 1)
            }
            holder.btnDelete.setOnClickListener { remove(item) }
        }
        override fun getItemCount(): Int = items.size
    }
}
