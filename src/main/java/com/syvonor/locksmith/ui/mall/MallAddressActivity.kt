/*
 * Shows the user's mall shipping addresses in a swipe-to-refresh list fetched through ApiClient,
 * and lets the user add, edit, delete or set a default address, or, in pick mode, return one
 * address id to the caller. Each successful write (save, remove, setDefault) calls load again, so
 * the list re-reads server state instead of being patched locally. The loading flag drops
 * overlapping loads. The adapter's item count decides both the first-load spinner and the empty
 * text. The edit dialog validates its fields before closing, then passes a field map to save,
 * which chooses create or update by id.
 */
package com.syvonor.locksmith.ui.mall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.MallAddress
import com.syvonor.locksmith.model.MallAddressList
import kotlinx.coroutines.launch

/**
 * 收货地址管理页
 *
 * 用法：
 *  - 默认（无 [EXTRA_PICK]）：管理态，可新增 / 编辑 / 删除 / 设默认
 *  - [EXTRA_PICK] = true：选择态，点击地址直接返回并把 id 回传给调用方
 */
class MallAddressActivity : AppCompatActivity() {

    /**
     * Intent keys shared with callers: EXTRA_PICK is read in onCreate, and RESULT_ADDRESS_ID
     * carries a Long id back in pick.
     */
    companion object {
        /** 是否处于选择模式 */
        const val EXTRA_PICK = "mall_address_pick"

        /** 选择态 RESULT_OK 时回传的地址 id */
        const val RESULT_ADDRESS_ID = "mall_address_id"
    }

    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar

    private val adapter = AddressAdapter()
    /**
     * Read once in onCreate. The adapter checks it at bind time to hide the action buttons and to
     * route row clicks to pick instead of the edit dialog.
     */
    private var pickMode = false
    /**
     * Set before the request starts and cleared when the response arrives, whether it succeeded or
     * failed. While it is true, a swipe or a reload after a write returns at once.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall_address)

        pickMode = intent.getBooleanExtra(EXTRA_PICK, false)

        recycler = findViewById(R.id.recycler)
        swipe = findViewById(R.id.swipe)
        tvEmpty = findViewById(R.id.tvEmpty)
        progress = findViewById(R.id.progress)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnAdd).setOnClickListener { showEditDialog(null) }
        findViewById<TextView>(R.id.tvTitle).text =
            if (pickMode) "选择收货地址" else "收货地址"

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        swipe.setOnRefreshListener { load() }

        load()
    }

    private fun load() {
        if (loading) return
        loading = true
        // The full-screen spinner appears only when nothing is listed yet. On later loads the
        // swipe layout's own indicator is the feedback.
        if (adapter.itemCount == 0) progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.mallAddresses() }
            loading = false
            swipe.isRefreshing = false
            progress.visibility = View.GONE
            if (r.ok) {
                // Null data becomes an empty list, so previous rows are cleared. On failure the
                // old rows stay and only a toast appears.
                adapter.submit(r.data?.list ?: emptyList())
            } else {
                toast(r.message ?: "加载失败")
            }
            // Checked after both branches, so a failed first load shows the empty text together
            // with the error toast.
            tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * 新增/编辑对话框
     */
    private fun showEditDialog(editing: MallAddress?) {
        val ctx: Context = this
        // Inflated with a null root because the AlertDialog supplies the container through
        // setView.
        val v = LayoutInflater.from(ctx).inflate(R.layout.dialog_mall_address, null)
        val etName = v.findViewById<EditText>(R.id.etName)
        val etPhone = v.findViewById<EditText>(R.id.etPhone)
        val etProvince = v.findViewById<EditText>(R.id.etProvince)
        val etCity = v.findViewById<EditText>(R.id.etCity)
        val etDistrict = v.findViewById<EditText>(R.id.etDistrict)
        val etDetail = v.findViewById<EditText>(R.id.etDetail)
        val etTag = v.findViewById<EditText>(R.id.etTag)
        val cbDefault = v.findViewById<CheckBox>(R.id.cbDefault)

        // 编辑模式预填
        if (editing != null) {
            etName.setText(editing.contactName ?: "")
            etPhone.setText(editing.contactPhone ?: "")
            etProvince.setText(editing.province ?: "")
            etCity.setText(editing.city ?: "")
            etDistrict.setText(editing.district ?: "")
            etDetail.setText(editing.detail ?: "")
            etTag.setText(editing.tag ?: "")
            cbDefault.isChecked = editing.isDefaultAddress
        }

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(if (editing == null) "新增收货地址" else "编辑收货地址")
            .setView(v)
            .setPositiveButton("保存", null)  // 用 onShow 拦截，避免校验失败被关闭
            .setNegativeButton("取消", null)
            .create()

        // The positive button exists only after the dialog is shown, so its click handler is
        // replaced here. Because the replacement does not dismiss by itself, the dialog stays open
        // after a validation toast until the explicit dismiss below.
        dialog.setOnShowListener {
            val btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btn.setOnClickListener {
                val name = etName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                val detail = etDetail.text.toString().trim()

                if (name.isBlank()) {
                    toast("请填写收货人"); return@setOnClickListener
                }
                // Requires exactly 11 digits with a leading 1, for example "1" followed by ten
                // digits. Spaces inside the number or a "+86" prefix fail. Surrounding spaces were
                // already trimmed.
                if (!phone.matches(Regex("^1\\d{10}$"))) {
                    toast("请填写正确的 11 位手机号"); return@setOnClickListener
                }
                if (detail.isBlank()) {
                    toast("请填写详细地址"); return@setOnClickListener
                }

                // Only name, phone and detail are validated. Province, city, district and tag may
                // go out as empty strings, and the checkbox is sent as 1 or 0.
                val body = hashMapOf<String, Any>(
                    "contact_name" to name,
                    "contact_phone" to phone,
                    "province" to etProvince.text.toString().trim(),
                    "city" to etCity.text.toString().trim(),
                    "district" to etDistrict.text.toString().trim(),
                    "detail" to detail,
                    "tag" to etTag.text.toString().trim(),
                    "is_default" to (if (cbDefault.isChecked) 1 else 0)
                )
                // The dialog closes before the request runs, and the outcome is reported only by
                // the toast in save.
                dialog.dismiss()
                // A new address is passed as id 0. save treats any id above 0 as an update of that
                // address.
                save(editing?.id ?: 0L, body)
            }
        }

        dialog.show()
    }

    private fun save(id: Long, body: Map<String, Any>) {
        lifecycleScope.launch {
            val r = ApiClient.safe {
                // For example, id 42 goes to mallUpdateAddress(42, body), while id 0 goes to
                // mallCreateAddress(body).
                if (id > 0) ApiClient.service.mallUpdateAddress(id, body)
                else ApiClient.service.mallCreateAddress(body)
            }
            toast(if (r.ok) "已保存" else (r.message ?: "保存失败"))
            // The reload happens only on success, and it is dropped if a load is already in
            // flight, because of the loading guard.
            if (r.ok) load()
        }
    }

    private fun remove(a: MallAddress) {
        AlertDialog.Builder(this)
            .setTitle("删除地址")
            .setMessage("确认删除「${a.contactName ?: "--"} ${a.fullAddress()}」吗？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    // The request runs only after the user confirms. Cancelling sends nothing.
                    val r = ApiClient.safe { ApiClient.service.mallRemoveAddress(a.id) }
                    toast(if (r.ok) "已删除" else (r.message ?: "删除失败"))
                    if (r.ok) load()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun setDefault(a: MallAddress) {
        lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.mallSetDefaultAddress(a.id) }
            toast(if (r.ok) "已设为默认地址" else (r.message ?: "操作失败"))
            // Reloading lets the server's view of which address is the default replace the old
            // flags in every row.
            if (r.ok) load()
        }
    }

    private fun pick(a: MallAddress) {
        // Only the id is returned. The caller has to resolve the full address itself.
        setResult(RESULT_OK, Intent().putExtra(RESULT_ADDRESS_ID, a.id))
        finish()
    }

    /**
     * Used by every result path, so each request ends with exactly one toast.
     */
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ─── Adapter ─────────────────
    private inner class AddressAdapter : RecyclerView.Adapter<AddressAdapter.VH>() {
        private val items = mutableListOf<MallAddress>()
        fun submit(list: List<MallAddress>) {
            // Replaces the whole list and redraws every row. There is no diffing, so the scroll
            // position relies on the RecyclerView keeping its offset.
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_mall_address, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val a = items[position]
            holder.tvName.text = a.contactName ?: "--"
            holder.tvPhone.text = a.contactPhone ?: ""
            holder.tvAddress.text = a.fullAddress()

            // 默认 + tag 标签拼接
            val tagParts = mutableListOf<String>()
            // Builds the tag text. For example, a default address tagged "Home" shows "默认 · Home",
            // and an address with neither shows empty text.
            if (a.isDefaultAddress) tagParts.add("默认")
            if (!a.tag.isNullOrBlank()) tagParts.add(a.tag)
            holder.tvTag.text = tagParts.joinToString(" · ")

            // Listeners are set again on every bind, so each one captures the address now at this
            // position rather than a recycled row's old one.
            holder.itemView.setOnClickListener {
                if (pickMode) pick(a) else showEditDialog(a)
            }

            // Pick mode hides all three action buttons, which leaves the row click as the only
            // action.
            holder.btnDefault.visibility = if (pickMode) View.GONE else View.VISIBLE
            holder.btnDefault.text = if (a.isDefaultAddress) "默认地址" else "设为默认"
            holder.btnDefault.setOnClickListener {
                // Tapping the button on the address that is already default does nothing, which
                // avoids a redundant request.
                if (!a.isDefaultAddress) setDefault(a)
            }

            holder.btnEdit.visibility = if (pickMode) View.GONE else View.VISIBLE
            holder.btnEdit.setOnClickListener { showEditDialog(a) }

            holder.btnDelete.visibility = if (pickMode) View.GONE else View.VISIBLE
            holder.btnDelete.setOnClickListener { remove(a) }
        }

        override fun getItemCount() = items.size

        // Holds the row views, looked up once per inflated row and reused across binds.
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvPhone: TextView = v.findViewById(R.id.tvPhone)
            val tvAddress: TextView = v.findViewById(R.id.tvAddress)
            val tvTag: TextView = v.findViewById(R.id.tvTag)
            val btnDefault: TextView = v.findViewById(R.id.btnDefault)
            val btnEdit: TextView = v.findViewById(R.id.btnEdit)
            val btnDelete: TextView = v.findViewById(R.id.btnDelete)
        }
    }
}
