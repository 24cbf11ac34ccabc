// Stand-in backend: short videos: the day's schedule, packs, video files, published links, and the /ws/asr speech stand-in.
// Each locksmith's day is seeded on first look with two videos made from headquarters material
// (one rendered, one still rendering) unless a test added its own with addShortVideo(). The video
// files are one-frame 16x16 H.264 MP4s made here (no encoder, no download). /ws/asr recognises
// nothing: it answers the protocol from what it receives (frames counted, audio_ms computed).
package com.syvonor.locksmith.stub

import com.google.gson.JsonParser
import io.javalin.websocket.WsContext
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap

class SvItem(val id: Long, val locksmithId: Long, val hqTitle: String, var status: String, val slotAt: OffsetDateTime) {
    var publishState = "pending"
    var platformUrl: String? = null
    var publishedAt: OffsetDateTime? = null

    val rendered get() = status == "rendered"
    /** Where the file is served; unique per item, only once it is rendered. */
    val videoUrl get() = if (rendered) "/media/sv/solo_$id.mp4" else ""
    /** The next step the locksmith can take on it. */
    val action get() = when {
        publishState == "published" -> "done"
        rendered -> "confirm"
        else -> "wait"
    }

    fun row() = mapOf(
        "id" to id, "hq_title" to hqTitle, "status" to status, "slot_at" to slotAt.toString(),
        "publish_state" to publishState, "video_url" to videoUrl, "action" to action,
        "platform_url" to platformUrl,
    )
}

class AsrSession(val locksmithId: Long) {
    var started = false
    var orderId: Long? = null
    var bytesPerSecond = 32000
    var frames = 0
    var bytes = 0L
    var sessionId = ""
}

class AsrRecord(val id: Long, val locksmithId: Long, val orderId: Long?, val frames: Int, val audioMs: Long)

class ShortVideos {
    val items = LinkedHashMap<Long, SvItem>()
    var nextId = 1L
    /** Locksmiths whose short video an operator has switched off (task/today and the schedule refuse). */
    val disabled = HashSet<Long>()
    val seeded = HashSet<Pair<Long, LocalDate>>()
    val asr = ConcurrentHashMap<WsContext, AsrSession>()
    val asrRecords = ArrayList<AsrRecord>()
    var nextAsr = 1L
}

val Backend.shortVideos: ShortVideos get() = state(ShortVideos::class) { ShortVideos() }

/** Headquarters material the seeded videos are made from. */
private val HQ_TITLES = listOf("防盗门锁芯升级怎么选", "指纹锁安装前要知道的三件事", "钥匙断在锁里别硬拔")

private fun todaySlot(hour: Int, minute: Int): OffsetDateTime =
    LocalDate.now().atTime(LocalTime.of(hour, minute)).atZone(ZoneId.systemDefault()).toOffsetDateTime()

/** Adds a video to [a]'s day (and so skips the seed); for tests and the README's tries. */
fun Backend.addShortVideo(
    a: Account, title: String = HQ_TITLES[0], status: String = "rendered", slotAt: OffsetDateTime = todaySlot(18, 30),
): SvItem = synchronized(lock) {
    val sv = shortVideos
    sv.seeded.add(a.id to slotAt.toLocalDate())
    SvItem(sv.nextId++, a.id, title, status, slotAt).also { sv.items[it.id] = it }
}

/** Switches [a]'s short video on or off, as an operator does. */
fun Backend.setShortVideoEnabled(a: Account, on: Boolean) = synchronized(lock) {
    if (on) shortVideos.disabled.remove(a.id) else shortVideos.disabled.add(a.id)
}

/** [a]'s videos slotted today, seeding the day on its first look. */
fun Backend.todayVideos(a: Account): List<SvItem> {
    val sv = shortVideos
    val today = LocalDate.now()
    if (sv.seeded.add(a.id to today)) {
        val n = (a.id % HQ_TITLES.size).toInt()
        listOf("rendered" to todaySlot(11, 30), "rendering" to todaySlot(19, 0)).forEachIndexed { i, (st, at) ->
            SvItem(sv.nextId++, a.id, HQ_TITLES[(n + i) % HQ_TITLES.size], st, at).also { sv.items[it.id] = it }
        }
    }
    return sv.items.values.filter { it.locksmithId == a.id && it.slotAt.toLocalDate() == today }.sortedBy { it.slotAt }
}

private fun Call.enabledOrRefuse() {
    if (me.id in backend.shortVideos.disabled) refuse(5031, "短视频功能未开启")
}

private fun Call.myItem(): SvItem =
    backend.shortVideos.items[pathId()]?.takeIf { it.locksmithId == me.id } ?: refuse(404, "成片不存在")

private fun Call.orderUrl() = "${ctx.scheme()}://${ctx.host()}/h5/order?ls=${me.id}"

fun Backend.installShortVideo() {
    get("api/shortvideo/task/today") {
        enabledOrRefuse()
        val list = todayVideos(me)
        mapOf(
            "quota" to mapOf(
                "day_date" to LocalDate.now().toString(), "district_code" to me.district?.code,
                "variant_quota" to list.size, "variant_generated" to list.count { it.rendered },
                "claimed_count" to list.size,
            ),
            "task" to null,
        )
    }
    get("api/shortvideo/v3/solo/schedule") {
        enabledOrRefuse()
        val list = todayVideos(me)
        mapOf(
            "day" to LocalDate.now().toString(), "need_confirm" to list.count { it.action == "confirm" },
            "list" to list.map { it.row() },
        )
    }
    get("api/shortvideo/v3/solo/{id}/pack") {
        val it = myItem()
        val district = me.district?.name.orEmpty()
        mapOf(
            "id" to it.id, "video_url" to it.videoUrl,
            "caption" to "${it.hqTitle}｜${district}${me.name}，开锁换锁上门快，下单：${orderUrl()} #开锁 #${district}",
        )
    }
    post("api/shortvideo/v3/solo/{id}/published") {
        val it = myItem()
        if (!it.rendered) refuse(409, "成片还没生成好")
        if (it.publishState == "published") refuse(409, "该成片已记为发布")
        it.platformUrl = str("platform_url")?.trim().orEmpty()
        it.publishedAt = OffsetDateTime.now()
        it.publishState = "published"
        message = "已记账"
        it.row()
    }
    // The files, as SvMedia fetches them (token in the query and as Bearer).
    javalin.get("/media/sv/{name}") { ctx ->
        val bytes = synchronized(lock) {
            val a = accountOfToken(ctx.queryParam("token") ?: ctx.header("Authorization")?.removePrefix("Bearer ")?.trim())
            val id = ctx.pathParam("name").removePrefix("solo_").removeSuffix(".mp4").toLongOrNull()
            shortVideos.items[id]?.takeIf { a != null && it.locksmithId == a.id && it.rendered }?.let { tinyMp4(it.id) }
        }
        if (bytes == null) ctx.status(404).result("not found") else ctx.contentType("video/mp4").result(bytes)
    }

    javalin.ws("/ws/asr") { ws ->
        ws.onConnect { ctx ->
            val a = synchronized(lock) { accountOfToken(ctx.queryParam("token")) }
            if (a == null) {
                ctx.send(gson.toJson(mapOf("type" to "error", "code" to "UNAUTHORIZED", "message" to "登录已失效，请重新登录")))
                ctx.closeSession(4401, "unauthorized")
            } else shortVideos.asr[ctx] = AsrSession(a.id)
        }
        ws.onMessage { ctx ->
            val reply = synchronized(lock) { asrText(ctx, ctx.message()) }
            ctx.send(gson.toJson(reply))
        }
        ws.onBinaryMessage { ctx ->
            val reply = synchronized(lock) {
                val s = shortVideos.asr[ctx]
                if (s == null || !s.started) asrError("NOT_STARTED", "请先发送 start")
                else {
                    s.frames++
                    s.bytes += ctx.length()
                    mapOf("type" to "partial", "text" to "", "seq" to s.frames)
                }
            }
            ctx.send(gson.toJson(reply))
        }
        ws.onClose { ctx -> shortVideos.asr.remove(ctx) }
        ws.onError { ctx -> shortVideos.asr.remove(ctx) }
    }
}

private fun asrError(code: String, message: String) = mapOf("type" to "error", "code" to code, "message" to message)

private fun Backend.asrText(ctx: WsContext, text: String): Map<String, Any?> {
    val s = shortVideos.asr[ctx] ?: return asrError("NOT_STARTED", "连接已失效")
    val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        ?: return asrError("BAD_MESSAGE", "控制帧须为 JSON 对象")
    return when (val type = msg.get("type")?.takeIf { !it.isJsonNull }?.asString.orEmpty()) {
        "start" -> {
            val audio = msg.getAsJsonObject("audio")
            val rate = audio?.get("rate")?.asInt ?: 16000
            val bits = audio?.get("bits")?.asInt ?: 16
            val channels = audio?.get("channel")?.asInt ?: 1
            s.started = true
            s.orderId = msg.get("order_id")?.takeIf { !it.isJsonNull }?.asLong
            s.bytesPerSecond = rate * bits / 8 * channels
            s.frames = 0
            s.bytes = 0
            s.sessionId = "asr-${shortVideos.nextAsr++}"
            mapOf("type" to "ready", "session_id" to s.sessionId)
        }
        "end" -> {
            if (!s.started) return asrError("NOT_STARTED", "请先发送 start")
            s.started = false
            val r = AsrRecord(shortVideos.asrRecords.size + 1L, s.locksmithId, s.orderId, s.frames, s.bytes * 1000 / s.bytesPerSecond)
            shortVideos.asrRecords.add(r)
            mapOf(
                "type" to "final", "text" to "", "utterances" to emptyList<Any>(), "logid" to s.sessionId,
                "audio_ms" to r.audioMs, "frames" to r.frames, "record_id" to r.id,
            )
        }
        else -> asrError("BAD_MESSAGE", "未知的消息类型：$type")
    }
}

// ---- a one-frame MP4: H.264 baseline, one I_PCM macroblock (raw samples, so no encoder is needed) ----

private class Bits {
    val out = ByteArrayOutputStream()
    private var cur = 0
    private var n = 0
    fun u(v: Int, bits: Int) {
        for (i in bits - 1 downTo 0) {
            cur = (cur shl 1) or ((v shr i) and 1)
            if (++n == 8) { out.write(cur); cur = 0; n = 0 }
        }
    }
    fun ue(v: Int) {
        val x = v + 1
        val len = 32 - Integer.numberOfLeadingZeros(x)
        u(0, len - 1); u(x, len)
    }
    fun align() { while (n != 0) u(0, 1) }
    fun trailing(): ByteArray { u(1, 1); align(); return out.toByteArray() }
}

/** A NAL unit: header byte and the payload with emulation prevention bytes. */
private fun nal(header: Int, rbsp: ByteArray): ByteArray {
    val o = ByteArrayOutputStream()
    o.write(header)
    var zeros = 0
    for (b in rbsp) {
        val v = b.toInt() and 0xFF
        if (zeros >= 2 && v <= 3) { o.write(3); zeros = 0 }
        o.write(v)
        zeros = if (v == 0) zeros + 1 else 0
    }
    return o.toByteArray()
}

private fun bytes(f: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { DataOutputStream(it).f() }.toByteArray()

private fun box(type: String, vararg parts: ByteArray): ByteArray = bytes {
    writeInt(8 + parts.sumOf { it.size }); writeBytes(type); parts.forEach { write(it) }
}

private val MATRIX = bytes { intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { writeInt(it) } }

/** A valid 1 s MP4 of one 16x16 grey frame; the shade differs with [seed]. */
fun tinyMp4(seed: Long): ByteArray {
    val sps = nal(0x67, Bits().run {
        u(66, 8); u(0xC0, 8); u(10, 8); ue(0) // baseline, level 1.0, sps 0
        ue(0); ue(2); ue(1); u(0, 1) // max_frame_num 16, poc type 2, one ref frame
        ue(0); ue(0); u(1, 1); u(1, 1); u(0, 1); u(0, 1) // 1x1 macroblocks, frame only, no crop, no vui
        trailing()
    })
    val pps = nal(0x68, Bits().run {
        ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2)
        ue(0); ue(0); ue(0); u(1, 1); u(0, 1); u(0, 1) // qp 26, deblocking control present
        trailing()
    })
    val shade = 0x30 + (seed * 37 % 0xA0).toInt()
    val idr = nal(0x65, Bits().run {
        ue(0); ue(7); ue(0); u(0, 4); ue(0) // first mb, I slice, pps 0, frame_num 0, idr_pic_id 0
        u(0, 1); u(0, 1); ue(0); ue(1) // ref pic marking, qp delta 0, deblocking off
        ue(25); align() // mb_type I_PCM
        repeat(256) { u(shade, 8) }
        repeat(128) { u(128, 8) }
        trailing()
    })
    val sample = bytes { writeInt(idr.size); write(idr) }
    val ftyp = box("ftyp", bytes { writeBytes("isom"); writeInt(0x200); writeBytes("isomiso2avc1mp41") })

    fun moov(offset: Int): ByteArray {
        val avcC = box("avcC", bytes {
            write(byteArrayOf(1, 66, 0xC0.toByte(), 10, 0xFF.toByte(), 0xE1.toByte()))
            writeShort(sps.size); write(sps); writeByte(1); writeShort(pps.size); write(pps)
        })
        val avc1 = box("avc1", bytes {
            write(ByteArray(6)); writeShort(1); write(ByteArray(16)); writeShort(16); writeShort(16)
            writeInt(0x480000); writeInt(0x480000); writeInt(0); writeShort(1); write(ByteArray(32))
            writeShort(0x18); writeShort(-1)
        }, avcC)
        val stbl = box("stbl",
            box("stsd", bytes { writeInt(0); writeInt(1) }, avc1),
            box("stts", bytes { writeInt(0); writeInt(1); writeInt(1); writeInt(1000) }),
            box("stsc", bytes { writeInt(0); writeInt(1); writeInt(1); writeInt(1); writeInt(1) }),
            box("stsz", bytes { writeInt(0); writeInt(0); writeInt(1); writeInt(sample.size) }),
            box("stco", bytes { writeInt(0); writeInt(1); writeInt(offset) }),
        )
        val minf = box("minf",
            box("vmhd", bytes { writeInt(1); write(ByteArray(8)) }),
            box("dinf", box("dref", bytes { writeInt(0); writeInt(1) }, box("url ", bytes { writeInt(1) }))),
            stbl,
        )
        val mdia = box("mdia",
            box("mdhd", bytes { writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(1000); writeShort(0x55C4); writeShort(0) }),
            box("hdlr", bytes { writeInt(0); writeInt(0); writeBytes("vide"); write(ByteArray(12)); writeBytes("VideoHandler"); writeByte(0) }),
            minf,
        )
        val tkhd = box("tkhd", bytes {
            writeInt(3); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(1000); write(ByteArray(8))
            writeShort(0); writeShort(0); writeShort(0); writeShort(0); write(MATRIX); writeInt(16 shl 16); writeInt(16 shl 16)
        })
        val mvhd = box("mvhd", bytes {
            writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(1000); writeInt(0x10000); writeShort(0x100)
            write(ByteArray(10)); write(MATRIX); write(ByteArray(24)); writeInt(2)
        })
        return box("moov", mvhd, box("trak", tkhd, mdia))
    }
    val moovSize = moov(0).size
    return ftyp + moov(ftyp.size + moovSize + 8) + box("mdat", sample)
}
