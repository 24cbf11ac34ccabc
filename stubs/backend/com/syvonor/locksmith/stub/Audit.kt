// Stand-in backend: certificate and avatar uploads, the pledge, audit and certificate status.
// Uploads are kept per locksmith and stay pending until reviewAudit() (the platform's reviewer)
// approves or rejects them; pictures that don't decode as images are auto-rejected on arrival.
package com.syvonor.locksmith.stub

import java.io.ByteArrayInputStream
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO

/** Certificate keys the upload takes: CertStatusData.CERT_KEYS plus the alternative qualification. */
val CERT_LABELS = linkedMapOf(
    "id_card_front" to "身份证人像面", "id_card_back" to "身份证国徽面",
    "business_license" to "营业执照", "police_permit" to "公安开锁备案证明",
    "no_crime_record" to "无犯罪记录证明",
)
const val CERT_DEADLINE_DAYS = 7
const val AVATAR_MIN_SIDE = 100
const val PLEDGE_TITLE = "开锁从业承诺书"
const val PLEDGE_TEXT = "本人承诺：提供的证件资料真实有效；上门开锁前核验客户身份及房屋（车辆）归属，" +
    "不为无法证明归属的客户开锁；不泄露客户信息；如有违法犯罪记录或违规行为，愿承担全部责任并接受平台清退。"

class StoredFile(val name: String, val bytes: ByteArray, val submission: Long)

class Submission(val id: Long, val keys: List<String>, var status: String, var reason: String?) {
    val createdAt: LocalDateTime = LocalDateTime.now()
    var reviewedAt: LocalDateTime? = null
    var reviewer: String? = null
}

class LocksmithAudit {
    /** The latest file per certificate key. */
    val files = LinkedHashMap<String, StoredFile>()
    val submissions = ArrayList<Submission>()
    var pledgeSignedAt: LocalDateTime? = null
    var avatar: ByteArray? = null
    var avatarStatus = "none"
    var avatarReason = ""
}

class Audits {
    val byLocksmith = HashMap<Long, LocksmithAudit>()
    var nextSubmission = 1L
}

val Backend.audits: Audits get() = state(Audits::class) { Audits() }

fun Backend.auditOf(a: Account): LocksmithAudit = audits.byLocksmith.getOrPut(a.id) { LocksmithAudit() }

private fun rejected(status: String) = status == "rejected" || status == "auto_rejected"

/** Whether the latest upload of [key] stands (it was not rejected). */
fun Backend.certUploaded(a: Account, key: String): Boolean {
    val au = auditOf(a)
    val f = au.files[key] ?: return false
    return au.submissions.first { it.id == f.submission }.status.let { !rejected(it) }
}

/** Both ID card sides, the licence, and the police permit or the no-crime record with a signed pledge. */
fun Backend.certComplete(a: Account): Boolean =
    listOf("id_card_front", "id_card_back", "business_license").all { certUploaded(a, it) } &&
        (certUploaded(a, "police_permit") || (certUploaded(a, "no_crime_record") && auditOf(a).pledgeSignedAt != null))

fun certDeadline(a: Account): LocalDateTime = a.createdAt.plusDays(CERT_DEADLINE_DAYS.toLong())

/** Past the deadline without all certificates. */
fun Backend.certOverdue(a: Account): Boolean = LocalDateTime.now().isAfter(certDeadline(a)) && !certComplete(a)

const val CERT_SUSPEND_REASON = "接单已暂停：证件资料超期未补齐，请上传完整证件并等待审核通过后恢复"

private fun imageSize(bytes: ByteArray): Pair<Int, Int>? =
    runCatching { ImageIO.read(ByteArrayInputStream(bytes))?.let { it.width to it.height } }.getOrNull()

/** The platform's review of [a]'s latest pending upload: approved, or rejected with [reason]. */
fun Backend.reviewAudit(a: Account, approve: Boolean, reason: String? = null, reviewer: String = "平台审核员") = synchronized(lock) {
    val s = auditOf(a).submissions.lastOrNull { it.status == "pending" } ?: error("no pending upload")
    s.status = if (approve) "approved" else "rejected"
    s.reason = if (approve) null else (reason ?: "资料不符合要求")
    s.reviewedAt = LocalDateTime.now()
    s.reviewer = reviewer
    a.auditStatus = s.status
    if (approve) a.status = "active"
}

fun Backend.installAudit() {
    post("api/audit/upload") {
        val received = ctx.uploadedFileMap()
        if (received.isEmpty()) refuse(400, "未收到任何证件照片")
        received.keys.firstOrNull { it !in CERT_LABELS }?.let { refuse(400, "未知的资料类型：$it") }
        val au = auditOf(me)
        if ("no_crime_record" in received && au.pledgeSignedAt == null) refuse(400, "上传无犯罪记录证明前请先签署承诺书")
        val files = received.mapValues { (_, l) -> l.last().let { it.filename() to it.content().readBytes() } }
        val bad = files.filter { (_, f) -> imageSize(f.second) == null }.keys
        val s = Submission(
            audits.nextSubmission++, files.keys.toList(),
            if (bad.isEmpty()) "pending" else "auto_rejected",
            if (bad.isEmpty()) null else bad.joinToString("、") { CERT_LABELS[it]!! } + " 无法识别为图片，请重新拍摄上传",
        )
        if (bad.isNotEmpty()) s.reviewer = "自动审核"
        au.submissions += s
        files.forEach { (key, f) -> au.files[key] = StoredFile(f.first, f.second, s.id) }
        me.auditStatus = s.status
        message = if (bad.isEmpty()) "证件已提交，等待平台审核" else "证件未通过自动审核"
        mapOf("status" to s.status, "score" to null, "reason" to s.reason, "fileCount" to files.size)
    }
    get("api/audit/status/{id}") {
        if (pathId() != me.id) refuse(403, "无权查看他人的审核状态")
        val last = auditOf(me).submissions.lastOrNull()
        mapOf(
            "locksmithId" to me.id, "name" to me.name, "auditStatus" to (last?.status ?: "none"),
            "auditRemark" to last?.reason, "auditReason" to last?.reason,
            "idcardVerified" to auditOf(me).submissions.any { it.status == "approved" && "id_card_front" in it.keys },
            "verifiedAt" to auditOf(me).submissions.lastOrNull { it.status == "approved" }?.reviewedAt?.format(TIME),
            "createdAt" to me.createdAt.format(TIME),
            "lastAudit" to last?.let {
                mapOf(
                    "reviewType" to if (it.reviewer == null) null else if (it.reviewer == "自动审核") "auto" else "manual",
                    "adminName" to it.reviewer, "remark" to it.reason,
                    "createdAt" to (it.reviewedAt ?: it.createdAt).format(TIME),
                )
            },
        )
    }
    get("api/locksmith/cert-status") {
        val deadline = certDeadline(me)
        val overdue = LocalDateTime.now().isAfter(deadline)
        val blocked = acceptBlockedReason(me)
        mapOf(
            "deadline_days" to CERT_DEADLINE_DAYS, "deadline_at" to deadline.format(TIME),
            "days_left" to ChronoUnit.DAYS.between(LocalDateTime.now().toLocalDate(), deadline.toLocalDate()).toInt(),
            "overdue" to overdue,
            "cert_uploaded" to CERT_LABELS.keys.associateWith { certUploaded(me, it) },
            "cert_complete" to certComplete(me),
            "suspended" to (blocked != null), "suspend_reason" to blocked,
        )
    }

    get("api/locksmith/pledge") {
        val at = auditOf(me).pledgeSignedAt
        mapOf("title" to PLEDGE_TITLE, "content" to PLEDGE_TEXT, "signed" to (at != null), "signed_at" to at?.format(TIME))
    }
    post("api/locksmith/pledge/sign") {
        if (body.get("agree")?.asBoolean != true) refuse(400, "请先阅读并同意承诺书")
        val au = auditOf(me)
        if (au.pledgeSignedAt == null) au.pledgeSignedAt = LocalDateTime.now()
        message = "承诺书已签署"
        mapOf("signed" to true, "signed_at" to au.pledgeSignedAt!!.format(TIME))
    }

    get("api/locksmith/avatar") {
        val au = auditOf(me)
        mapOf("status" to au.avatarStatus, "reject_reason" to au.avatarReason)
    }
    post("api/locksmith/avatar") {
        val f = ctx.uploadedFile("file") ?: refuse(400, "未收到头像图片")
        val bytes = f.content().readBytes()
        val size = imageSize(bytes)
        val reason = when {
            size == null -> "头像无法识别为图片，请重新选择"
            minOf(size.first, size.second) < AVATAR_MIN_SIDE -> "头像尺寸过小（至少 ${AVATAR_MIN_SIDE}×$AVATAR_MIN_SIDE 像素）"
            else -> null
        }
        val au = auditOf(me)
        au.avatarStatus = if (reason == null) "approved" else "rejected"
        au.avatarReason = reason.orEmpty()
        if (reason != null) refuse(4001, reason)
        au.avatar = bytes
        message = "头像已通过校验"
        mapOf("status" to au.avatarStatus)
    }
}

/** Why [a] may not take orders now (suspended, or certificates overdue), or null when it may. */
fun Backend.acceptBlockedReason(a: Account): String? =
    if (a.suspended) "接单已暂停：账号已被暂停接单" else if (certOverdue(a)) CERT_SUSPEND_REASON else null
