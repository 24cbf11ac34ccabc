/*
 * Shows the locksmith's pending orders together with a to-do checklist, and keeps both current
 * while the screen is visible. onResume registers the order and district listeners and starts
 * loads for orders, cert status, avatar status, district and video config. It then arms a
 * 15-second polling loop on the main-thread handler, which onPause cancels along with any pending
 * retry and both listeners. Cert and avatar loads cache their results, and refreshTodo rebuilds
 * the checklist from those caches, the cached district and the current permission state. Each
 * successful order load also re-arms reminders for the listed orders and tells RingController
 * which order IDs are still pending.
 */
package com.syvonor.locksmith.ui.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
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
import com.syvonor.locksmith.core.AvatarStatusRepo
import com.syvonor.locksmith.core.CertStatusRepo
import com.syvonor.locksmith.core.DistrictRepo
import com.syvonor.locksmith.core.OrderEvents
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.core.SvConfig
import com.syvonor.locksmith.model.CertStatusData
import com.syvonor.locksmith.model.DistrictData
import com.syvonor.locksmith.model.PendingOrder
import com.syvonor.locksmith.push.PermissionRecovery
import com.syvonor.locksmith.push.PermissionStatus
import com.syvonor.locksmith.ui.AuditUploadActivity
import com.syvonor.locksmith.ui.KeepAliveGuideActivity
import com.syvonor.locksmith.ui.MainActivity
import com.syvonor.locksmith.ui.OrderDetailActivity
import com.syvonor.locksmith.ui.PermissionGuideActivity
import com.syvonor.locksmith.ui.profile.ProfileFragment
import com.syvonor.locksmith.ui.shortvideo.Sv3HomeActivity
import kotlinx.coroutines.launch

class PendingOrdersFragment : Fragment() {

    /**
     * Created with the fragment rather than the view; each onCreateView attaches it to the new
     * RecyclerView.
     */
    private val adapter = PendingAdapter()
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: View
    private lateinit var tvSuspend: TextView
    private lateinit var tvDistrict: TextView
    // 首页顶部提示区（高度受限，内部可滚动）
    private lateinit var topHintScroll: MaxHeightScrollView
    private lateinit var tvKeepAliveTip: TextView
    // 待办清单卡片
    private lateinit var todoCard: View
    private lateinit var todoList: LinearLayout
    // 今日视频入口：由 SvConfig 控制显隐；布局中可能不存在
    private var rowTodayVideo: View? = null
    // 抢单机制规则说明
    private lateinit var tvBindingBody: TextView

    // ---- 待办判定依据（缓存最近一次结果，供 refreshTodo 复用）----
    private var lastCertData: CertStatusData? = null
    /**
     * Both stay null until their first fetch completes; refreshTodo reads them as they are, so
     * early rebuilds see null.
     */
    private var lastAvatarState: AvatarStatusRepo.AvatarState? = null

    /**
     * Main-looper handler, so autoRefresh and retry run load() on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_pending_orders, container, false)
        // These lateinit views must be assigned before the setup calls below and before onResume,
        // which use them.
        recycler = v.findViewById(R.id.recycler)
        swipe = v.findViewById(R.id.swipe)
        tvEmpty = v.findViewById(R.id.tvEmpty)
        tvSuspend = v.findViewById(R.id.tvSuspendBanner)
        tvDistrict = v.findViewById(R.id.tvDistrict)
        topHintScroll = v.findViewById(R.id.topHintScroll)
        tvKeepAliveTip = v.findViewById(R.id.tvKeepAliveTip)
        todoCard = v.findViewById(R.id.todoCard)
        todoList = v.findViewById(R.id.todoList)
        tvBindingBody = v.findViewById(R.id.tvBindingBody)
        // 今日视频入口
        rowTodayVideo = v.findViewById(R.id.rowTodayVideo)
        // 点击入口直接进入短视频首页
        rowTodayVideo?.setOnClickListener {
            // A failure to open the video screen is ignored without any message.
            try {
                startActivity(
                    Intent(
                        requireContext(),
                        Sv3HomeActivity::class.java,
                    )
                )
            } catch (e: Throwable) {
            }
        }

        setupBindingRule()
        // 后台保活：一行可点小字，点击弹精简说明
        setupKeepAliveTip()
        // 顶部提示区高度上限为屏高的 34%，长文本在内部滚动
        capTopHintHeight()
        // Uses the cached SvConfig value for now; refreshVideoEntry in onResume fetches and
        // applies it again.
        applyVideoRowVisibility()

        tvSuspend.setOnClickListener {
            startActivity(Intent(requireContext(), AuditUploadActivity::class.java))
        }

        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        // Pull-to-refresh goes through load(), which clears the spinner whether the request
        // succeeds or fails.
        swipe.setOnRefreshListener { load() }
        return v
    }

    // 订单事件：仅在本 Fragment 可见时收到（onResume 注册 / onPause 注销）
    private val refreshListener: () -> Unit = { load() }

    // 片区变更监听：刷新片区抬头和待办
    private val districtListener: (DistrictData?) -> Unit = { d ->
        if (isAdded) { renderDistrict(d); refreshTodo() }
    }

    // 每 15 秒本页内自动刷新一次；离开页面时停止。
    private val autoRefresh = object : Runnable {
        // Re-posts itself after each run, forming a chain. For example, resuming at 0 s loads at 0
        // s from onResume, then at 15 s, 30 s, and so on.
        override fun run() { load(); handler.postDelayed(this, 15000) }
    }

    // 网络异常后的 3 秒重试
    private val retry = Runnable { if (isAdded) load() }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so order events trigger a load only between onResume and
        // onPause.
        OrderEvents.register(refreshListener)
        load()
        loadCertStatus()
        loadAvatarStatus()
        DistrictRepo.register(districtListener)
        // Renders the cached district at once; the district listener registered above re-renders
        // on later changes.
        renderDistrict(DistrictRepo.cached)
        refreshTodo()
        // 拉 SvConfig 决定今日视频入口是否显示
        refreshVideoEntry()
        PermissionRecovery.checkAndPrompt(activity)
        // 回前台异步刷新我的片区
        viewLifecycleOwner.lifecycleScope.launch {
            DistrictRepo.fetchMyDistrict()
        }
        // Removing first keeps repeated resumes from stacking two polling chains.
        handler.removeCallbacks(autoRefresh)
        handler.postDelayed(autoRefresh, 15000)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(autoRefresh)
        // Drops a pending 3-second retry so no load fires while paused.
        handler.removeCallbacks(retry)
        OrderEvents.unregister(refreshListener)
        DistrictRepo.unregister(districtListener)
    }

    /** 把当前可用的片区渲染到抬头（无片区时显示"未定位"） */
    private fun renderDistrict(d: DistrictData?) {
        // Uses hasDistrict, whereas refreshTodo checks isFullDistrict, so the header can show a
        // name while the checklist still asks for a district.
        tvDistrict.text =
            if (d != null && d.hasDistrict) "服务片区：${d.displayName()}" else "服务片区：未定位"
    }

    // ---- 今日视频入口显隐 ----
    private fun applyVideoRowVisibility() {
        try {
            rowTodayVideo?.visibility = if (SvConfig.rowVisible()) View.VISIBLE else View.GONE
        } catch (t: Throwable) { }
    }
    private fun refreshVideoEntry() {
        applyVideoRowVisibility()   // 先用缓存，避免闪烁
        viewLifecycleOwner.lifecycleScope.launch {
            SvConfig.fetch()
            // After the suspending fetch the fragment may be detached, so the view is not touched
            // then.
            if (!isAdded) return@launch
            applyVideoRowVisibility()
        }
    }

    private fun load() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view lifecycle scope, so the request is cancelled when the view is
            // destroyed.
            val resp = ApiClient.safe { ApiClient.service.pendingOrders() }
            swipe.isRefreshing = false
            if (resp.ok && resp.data != null) {
                val list = resp.data.list
                adapter.submit(list)
                // 漏单保险：把当前全部待接单以轮询提醒重挂一遍
                runCatching { remindMissedOrders(list) }
                // 用本轮待接单 ID 集合对账，不在列表里的订单停止提醒
                runCatching { RingController.reconcilePoll(list.map { it.id }.toSet()) }
                // An empty list shows the empty view and hides the recycler; a non-empty list does
                // the reverse.
                tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                recycler.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            } else {
                // Falls back to a generic failure text when the server gives no message.
                Toast.makeText(requireContext(), resp.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                // A 403 shows the suspend banner from the server message. For a network error
                // (code -1), one 3-second retry is kept pending; onPause removes it and onResume's
                // load arms it again.
                if (resp.code == 403) showSuspendBanner(resp.message)
                // 网络异常(code==-1) → 3 秒后自动再拉一次
                if (resp.code == -1) { handler.removeCallbacks(retry); handler.postDelayed(retry, 3000L) }
            }
        }
    }

    /** 拉单后批量挂提醒：每个待接订单走 RingController.remindPoll。 */
    private fun remindMissedOrders(list: List<PendingOrder>) {
        // Returns without reminding when the fragment has no context; otherwise passes the
        // application context.
        val ctx = context?.applicationContext ?: return
        for (o in list) {
            // An ID of 0 is skipped.
            if (o.id == 0L) continue
            val serviceName = o.serviceName ?: o.serviceType ?: "新订单"
            // City "A", district null and address "B" give "A B". With all three null the result
            // is " ", which trims to "", so the default text is passed instead.
            val address = "${o.addressCity ?: ""}${o.addressDistrict ?: ""} ${o.address ?: ""}".trim()
            RingController.remindPoll(ctx, o.id, serviceName, address.ifEmpty { "有新的开锁订单" })
        }
    }

    private fun loadCertStatus() {
        viewLifecycleOwner.lifecycleScope.launch {
            val d = CertStatusRepo.fetch()
            if (!isAdded) return@launch
            // Cached before refreshTodo so the checklist sees this result.
            lastCertData = d
            val text = CertStatusRepo.suspendText(d)
            // This banner and the 403 banner from load() write the same view, so whichever
            // finishes last decides its text and visibility.
            if (text != null) {
                tvSuspend.text = text
                tvSuspend.visibility = View.VISIBLE
            } else {
                tvSuspend.visibility = View.GONE
            }
            // 证件状态 → 待办清单
            refreshTodo()
            CertStatusRepo.maybeShowPopup(activity, d)
        }
    }

    /** 拉头像审核状态（用于待办头像项）并刷新清单 */
    private fun loadAvatarStatus() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A failed fetch is swallowed and leaves the previous avatar state in place.
                val s = AvatarStatusRepo.fetch()
                if (!isAdded) return@launch
                lastAvatarState = s
                refreshTodo()
            } catch (t: Throwable) { }
        }
    }

    private fun showSuspendBanner(msg: String?) {
        // 403：接单权限被暂停，按服务端消息生成提示文案
        tvSuspend.text = CertStatusRepo.suspendTextFromMessage(msg)
        tvSuspend.visibility = View.VISIBLE
    }

    // ---- 待办清单 ----
    // 片区、权限、证件、头像四类；清单为空时隐藏整张卡片。
    private fun refreshTodo() {
        // The whole rebuild is wrapped, so an exception partway through leaves the card as it was
        // last rendered.
        runCatching {
        val rows = mutableListOf<TodoItem>()
        // 片区未选或不完整 → 首行待办，点击跳「我的」选片区
        val dd = DistrictRepo.cached
        // A missing district and an incomplete one produce the same first row.
        if (dd == null || !dd.isFullDistrict()) {
            rows += TodoItem("🔴 尚未选择服务片区（入驻必备，点击去设置 ›）") { gotoProfileDistrict() }
        }
        // 权限：全部就绪显示绿色项，否则列出前 3 项缺失权限
        val missingReqs = PermissionStatus.missingKeys(requireContext())
        if (missingReqs.isEmpty()) {
            rows += TodoItem("✅ 全部权限已就绪（点击查看 ›）", "#2E7D32") { gotoPermissionGuide() }
        } else {
            // With 5 missing keys, this shows the first 3 display names joined by "、" and adds " 等
            // 5 项".
            val names = missingReqs.take(3).joinToString("、") { PermissionStatus.displayName(it) }
            val more = if (missingReqs.size > 3) " 等 ${missingReqs.size} 项" else ""
            rows += TodoItem("🔴 接单权限未就绪：$names$more 未开启（点击去检查 ›）", "#D32F2F") { gotoPermissionGuide() }
        }
        val certOk = CertStatusRepo.isComplete(lastCertData)
        // When lastCertData is null, the softer "please confirm" wording is used instead of the
        // "not uploaded" one.
        if (!certOk) {
            val txt = if (lastCertData != null) "🟡 尚未上传资质证件照片（5~7 天适应缓冲期，点击去上传 ›）"
                      else "🟡 请确认资质证件照片已上传完整（点击去上传 ›）"
            rows += TodoItem(txt) { gotoAudit() }
        }
        AvatarStatusRepo.todoText(lastAvatarState)?.let { t ->
            rows += TodoItem(t) { gotoAudit() }
        }
        // Returns before clearing, so old rows remain inside the hidden card.
        if (rows.isEmpty()) { todoCard.visibility = View.GONE; return }
        todoCard.visibility = View.VISIBLE
        // Clearing first keeps repeated refreshes from duplicating rows.
        todoList.removeAllViews()
        for (r in rows) todoList.addView(buildTodoRow(r))
        }
    }

    /**
     * Rows without a colour use the amber default; only the permission rows pass their own.
     */
    private data class TodoItem(val text: String, val colorHex: String = "#8A5A00", val onClick: () -> Unit)

    private fun buildTodoRow(item: TodoItem): View {
        val tv = TextView(requireContext())
        tv.text = item.text
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 13f)
        /**
         * parseColor throws on a malformed hex string; every caller passes a fixed literal.
         */
        tv.setTextColor(Color.parseColor(item.colorHex))
        tv.maxLines = 2
        tv.ellipsize = TextUtils.TruncateAt.END
        tv.setPadding(0, dp(3), 0, dp(3))
        tv.isClickable = true
        tv.isFocusable = true
        /**
         * Errors from the row's action are swallowed, so a failed navigation does nothing.
         */
        tv.setOnClickListener { runCatching { item.onClick() } }
        return tv
    }

    /**
     * Truncates toward zero. At density 2.75, 3 dp gives 8.25, which becomes 8 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** 顶部提示区高度上限设为屏高的 34%，超出部分在内部滚动。 */
    private fun capTopHintHeight() {
        runCatching {
            // On a 2400-pixel-high screen the cap is 816 px.
            val maxPx = (resources.displayMetrics.heightPixels * 0.34f).toInt()
            topHintScroll.maxHeightPx = maxPx
        }
    }

    /** 后台保活小字可点：点击弹出简短提醒（及详细指引入口）。 */
    private fun setupKeepAliveTip() {
        runCatching { tvKeepAliveTip.setOnClickListener { runCatching { showKeepAliveDialog() } } }
    }

    private fun showKeepAliveDialog() {
        runCatching {
            // The dialog repeats the tip's own text, and the built-in wording is used only if that
            // text is null.
            val simple = tvKeepAliveTip.text?.toString()
                ?: "为了不漏单，请勿在最近任务里上滑划掉 APP，并在最近任务中加锁常驻后台。"
            AlertDialog.Builder(requireContext())
                .setTitle("后台保活提醒")
                .setMessage(simple)
                .setPositiveButton("查看详细指引") { _, _ ->
                    runCatching {
                        startActivity(Intent(requireContext(), KeepAliveGuideActivity::class.java))
                    }
                }
                .setNegativeButton("知道了", null)
                .show()
        }
    }

    /** 引导去「我的」选片区：设置打开片区选择的标记，再切到 Profile 页。 */
    private fun gotoProfileDistrict() {
        runCatching {
            // The flag is set before the tab switch. If the host is not a MainActivity, the flag
            // stays set and no tab changes.
            ProfileFragment.requestOpenDistrictPicker = true
            (activity as? MainActivity)?.selectTab(R.id.nav_profile)
        }
    }

    /** 去资质审核上传页。 */
    private fun gotoAudit() {
        runCatching {
            startActivity(Intent(requireContext(), AuditUploadActivity::class.java))
        }
    }

    /** 去「接单权限」引导页。 */
    private fun gotoPermissionGuide() {
        runCatching { startActivity(Intent(requireContext(), PermissionGuideActivity::class.java)) }
    }

    /** 新单抢单机制说明文案。 */
    private fun setupBindingRule() {
        runCatching {
            tvBindingBody.text =
                "✅🔥 新客户派单抢单机制：有新客户下单，本城市全部在线锁匠手机铃声同步响起；锁匠需要接听回拨联系客户，谁手快抢先接住订单，其余所有人铃声立刻停止！"
        }
    }

    /**
     * 待接单列表：服务名、地址、时间和渠道标签。
     */
    private inner class PendingAdapter : RecyclerView.Adapter<PendingAdapter.VH>() {
        private var items: List<PendingOrder> = emptyList()

        /**
         * Replaces the whole list and rebinds every row; there is no diffing.
         */
        fun submit(l: List<PendingOrder>) { items = l; notifyDataSetChanged() }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvService: TextView = v.findViewById(R.id.tvService)
            val tvAddress: TextView = v.findViewById(R.id.tvAddress)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvTag: TextView = v.findViewById(R.id.tvTag)
        }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_pending_order, parent, false))

        override fun onBindViewHolder(holder: VH, pos: Int) {
            val o = items[pos]
            holder.tvService.text = o.serviceName ?: o.serviceType ?: "开锁服务"
            // Unlike remindMissedOrders, this is not trimmed, so missing parts leave stray spaces.
            holder.tvAddress.text = "${o.addressCity ?: ""}${o.addressDistrict ?: ""} ${o.address ?: ""}"
            holder.tvTime.text = o.createdAt ?: ""
            // 渠道标签：已知渠道给中文，其余（含空）显示 "APP"
            holder.tvTag.text = when (o.channel) {
                "douyin" -> "抖音"
                "kuaishou" -> "快手"
                "wechat" -> "微信"
                "baidu" -> "百度"
                else -> "APP"
            }
            // The listener captures the order bound at this position and passes its ID as the
            // "order_id" extra.
            holder.itemView.setOnClickListener {
                startActivity(
                    Intent(requireContext(), OrderDetailActivity::class.java)
                        .putExtra("order_id", o.id)
                )
            }
        }

        override fun getItemCount() = items.size
    }
}
