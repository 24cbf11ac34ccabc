/*
 * Lists orders from ApiClient.service.myOrders in two tabs, active and history. The selected tab
 * sets currentStatus, which each load reads; a load runs on every resume and every tab selection,
 * requesting page 1 with 50 as the size in the view lifecycle scope. A successful reply replaces
 * the adapter's whole list and switches between the list and the empty view, while a failed reply
 * or request shows a toast. Tapping a row opens the order detail screen with that order's id.
 */
package com.syvonor.locksmith.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MyOrder
import com.syvonor.locksmith.ui.OrderDetailActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MyOrdersFragment : Fragment() {
    private lateinit var tab: TabLayout
    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: View
    private val adapter = MyOrderAdapter()
    /**
     * Starts on the first tab's status, so loads before any tab-selection callback ask for it.
     */
    private var currentStatus: String = "active"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_my_orders, container, false)
        tab = v.findViewById(R.id.tab)
        recycler = v.findViewById(R.id.recycler)
        tvEmpty = v.findViewById(R.id.tvEmpty)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        tab.addTab(tab.newTab().setText("进行中"))
        tab.addTab(tab.newTab().setText("历史"))
        tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(t: TabLayout.Tab) {
                // Position 0 is the 进行中 tab, so any other position maps to history.
                currentStatus = if (t.position == 0) "active" else "history"
                load()
            }
            override fun onTabUnselected(t: TabLayout.Tab) {}
            override fun onTabReselected(t: TabLayout.Tab) {}
        })
        return v
    }

    override fun onResume() {
        super.onResume()
        // This also does the first load: TabLayout selects the first tab as it is added, before
        // the listener is attached, so no selection callback fires for it; reloading here also
        // refreshes the list after returning from the detail screen.
        load()
    }

    private fun load() {
        // Bound to the view lifecycle, so the request is cancelled when the view is destroyed and
        // the views used below still exist when it resumes.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { ApiClient.service.myOrders(currentStatus, 1, 50) }
                .onSuccess { resp ->
                    if (resp.ok && resp.data != null) {
                        val list = resp.data.list
                        adapter.submit(list)
                        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                        recycler.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                    } else {
                        // The server's message is shown when present, otherwise a generic failure
                        // text.
                        Toast.makeText(requireContext(), resp.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                    }
                }
                .onFailure {
                    // Leaving the page cancels the scope: that is no error, and the page is gone.
                    if (it is CancellationException) throw it
                    Toast.makeText(requireContext(), "网络错误: ${it.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    private inner class MyOrderAdapter : RecyclerView.Adapter<MyOrderAdapter.VH>() {
        private var items: List<MyOrder> = emptyList()
        /**
         * Replaces the list wholesale and redraws every row, with no diffing.
         */
        fun submit(list: List<MyOrder>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_order, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val item = items[position]
            // Falls back from service name to service type to a fixed label.
            h.tvService.text = item.serviceName ?: item.serviceType ?: "开锁服务"
            h.tvAddress.text = item.address ?: ""
            h.tvStatus.text = statusText(item.status)
            h.tvTime.text = item.createdAt ?: ""
            // The listener is set again on each bind, so a recycled row opens the order it now
            // shows.
            h.itemView.setOnClickListener {
                val intent = Intent(requireContext(), OrderDetailActivity::class.java)
                intent.putExtra("order_id", item.id)
                startActivity(intent)
            }
        }

        override fun getItemCount(): Int = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvService: TextView = itemView.findViewById(R.id.tvService)
            val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        }
    }

    /**
     * Maps server status codes to Chinese labels; an unknown code is shown as it is, and null
     * becomes empty text.
     */
    private fun statusText(s: String?): String = when (s) {
        "pending" -> "待接单"
        "accepted" -> "已接单"
        "in_progress" -> "进行中"
        "arrived" -> "已到达"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        "timeout" -> "超时关闭"
        else -> s ?: ""
    }
}
