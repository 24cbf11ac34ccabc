/*
 * Shows the shop's mall products in a paged, pull-to-refresh list and lets the user set or change
 * each product's price. load fetches a page through ApiClient: page 1 replaces the adapter's list,
 * and later pages are appended when scrolling nears the end. The fields page, hasMore and loading
 * carry paging state between calls, and loading lets only one request run at a time. A tap on a
 * row or its button opens showPriceDialog, whose save goes to savePrice, which posts the price and
 * reloads page 1 if the save succeeds.
 */
package com.syvonor.locksmith.ui.mall

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import com.syvonor.locksmith.model.MallShopProduct
import kotlinx.coroutines.launch

/**
 * 店铺商品：待定价商品展示「待定价」，点击即可定价并上架；
 * 已上架可改价，定价为空或 0 即下架（待定价）。
 */
class MallShopFragment : Fragment() {

    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar

    /**
     * Owned by the fragment rather than the view, so its items survive view recreation; with items
     * already present, a page-1 reload skips the progress bar.
     */
    private val adapter = ShopAdapter()
    /**
     * Holds the page number the server last returned, and the next scroll-triggered load asks for
     * page + 1.
     */
    private var page = 1
    private val pageSize = 20
    private var hasMore = true
    /**
     * Set by load before it launches a request and cleared when the response arrives or the view
     * is destroyed; while it is true, every load call returns at once, including swipe refresh and
     * onResume.
     */
    private var loading = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_mall_shop, container, false)
        recycler = v.findViewById(R.id.recycler)
        swipe = v.findViewById(R.id.swipe)
        tvEmpty = v.findViewById(R.id.tvEmpty)
        progress = v.findViewById(R.id.progress)

        val lm = LinearLayoutManager(requireContext())
        recycler.layoutManager = lm
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val last = lm.findLastVisibleItemPosition()
                // Prefetches when the last visible row is within three of the end, e.g. with 20
                // items, a last visible index of 17 or more requests the next page; itemCount > 0
                // keeps an empty list from paging before the first load.
                if (hasMore && !loading && adapter.itemCount > 0 && last >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })

        swipe.setOnRefreshListener { load(1) }
        return v
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads from page 1 and replaces the list, unless a load is still running.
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
        // The centre spinner appears only on a first-page load into an empty list; otherwise the
        // swipe indicator or nothing shows progress.
        if (p == 1 && adapter.itemCount == 0) progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.mallShopProducts(null, p, pageSize) }
            // Stops before touching views or requireContext once the fragment is detached.
            if (!isAdded) return@launch
            loading = false
            swipe.isRefreshing = false
            progress.visibility = View.GONE
            if (r.ok && r.data != null) {
                val d = r.data
                // The page number comes from the response, not from the requested p.
                page = d.page
                // 第一页会替换现有列表，已加载数量从 0 算起
                hasMore = (if (p == 1) 0 else adapter.itemCount) + d.list.size < d.total
                if (p == 1) adapter.submit(d.list) else adapter.append(d.list)
            } else {
                Toast.makeText(requireContext(), r.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
            // Also runs after a failed request, so an empty list still shows the empty label.
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /** 展示定价弹窗 */
    private fun showPriceDialog(p: MallShopProduct) {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "填 0 或留空 = 下架（待定价）"
            // Existing prices are prefilled with two decimals; a zero price leaves the field empty
            // so the hint shows.
            if (p.price > 0) setText(String.format("%.2f", p.price))
        }
        AlertDialog.Builder(requireContext())
            .setTitle("商品定价")
            .setMessage("商品：${p.name ?: "--"}\n建议按采购价加上您的服务利润定价。")
            .setView(input)
            .setPositiveButton("保存并上架") { _, _ ->
                savePrice(p, input.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun savePrice(p: MallShopProduct, raw: String) {
        // Blank input becomes 0.0, which takes the product off sale; text that is not a number
        // becomes null and is rejected, and so is a negative value.
        val price = if (raw.isBlank()) 0.0 else raw.toDoubleOrNull()
        if (price == null || price < 0) {
            Toast.makeText(requireContext(), "价格格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.safe {
                // Sends the price as a one-entry map under the key "price".
                ApiClient.service.mallSetShopPrice(p.id, mapOf("price" to price))
            }
            if (!isAdded) return@launch
            val msg = when {
                // A message from the server wins; without one, the local text depends on whether
                // the price was above zero.
                r.ok -> r.data?.message ?: if (price > 0) "已定价并上架" else "已下架（待定价）"
                else -> r.message ?: "保存失败"
            }
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            if (r.ok) load(1)
        }
    }

    inner class ShopAdapter : RecyclerView.Adapter<ShopAdapter.VH>() {
        private val items = mutableListOf<MallShopProduct>()
        fun submit(list: List<MallShopProduct>) {
            // Replaces the whole list and redraws every row.
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }
        fun append(list: List<MallShopProduct>) {
            // Notifies only the new range, e.g. 20 existing plus 20 new marks positions 20 to 39
            // as inserted.
            val s = items.size; items.addAll(list); notifyItemRangeInserted(s, list.size)
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val ivCover: ImageView = view.findViewById(R.id.ivCover)
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvMeta: TextView = view.findViewById(R.id.tvMeta)
            val tvPrice: TextView = view.findViewById(R.id.tvPrice)
            val btnPrice: Button = view.findViewById(R.id.btnPrice)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mall_shop_product, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            MallImage.load(holder.ivCover, p.cover)
            holder.tvName.text = p.name ?: "--"
            holder.tvMeta.text = buildString {
                append("库存 ").append(p.stock).append(" · 已售 ").append(p.sales).append(" · ")
                append(
                    when {
                        p.onSale -> "销售中"
                        p.pendingPriceFlag -> "待定价（未上架）"
                        else -> "已下架"
                    }
                )
                if (!p.brand.isNullOrBlank()) append(" · ").append(p.brand)
            }
            // A positive price shows two decimals plus "/unit" when a unit is set; zero or less
            // shows as unpriced.
            holder.tvPrice.text = if (p.price > 0) "售价 ¥" + String.format("%.2f", p.price) +
                    (if (!p.unit.isNullOrBlank()) "/" + p.unit else "")
            else "未定价"
            // 按钮文案：未定价 -> "定价"，已定价 -> "改价"
            holder.btnPrice.text = if (p.price > 0) "改价" else "定价"
            // The button and the whole row open the same dialog for this product.
            holder.btnPrice.setOnClickListener { showPriceDialog(p) }
            holder.itemView.setOnClickListener { showPriceDialog(p) }
        }

        override fun getItemCount() = items.size
    }
}
