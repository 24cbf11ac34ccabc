/*
 * Shows the mall's product list with a horizontal banner strip and a row of category chips above
 * it. onCreateView binds the views and wires scrolling, pull-to-refresh, the sort button and the
 * search button, which change categoryId, keyword or sort and then call load. onResume fetches
 * banners, categories and the first page only while each is still missing. load runs one product
 * request at a time through loadJob: it replaces the list for page 1, appends for later pages, and
 * uses the server's total to set hasMore. The inner ProductAdapter holds the rows and binds each
 * one; tapping a row opens product details, and its button adds one unit to the cart.
 */
package com.syvonor.locksmith.ui.mall

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MallCategory
import com.syvonor.locksmith.model.MallProduct

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 商城商品列表：分类筛选 + 搜索（关键词/排序）+ 加入进货单 + 下拉刷新 + 上拉加载更多。 */
class MallProductsFragment : Fragment() {

    /**
     * The adapter belongs to the fragment, not the view, so loaded items survive view recreation;
     * onResume checks its itemCount to skip reloading page 1.
     */
    private val adapter = ProductAdapter()

    /**
     * The three query fields are passed to mallProducts on every load; categoryId and keyword are
     * null when no category or no search text is chosen.
     */
    private var categoryId: Long? = null
    private var keyword: String? = null
    private var sort: String? = null
    /**
     * Holds the page number the server last returned; the scroll listener asks for page + 1.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Set when a request starts and cleared when it returns, so the scroll listener does not fire
     * a second next-page request.
     */
    private var loading = false
    private var loadJob: Job? = null
    /**
     * Becomes false once the loaded count reaches the server's total, which stops further
     * scroll-triggered loads.
     */
    private var hasMore = true
    /**
     * Both flags are set only after a successful response, so a failed fetch is retried on the
     * next onResume.
     */
    private var bannersLoaded = false
    private var catsLoaded = false

    private lateinit var llCats: LinearLayout
    private lateinit var etKeyword: EditText
    private lateinit var btnSort: Button
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var tvCount: TextView
    private lateinit var hsBanners: HorizontalScrollView
    private lateinit var llBanners: LinearLayout

    // 排序：默认 → 价格↑ → 价格↓ → 销量 循环
    private val sortCycle = arrayOf<String?>(null, "price_asc", "price_desc", "sales")
    /**
     * sortLabels lines up index for index with sortCycle, and sortIdx selects from both; index 0
     * is the default, with sort null.
     */
    private val sortLabels = arrayOf("默认", "价格↑", "价格↓", "销量")
    private var sortIdx = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_mall_products, container, false)
        llCats = view.findViewById(R.id.llCats)
        etKeyword = view.findViewById(R.id.etKeyword)
        btnSort = view.findViewById(R.id.btnSort)
        recycler = view.findViewById(R.id.recycler)
        swipe = view.findViewById(R.id.swipe)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        progress = view.findViewById(R.id.progress)
        tvCount = view.findViewById(R.id.tvCount)
        hsBanners = view.findViewById(R.id.hsBanners)
        llBanners = view.findViewById(R.id.llBanners)

        val lm = LinearLayoutManager(requireContext())
        recycler.layoutManager = lm
        recycler.adapter = adapter
        // Asks for the next page once the last visible position is within three of the end: with
        // 20 items, position 17 triggers it. The itemCount > 0 check stops an empty list from
        // passing the test with 0 - 3.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val last = lm.findLastVisibleItemPosition()
                if (hasMore && !loading && adapter.itemCount > 0 && last >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })
        // page 1 reloads with the current filters; load stops the refresh spinner at once.
        swipe.setOnRefreshListener { load(1) }
        btnSort.setOnClickListener {
            // Wraps through the four entries: from index 3, (3 + 1) % 4 = 0 returns to default
            // order.
            sortIdx = (sortIdx + 1) % sortCycle.size
            sort = sortCycle[sortIdx]
            btnSort.text = sortLabels[sortIdx]
            load(1)
        }
        view.findViewById<Button>(R.id.btnSearch).setOnClickListener {
            // Blank or whitespace-only input becomes null, so searching with an empty box clears
            // the keyword filter.
            keyword = etKeyword.text.toString().trim().ifBlank { null }
            load(1)
        }
        tvEmpty.text = "暂无商品"
        return view
    }

    override fun onResume() {
        super.onResume()
        if (!bannersLoaded) loadBanners()
        if (!catsLoaded) loadCategories()
        if (adapter.itemCount == 0) load(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Running requests are cancelled with the view, and the next view's banner and category
        // rows start empty.
        loading = false; bannersLoaded = false; catsLoaded = false
    }

    /** Banner 横向列表：图片取 banner.cover()，点击按 link（填商品 ID）打开商品详情 */
    private fun loadBanners() {
        // Launched in the view's lifecycle scope, so it is cancelled when the view is destroyed;
        // isAdded is checked again after the request returns.
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiClient.safe {
                MallApi.service.banners()
            }
            if (!isAdded) return@launch
            // On failure the strip is left as it is and bannersLoaded stays false.
            if (res.ok) {
                bannersLoaded = true
                renderBanners(res.data?.list ?: emptyList())
            }
        }
    }

    private fun renderBanners(list: List<MallBanner>) {
        llBanners.removeAllViews()
        if (list.isEmpty()) {
            hsBanners.visibility = View.GONE
            return
        }
        hsBanners.visibility = View.VISIBLE
        val ctx = requireContext()
        // Converts dp to pixels: at density 3 a banner is 720 by 288 pixels. The 16 right margin
        // is in raw pixels.
        val w = (240 * ctx.resources.displayMetrics.density).toInt()
        val h = (96 * ctx.resources.displayMetrics.density).toInt()
        for (b in list) {
            val iv = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(w, h).apply { rightMargin = 16 }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            MallImage.load(iv, b.cover())
            iv.setOnClickListener {
                // Only a link that parses as a positive number opens details; any other link makes
                // the tap do nothing.
                val pid = b.link?.trim()?.toLongOrNull()
                if (pid != null && pid > 0) {
                    val i = Intent(requireContext(), MallProductActivity::class.java)
                    i.putExtra(MallProductActivity.EXTRA_ID, pid)
                    startActivity(i)
                }
            }
            llBanners.addView(iv)
        }
    }

    private fun loadCategories() {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiClient.safe {
                ApiClient.service.mallCategories()
            }
            if (!isAdded) return@launch
            if (res.ok) {
                catsLoaded = true
                renderCats(res.data?.list ?: emptyList())
            }
        }
    }

    private fun renderCats(list: List<MallCategory>) {
        // Rebuilds every chip, so after a selection the same list is redrawn with the new
        // highlight.
        llCats.removeAllViews()
        // The all-categories chip is highlighted when categoryId is null, and tapping it clears
        // the filter.
        llCats.addView(makeChip("全部", categoryId == null) {
            categoryId = null; renderCats(list); load(1)
        })
        for (c in list) {
            // A category without a name is shown as its id after the fixed prefix.
            llCats.addView(makeChip(c.name ?: "分类${c.id}", categoryId == c.id) {
                categoryId = c.id; renderCats(list); load(1)
            })
        }
    }

    /** 分类药丸按钮：选中主色底白字、未选背景色底正文色字 */
    private fun makeChip(text: String, selected: Boolean, onClick: () -> Unit): TextView {
        val ctx = requireContext()
        return TextView(ctx).apply {
            this.text = text
            textSize = 13f
            // Padding, corner radius and margin are raw pixels, not dp.
            setPadding(28, 14, 28, 14)
            val bg = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(if (selected) ContextCompat.getColor(ctx, R.color.primary)
                    else ContextCompat.getColor(ctx, R.color.bg))
            }
            background = bg
            setTextColor(if (selected) Color.WHITE
                else ContextCompat.getColor(ctx, R.color.text_primary))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { rightMargin = 16 }
            setOnClickListener { onClick() }
        }
    }

    private fun load(p: Int) {
        // Only one product request runs at a time. A next page asked for while one is in flight is
        // dropped, not queued; page 1, from refresh, a category, sort or search, cancels it and
        // starts over.
        if (loading && p > 1) return
        // For page 1 this cancels any request still in flight, so a stale response cannot
        // overwrite the new query's results.
        loadJob?.cancel()
        loading = true
        if (p == 1) {
            // A page-1 load shows the centre progress bar only when the list is empty; otherwise
            // the old rows stay visible until the reply arrives.
            swipe.isRefreshing = false
            if (adapter.itemCount == 0) progress.visibility = View.VISIBLE
        }
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiClient.safe {
                ApiClient.service.mallProducts(categoryId, keyword, sort, p, pageSize)
            }
            if (!isAdded) return@launch
            loading = false
            progress.visibility = View.GONE
            val data = res.data
            if (res.ok && data != null) {
                // Example: total 45 with 20 rows loaded; page 2 returns 20, and 40 < 45 keeps
                // hasMore true. Page 3 returns 5, and 45 < 45 sets it false.
                page = data.page
                // 第一页会替换现有列表，不计入已加载数量
                hasMore = (if (p == 1) 0 else adapter.itemCount) + data.list.size < data.total
                if (p == 1) adapter.submit(data.list) else adapter.append(data.list)
                tvCount.text = "共 ${data.total} 件商品"
                tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            } else {
                // On failure the list, page and hasMore stay unchanged, so the next scroll near
                // the end retries the same next page.
                tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                Toast.makeText(requireContext(), res.message ?: "加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun addCart(p: MallProduct) {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiClient.safe {
                // Always adds quantity 1; a Toast shows either the server's message or a fallback.
                ApiClient.service.mallAddCart(mapOf("product_id" to p.id, "quantity" to 1L))
            }
            if (!isAdded) return@launch
            Toast.makeText(requireContext(),
                if (res.ok) "已加入进货单" else res.message ?: "加入失败", Toast.LENGTH_SHORT).show()
        }
    }

    inner class ProductAdapter : RecyclerView.Adapter<ProductAdapter.VH>() {
        private val items = mutableListOf<MallProduct>()
        /**
         * submit replaces everything and redraws the whole list; append reports only the new
         * range, which starts at the old size.
         */
        fun submit(list: List<MallProduct>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        fun append(list: List<MallProduct>) {
            val start = items.size; items.addAll(list); notifyItemRangeInserted(start, list.size)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.ivCover)
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvMeta: TextView = v.findViewById(R.id.tvMeta)
            val tvPrice: TextView = v.findViewById(R.id.tvPrice)
            val btnAddCart: Button = v.findViewById(R.id.btnAddCart)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mall_product, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            MallImage.load(holder.ivCover, p.cover)
            holder.tvName.text = p.name ?: "--"
            // 分类 · 品牌 · 库存 · 已售
            val meta = buildString {
                // A blank category or brand is skipped together with its separator, for example
                // "库存 5 · 已售 12" when both are missing.
                if (!p.categoryName.isNullOrBlank()) append(p.categoryName).append(" · ")
                if (!p.brand.isNullOrBlank()) append(p.brand).append(" · ")
                append("库存 ").append(p.stock).append(" · 已售 ").append(p.sales)
            }
            holder.tvMeta.text = meta
            val unit = p.unit
            // The price is shown with two decimals, and the unit is added only when present: 12.5
            // with unit 个 gives ¥12.50/个.
            holder.tvPrice.text = "¥" + "%.2f".format(p.price) + (if (!unit.isNullOrBlank()) "/$unit" else "")

            // 点整项 → 传商品 ID 和名称打开商品详情页
            holder.itemView.setOnClickListener {
                // Passes both id and name to the detail screen, while banner taps pass only the
                // id.
                val i = Intent(requireContext(), MallProductActivity::class.java)
                i.putExtra(MallProductActivity.EXTRA_ID, p.id)
                i.putExtra(MallProductActivity.EXTRA_NAME, p.name)
                startActivity(i)
            }
            // Each bind sets a new listener that captures this row's product, so recycled views
            // act on the right item.
            holder.btnAddCart.setOnClickListener { addCart(p) }
        }

        override fun getItemCount() = items.size
    }
}
