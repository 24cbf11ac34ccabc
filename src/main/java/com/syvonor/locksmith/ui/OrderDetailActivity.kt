/*
 * Shows one service order to the locksmith, loads it from the server by the id passed in the
 * launching intent, and drives its status changes. Each load() fetch goes through render(), which
 * fills the text views and shows only the action buttons that fit the current status. The accept,
 * reject, arrive, dial, complete and cancel handlers each send one request. Most of them call
 * load() again on success, so the screen redraws from the server's new status. Accepting also
 * stops the ringing through RingController and, after a timeout or failure, asks the server for
 * the order state through syncOrderState().
 */
package com.syvonor.locksmith.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.NavLauncher
import com.syvonor.locksmith.core.OrderEvents
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.model.OrderDetail
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class OrderDetailActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no "order_id" extra. Both load() and onResume() treat 0 as
     * "nothing to load", so the screen then stays empty.
     */
    private var orderId = 0L
    /**
     * Last detail that loaded successfully. The navigate button reads it, so tapping that button
     * before the first load succeeds does nothing.
     */
    private var order: OrderDetail? = null
    private var resumedBefore = false
    /**
     * Blocks a second accept request while one is in flight. It is cleared once the request
     * returns or times out, whatever the result.
     */
    private var accepting = false

    private lateinit var tvService: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvChannel: TextView
    private lateinit var tvCustomerPhone: TextView
    private lateinit var tvCreatedAt: TextView
    private lateinit var tvRemark: TextView
    private lateinit var btnAccept: Button
    private lateinit var btnReject: Button
    private lateinit var btnArrive: Button
    private lateinit var btnDial: Button
    private lateinit var btnNavigate: Button
    private lateinit var btnComplete: Button
    private lateinit var btnCancel: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)

        orderId = intent.getLongExtra("order_id", 0)

        tvService = findViewById(R.id.tvService)
        tvAddress = findViewById(R.id.tvAddress)
        tvStatus = findViewById(R.id.tvStatus)
        tvChannel = findViewById(R.id.tvChannel)
        tvCustomerPhone = findViewById(R.id.tvCustomerPhone)
        tvCreatedAt = findViewById(R.id.tvCreatedAt)
        tvRemark = findViewById(R.id.tvRemark)
        btnAccept = findViewById(R.id.btnAccept)
        btnReject = findViewById(R.id.btnReject)
        btnArrive = findViewById(R.id.btnArrive)
        btnDial = findViewById(R.id.btnDial)
        btnNavigate = findViewById(R.id.btnNavigate)
        btnComplete = findViewById(R.id.btnComplete)
        btnCancel = findViewById(R.id.btnCancel)

        btnAccept.setOnClickListener { accept() }
        btnReject.setOnClickListener { reject() }
        btnArrive.setOnClickListener { arrive() }
        btnDial.setOnClickListener { dial() }
        // Uses the same customer-coordinate-then-order-coordinate fallback as render(). render()
        // hides this button whenever either coordinate is null.
        btnNavigate.setOnClickListener { order?.let { NavLauncher.navigate(this, it.customerLat ?: it.lat ?: 0.0, it.customerLng ?: it.lng ?: 0.0, null, it.address) } }
        btnComplete.setOnClickListener { complete() }
        btnCancel.setOnClickListener { cancel() }

        load()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, which has loaded already. Later returns reload,
        // also after a first load that failed.
        if (orderId != 0L && resumedBefore) {
            load()
        }
        resumedBefore = true
    }

    /**
     * An id of 0 returns early, so no request goes out for a missing extra.
     */
    private fun load() {
        if (orderId == 0L) return
        lifecycleScope.launch {
            // runCatching turns network and parsing exceptions into onFailure. A reply the server
            // marks as not ok arrives through onSuccess instead.
            val r = runCatching { ApiClient.service.orderDetail(orderId) }
            r.onSuccess { resp ->
                val detail = resp.data
                // A reply that is not ok or has no data closes the screen. A thrown exception only
                // shows a toast and leaves the previous content on screen.
                if (resp.ok && detail != null) {
                    order = detail
                    render(detail)
                } else {
                    Toast.makeText(this@OrderDetailActivity, resp.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }.onFailure {
                Toast.makeText(this@OrderDetailActivity, "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun render(detail: OrderDetail) {
        tvService.text = detail.serviceName ?: detail.serviceType ?: "开锁服务"
        // Missing parts become empty strings. With only an address present, the first line is
        // empty and the address follows the line break.
        tvAddress.text = "${detail.addressCity ?: ""}${detail.addressDistrict ?: ""}\n${detail.address ?: ""}"
        tvStatus.text = statusText(detail.status)
        tvChannel.text = "渠道: ${channelText(detail.channel)}"
        tvCreatedAt.text = "下单时间: ${detail.createdAt ?: ""}"
        tvRemark.text = detail.remark ?: ""
        val s = detail.status
        val customerPhone = detail.customerPhone
        // The number is shown only after the order has been accepted, and only if the server marks
        // it visible and sends a non-empty value. A pending order, or an accepted one with
        // visibility off, gets the placeholder text instead.
        if ((s == "accepted" || s == "arrived" || s == "in_progress" || s == "completed") && detail.customerPhoneVisible && !customerPhone.isNullOrEmpty()) {
            tvCustomerPhone.text = "客户电话: ${detail.customerPhone}"
            tvCustomerPhone.setTextColor(ContextCompat.getColor(this, R.color.primary))
            tvCustomerPhone.visibility = View.VISIBLE
        } else {
            tvCustomerPhone.text = "客户电话: 接单后可查看"
            tvCustomerPhone.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            tvCustomerPhone.visibility = View.VISIBLE
        }
        // Button table by status. "pending" shows Accept and Reject. "accepted" shows Arrive, Dial
        // and Cancel. "arrived" shows Dial, Complete and Cancel. "in_progress" shows Complete and
        // Cancel. Any other status, including "completed" or an unknown value, hides every action
        // button.
        btnAccept.visibility = if (s == "pending") View.VISIBLE else View.GONE
        btnReject.visibility = if (s == "pending") View.VISIBLE else View.GONE
        btnArrive.visibility = if (s == "accepted") View.VISIBLE else View.GONE
        btnDial.visibility = if (s == "accepted" || s == "arrived") View.VISIBLE else View.GONE
        btnComplete.visibility = if (s == "arrived" || s == "in_progress") View.VISIBLE else View.GONE
        btnCancel.visibility = if (s == "accepted" || s == "in_progress" || s == "arrived") View.VISIBLE else View.GONE

        // 坐标缺失则隐藏"导航"按钮
        val cLat = detail.customerLat ?: detail.lat
        val cLng = detail.customerLng ?: detail.lng
        btnNavigate.visibility = if (cLat == null || cLng == null) View.GONE else View.VISIBLE
    }

    /**
     * 一键导航到客户位置。
     *
     * 依次尝试：
     *     - 高德 androidamap:// scheme
     *     - 百度 baidumap:// scheme
     *     - 系统 geo: scheme
     *     - 高德网页导航
     *   全部失败时提示未找到可用的导航应用。
     */
    private fun navigate(detail: OrderDetail) {
        val lat = detail.customerLat ?: detail.lat ?: return
        val lng = detail.customerLng ?: detail.lng ?: return
        // 1) 高德
        val amap = "androidamap://navi?sourceApplication=${Uri.encode("示例应用")}&lat=$lat&lon=$lng&dev=0&style=2"
        if (tryStart(Intent(Intent.ACTION_VIEW, Uri.parse(amap)))) return
        // 2) 百度
        val baidu = "baidumap://map/direction?destination=$lat,$lng&coord_type=gcj02&mode=driving"
        if (tryStart(Intent(Intent.ACTION_VIEW, Uri.parse(baidu)))) return
        // 3) 系统 geo
        val geo = "geo:$lat,$lng"
        if (tryStart(Intent(Intent.ACTION_VIEW, Uri.parse(geo)))) return
        // 4) 走网页高德
        val web = "https://uri.amap.com/navigation?to=$lng,$lat&mode=car&coordinate=gaode"
        if (tryStart(Intent(Intent.ACTION_VIEW, Uri.parse(web)))) return
        Toast.makeText(this, "未找到可用的导航应用", Toast.LENGTH_SHORT).show()
    }

    private fun tryStart(intent: Intent): Boolean = runCatching {
        startActivity(intent)
        true
    }.getOrDefault(false)

    /**
     * The accepting flag and the disabled button together stop repeated taps from sending
     * duplicate accept requests.
     */
    private fun accept() {
        if (accepting) return
        accepting = true
        btnAccept.isEnabled = false
        // Ringing stops as soon as the button is tapped, before the server answers. The stops in
        // each outcome below also pass the order id.
        RingController.stopAll(this, "accept_click")
        lifecycleScope.launch {
            // 接单请求最多等待 8 秒，超时结果为 null
            val r = withTimeoutOrNull(8000) {
                ApiClient.safe { ApiClient.service.acceptOrder(orderId) }
            }
            // Reset before branching, so the user can retry after a success, a timeout, a 403 or
            // any other failure.
            accepting = false
            btnAccept.isEnabled = true
            if (r == null) {
                // 超时：查询订单状态以确认结果
                RingController.stopAll(this@OrderDetailActivity, "timeout", orderId)
                Toast.makeText(this@OrderDetailActivity, "网络超时，正在同步订单状态…", Toast.LENGTH_SHORT).show()
                syncOrderState()
                return@launch
            }
            // markHandled runs before stopAll. OrderEvents.notifyChanged() tells other listeners
            // the order changed, and load() then redraws this screen with the accepted status.
            if (r.ok) {
                // A missing fee shows as 0.0 in the toast.
                val fee = r.data?.feeAmount ?: 0.00
                Toast.makeText(this@OrderDetailActivity, "接单成功，线索费 ¥$fee", Toast.LENGTH_LONG).show()
                RingController.markHandled(orderId, "accept_ok")
                RingController.stopAll(this@OrderDetailActivity, "accept_ok", orderId)
                OrderEvents.notifyChanged()
                load()
            } else if (r.code == 403) {
                RingController.stopAll(this@OrderDetailActivity, "403", orderId)
                Toast.makeText(this@OrderDetailActivity, r.message ?: "接单已暂停：证件资料超期未补齐，请上传完整证件并等待审核通过后恢复", Toast.LENGTH_LONG).show()
            } else {
                RingController.stopAll(this@OrderDetailActivity, "accept_fail", orderId)
                Toast.makeText(this@OrderDetailActivity, r.message ?: "接单失败", Toast.LENGTH_SHORT).show()
                // Any other failure may mean the order was taken by someone else, so the state is
                // queried instead of guessed.
                syncOrderState()
            }
        }
    }

    /**
     * Checks the outcomes in order: missing data, then this locksmith won, then any non-null
     * status other than "pending". For example, a status of "accepted" with isWinner false reports
     * the order as taken by others and reloads. A null or "pending" status only suggests a retry,
     * without reloading.
     */
    private fun syncOrderState() {
        lifecycleScope.launch {
            runCatching { ApiClient.service.orderState(orderId) }.onSuccess { resp ->
                // 请求成功：通知订单变化，再按状态提示
                OrderEvents.notifyChanged()
                val st = resp.data
                if (st == null) Toast.makeText(this@OrderDetailActivity, "状态同步失败，请刷新", Toast.LENGTH_SHORT).show()
                else if (st.isWinner) {
                    Toast.makeText(this@OrderDetailActivity, "已成功接单", Toast.LENGTH_SHORT).show()
                    load() // 刷新本页，看到接单后的状态
                } else if (st.status != null && st.status != "pending") {
                    Toast.makeText(this@OrderDetailActivity, "订单已被他人接走", Toast.LENGTH_SHORT).show()
                    load() // 刷新本页，看到被别人接走的状态
                } else Toast.makeText(this@OrderDetailActivity, "订单仍待接单，可重试", Toast.LENGTH_SHORT).show()
            }.onFailure {
                // 失败时同样通知订单变化
                OrderEvents.notifyChanged()
                Toast.makeText(this@OrderDetailActivity, "状态同步失败，请下拉刷新", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun reject() {
        lifecycleScope.launch {
            // The server's message, or "已拒单", is shown whether or not the reject succeeded. Only
            // an ok reply marks the order handled, stops the ringing and closes the screen.
            runCatching { ApiClient.service.rejectOrder(orderId) }.onSuccess {
                Toast.makeText(this@OrderDetailActivity, it.message ?: "已拒单", Toast.LENGTH_SHORT).show()
                if (it.ok) {
                    RingController.markHandled(orderId, "reject")
                    RingController.stopAll(this@OrderDetailActivity, "reject", orderId)
                    finish()
                }
            }.onFailure {
                Toast.makeText(this@OrderDetailActivity, "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun arrive() {
        lifecycleScope.launch {
            // Reloads only on an ok reply. After that, the "arrived" status swaps Arrive for
            // Complete.
            runCatching { ApiClient.service.arriveOrder(orderId) }.onSuccess {
                Toast.makeText(this@OrderDetailActivity, it.message ?: "已抵达", Toast.LENGTH_SHORT).show()
                if (it.ok) load()
            }.onFailure {
                Toast.makeText(this@OrderDetailActivity, "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun dial() {
        lifecycleScope.launch {
            runCatching { ApiClient.service.dialCustomer(orderId) }.onSuccess { res ->
                if (res.ok) {
                    val customerPhone = res.data?.customerPhone
                    if (!customerPhone.isNullOrEmpty()) {
                        try {
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$customerPhone")))
                        } catch (_: Exception) {
                            Toast.makeText(this@OrderDetailActivity, "无法打开拨号盘", Toast.LENGTH_SHORT).show()
                        }
                    }
                    Toast.makeText(this@OrderDetailActivity, "已拨号", Toast.LENGTH_SHORT).show()
                    load()
                } else {
                    Toast.makeText(this@OrderDetailActivity, res.message ?: "拨号失败", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                Toast.makeText(this@OrderDetailActivity, "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun complete() {
        lifecycleScope.launch {
            // Always sends a price of 0, whatever the order holds.
            runCatching { ApiClient.service.completeOrder(orderId, mapOf("price" to 0)) }.onSuccess {
                Toast.makeText(this@OrderDetailActivity, it.message ?: "服务完成", Toast.LENGTH_SHORT).show()
                if (it.ok) load()
            }.onFailure {
                Toast.makeText(this@OrderDetailActivity, "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun cancel() {
        lifecycleScope.launch {
            runCatching {
                // Sends a fixed reason string. The screen reloads on success, and the new status
                // hides the action buttons.
                ApiClient.service.cancelOrder(orderId, mapOf("reason" to "锁匠主动取消"))
            }.onSuccess {
                Toast.makeText(this@OrderDetailActivity, it.message ?: "已取消", Toast.LENGTH_SHORT).show()
                if (it.ok) load()
            }.onFailure {
                Toast.makeText(this@OrderDetailActivity, "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps known status values to Chinese labels. An unknown status is shown as its raw value, and
     * null becomes an empty string.
     */
    private fun statusText(status: String?): String {
        return when (status) {
            "pending" -> "待接单"
            "accepted" -> "已接单"
            "arrived" -> "已到达"
            "in_progress" -> "进行中(已拨号)"
            "completed" -> "已完成"
            "timeout" -> "超时关闭"
            "cancelled" -> "已取消"
            else -> status ?: ""
        }
    }

    /**
     * Null and any unrecognized channel both show as "APP".
     */
    private fun channelText(channel: String?): String {
        return when (channel) {
            "douyin" -> "抖音"
            "kuaishou" -> "快手"
            "baidu" -> "百度"
            "wechat" -> "微信"
            else -> "APP"
        }
    }
}
