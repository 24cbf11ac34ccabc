package com.syvonor.locksmith.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.AvatarStatusRepo
import com.syvonor.locksmith.core.CertStatusRepo
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.model.ApiResponse
import com.syvonor.locksmith.model.AuditStatus
import com.syvonor.locksmith.model.CertStatusData
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 证件 / 头像上传页：每张证件选图后预览，提交经 DoUploadAudit.kt 压缩并分片上传；
 * 资质二选一（公安备案证明，或无犯罪记录证明 + 签署承诺书）；头像经 AuditUploadAvatar.kt 校验。
 */
class AuditUploadActivity : AppCompatActivity() {
    internal val selected = LinkedHashMap<String, Uri>()

    private val previews = HashMap<String, ImageView>()
    private var pickingKey: String? = null
    private lateinit var rbNoCrime: RadioButton
    private lateinit var cbPledge: CheckBox

    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val key = pickingKey ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        if (key == KEY_AVATAR) {
            preview(findViewById(R.id.ivAvatar), uri)
            val tv = findViewById<TextView>(R.id.tvAvatarStatus)
            tv.text = "头像校验中…"
            lifecycleScope.launch { checkAvatar(tv, uri) }
        } else {
            selected[key] = uri
            preview(previews[key], uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_upload)
        rbNoCrime = findViewById(R.id.rbNoCrime)
        cbPledge = findViewById(R.id.cbPledge)
        bindPick(R.id.btnFront, R.id.ivFront, "id_card_front")
        bindPick(R.id.btnBack, R.id.ivBack, "id_card_back")
        bindPick(R.id.btnLicense, R.id.ivLicense, "business_license")
        bindPick(R.id.btnPermit, R.id.ivPermit, KEY_PERMIT)
        bindPick(R.id.btnNoCrime, R.id.ivNoCrime, KEY_NO_CRIME)
        findViewById<View>(R.id.btnAvatar).setOnClickListener { pick(KEY_AVATAR) }

        findViewById<RadioGroup>(R.id.rgQual).setOnCheckedChangeListener { _, id -> showQualification(id == R.id.rbNoCrime) }
        showQualification(false)
        findViewById<View>(R.id.btnViewPledge).setOnClickListener { viewPledge() }

        val btnUpload = findViewById<Button>(R.id.btnUpload)
        btnUpload.setOnClickListener {
            val optionB = rbNoCrime.isChecked
            when {
                selected.isEmpty() -> toast("请先选择要上传的证件照片")
                optionB && !cbPledge.isChecked -> toast("选择无犯罪记录证明时，请先阅读并勾选同意《承诺书》")
                else -> {
                    btnUpload.isEnabled = false
                    pb().visibility = View.VISIBLE
                    pb().isIndeterminate = true
                    tvProgress().text = "正在处理图片…"
                    lifecycleScope.launch { doUploadAudit(optionB, btnUpload) }
                }
            }
        }
        refreshStatus()
    }

    private fun bindPick(btn: Int, iv: Int, key: String) {
        previews[key] = findViewById(iv)
        findViewById<View>(btn).setOnClickListener { pick(key) }
    }

    private fun pick(key: String) {
        pickingKey = key
        runCatching { picker.launch("image/*") }.onFailure { toast("无法打开相册") }
    }

    /** Shows the picked photo decoded at a quarter size, so a large photo isn't decoded whole here. */
    private fun preview(iv: ImageView?, uri: Uri) {
        iv?.setImageBitmap(runCatching {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 }) }
        }.getOrNull())
    }

    /** Option A: police permit; option B: no-crime record plus the pledge. The other option's picture is dropped. */
    private fun showQualification(optionB: Boolean) {
        findViewById<View>(R.id.rowPermit).visibility = if (optionB) View.GONE else View.VISIBLE
        findViewById<View>(R.id.rowNoCrime).visibility = if (optionB) View.VISIBLE else View.GONE
        findViewById<View>(R.id.cardPledge).visibility = if (optionB) View.VISIBLE else View.GONE
        val dropped = if (optionB) KEY_PERMIT else KEY_NO_CRIME
        selected.remove(dropped)
        previews[dropped]?.setImageDrawable(null)
    }

    private fun viewPledge() {
        lifecycleScope.launch {
            val r = ApiClient.safe { ApiClient.service.pledgeDoc() }
            val doc = r.data
            if (!r.ok || doc == null) { toast(r.message ?: "承诺书加载失败"); return@launch }
            AlertDialog.Builder(this@AuditUploadActivity)
                .setTitle(doc.get("title")?.takeIf { !it.isJsonNull }?.asString ?: "承诺书")
                .setMessage(doc.get("content")?.takeIf { !it.isJsonNull }?.asString.orEmpty())
                .setPositiveButton("我已阅读并同意") { _, _ -> cbPledge.isChecked = true }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    internal fun pb(): ProgressBar = findViewById(R.id.pb)
    internal fun tvProgress(): TextView = findViewById(R.id.tvProgress)
    internal fun tvAuditStatus(): TextView = findViewById(R.id.tvAuditStatus)

    internal suspend fun refreshPledgeStatus() {
        val doc = ApiClient.safe { ApiClient.service.pledgeDoc() }.data ?: return
        val signed = doc.get("signed")?.takeIf { !it.isJsonNull }?.asBoolean == true
        val at = doc.get("signed_at")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        findViewById<TextView>(R.id.tvPledgeStatus).text = if (signed) "✅ 承诺书已签署 $at" else "承诺书未签署"
        if (signed) cbPledge.isChecked = true
    }

    /** Byte size the picker's provider reports (file: Uris from the file itself); -1 when unknown. */
    internal fun guessSize(uri: Uri): Long = runCatching {
        if (uri.scheme == "file") File(uri.path!!).length()
        else contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
        } ?: -1L
    }.getOrDefault(-1L)

    internal fun showCompressFailed(keys: List<String>, message: String, canContinue: Boolean) {
        // The pictures named can't be sent as they are: drop them so they are picked again.
        if (!canContinue) keys.forEach { selected.remove(it); previews[it]?.setImageDrawable(null) }
        AlertDialog.Builder(this)
            .setTitle("图片处理失败")
            .setMessage(message)
            .setPositiveButton("知道了", null)
            .show()
    }

    internal fun labelOf(key: String): String = LABELS[key] ?: key

    /** Asks on the main thread whether to send the uncompressed originals; called from the IO dispatcher. */
    internal suspend fun askCompressFailedThenContinue(keys: List<String>): Boolean = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val dialog = AlertDialog.Builder(this@AuditUploadActivity)
                .setTitle("图片压缩失败")
                .setMessage("以下资料自动压缩失败，可直接上传原图（上传较慢）：\n" + keys.joinToString("\n") { "· ${labelOf(it)}" })
                .setPositiveButton("上传原图") { _, _ -> if (cont.isActive) cont.resume(true) }
                .setNegativeButton("取消") { _, _ -> if (cont.isActive) cont.resume(false) }
                .setOnCancelListener { if (cont.isActive) cont.resume(false) }
                .show()
            cont.invokeOnCancellation { runCatching { dialog.dismiss() } }
        }
    }

    /** Blank or "null" reasons give null, so the caller's fallback text shows. */
    internal fun auditRemarkText(reason: String?): String? =
        reason?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    internal fun showRejectDialog(remark: String) {
        AlertDialog.Builder(this)
            .setTitle("审核未通过")
            .setMessage("驳回原因：$remark\n\n请按原因重新选择照片后再次提交。")
            .setPositiveButton("重新上传", null)
            .show()
    }

    internal fun summary(status: String?, reason: String?): String = when (status) {
        "pending" -> "已提交，等待平台审核"
        "approved" -> "已通过"
        "rejected", "auto_rejected" -> "已驳回" + (auditRemarkText(reason)?.let { "（驳回原因：$it）" } ?: "")
        null, "", "none" -> "未提交"
        else -> status
    }

    /** 拉一次审核状态（出错返回 null）。 */
    private suspend fun fetchAuditStatus(id: Long): ApiResponse<AuditStatus>? =
        runCatching { ApiClient.service.auditStatus(id) }.getOrNull()

    /**
     * 协程内拉一次证书状态。runCatching 吞掉异常返回 null。
     */
    private suspend fun fetchCertStatus(): CertStatusData? = runCatching { CertStatusRepo.fetch() }.getOrNull()

    /** Reloads the audit status, certificate status, avatar status and pledge status. */
    internal fun refreshStatus() {
        lifecycleScope.launch {
            fetchAuditStatus(Session.locksmithId)?.takeIf { it.ok }?.data?.let { st ->
                val reason = auditRemarkText(st.auditReason) ?: auditRemarkText(st.auditRemark?.toString())
                tvAuditStatus().text = "审核状态：${summary(st.auditStatus, reason)}"
                val banner = findViewById<TextView>(R.id.tvRejectBanner)
                val rejected = st.auditStatus == "rejected" || st.auditStatus == "auto_rejected"
                banner.visibility = if (rejected) View.VISIBLE else View.GONE
                banner.text = "上次提交被驳回：${reason ?: "请按页面提示补正资料后重新提交"}，请重新上传"
            }
            fetchCertStatus()?.let { showCertStatus(it) }
            AvatarStatusRepo.fetch()?.let { av ->
                val tv = findViewById<TextView>(R.id.tvAvatarStatus)
                if (tv.text.isNullOrEmpty()) tv.text = when (av.state) {
                    AvatarStatusRepo.State.APPROVED -> "✅ 头像已通过校验"
                    AvatarStatusRepo.State.PENDING -> "头像审核中"
                    AvatarStatusRepo.State.REJECTED -> "❌ 头像未通过：${av.rejectReason}"
                    AvatarStatusRepo.State.NONE -> "尚未上传头像（出片需要本人清晰正脸照）"
                }
            }
            refreshPledgeStatus()
        }
    }

    private fun showCertStatus(d: CertStatusData) {
        val lines = ArrayList<String>()
        CertStatusRepo.suspendText(d)?.let { lines += it }
        CertStatusRepo.countdownText(d)?.let { lines += it }
        d.certUploaded?.let { m ->
            lines += LABELS.keys.filter { it in m }.joinToString("  ") { (if (m[it] == true) "✅" else "⬜") + labelOf(it) }
        }
        findViewById<TextView>(R.id.tvCertDetail).text = lines.joinToString("\n")
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        private const val KEY_PERMIT = "police_permit"
        private const val KEY_NO_CRIME = "no_crime_record"
        private const val KEY_AVATAR = "avatar"
        private val LABELS = linkedMapOf(
            "id_card_front" to "身份证人像面", "id_card_back" to "身份证国徽面",
            "business_license" to "营业执照", KEY_PERMIT to "公安开锁备案证明", KEY_NO_CRIME to "无犯罪记录证明",
        )
    }
}
