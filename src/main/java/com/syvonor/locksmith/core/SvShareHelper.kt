/*
 * Hands a finished video file to one of two fixed short-video apps through an ACTION_SEND intent,
 * and steps down through weaker fallbacks when that fails. shareOrFallback checks the file, turns
 * it into a FileProvider content URI, keeps only the installed targets and grants each one read
 * access. It then tries a package-targeted send for each target, then a system chooser, and
 * finally launches the first installed target with the caption on the clipboard. onLaunched runs
 * only when one of those starts an activity. saveToGallery separately copies the file into the
 * public Movies folder, using MediaStore on API 29+ and a direct copy plus media scan below that.
 */
package com.syvonor.locksmith.core

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 视频跳转发布：精准拉起「抖音」(com.ss.android.ugc.aweme) / 「快手」(com.smile.gifmaker)。
 *
 * 失败时给「复制文案 + 指引」：  
 *   1. 优先按目标包名精准拉起；  
 *   2. 拉不起 → 兜底 ACTION_SEND 唤起系统分享（带 TEXT + ClipData）；  
 *   3. 仍无 → 唤起应用后「复制文案到剪贴板」+ 弹框指引用户手动选视频粘贴发布。  
 * 任何分支都不帮用户发布，只帮他跳到发布现场。
 */
object SvShareHelper {

    private const val DOUYIN = "com.ss.android.ugc.aweme"
    private const val KUAISHOU = "com.smile.gifmaker"

    /**
     * List order sets priority: the first installed entry is tried first and is the one launched
     * in Step3.
     */
    private val VIDEO_TARGETS = listOf(
        Target(DOUYIN, "抖音"),
        Target(KUAISHOU, "快手")
    )

    /**
     * @param onLaunched  真正成功拉起目标平台（或系统选择器）后回调。
     */
    fun shareOrFallback(activity: Activity, file: File, caption: String, onLaunched: () -> Unit) {
        // Zero-length files are rejected as well as missing ones, so no share intent ever carries
        // an empty stream.
        if (!file.exists() || file.length() <= 0L) {
            failDialog(activity, caption, "视频文件不存在或为空，请重新生成")
            return
        }

        // getUriForFile throws when the file lies outside the paths configured for this authority;
        // that case ends in failDialog.
        val authority = "${activity.packageName}.fileprovider"
        val uri = try {
            FileProvider.getUriForFile(activity, authority, file)
        } catch (e: Exception) {
            failDialog(activity, caption, "分享文件准备失败：${e.message ?: ""}")
            return
        }

        // filter keeps list order, so with both apps installed the first entry still leads.
        val present = VIDEO_TARGETS.filter { isInstalled(activity, it.pkg) }

        if (present.isEmpty()) {
            // 两个都没装：引导去应用商店
            if (openStore(activity, DOUYIN)) {
                copyCaption(activity, caption)
                toast(activity, "未检测到抖音，已为你打开应用市场；文案已复制")
                return
            }
            failDialog(activity, caption, "未检测到已安装的抖音/快手")
            return
        }

        // 先给所有已安装目标授予读取权限
        for (target in present) {
            // An explicit grant also covers Step3, whose launch intent carries no URI or grant
            // flag. A failure is ignored because the send intents carry their own grant flag and
            // ClipData.
            try {
                activity.grantUriPermission(target.pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) { /* 授权失败不影响后续拉起 */ }
        }

        // Step1：逐个精准拉起（优先抖音）
        for (target in present) {
            val precise = buildSend(uri, caption).setPackage(target.pkg)
            // resolveActivity filters out packages with no matching SEND filter; startQuietly
            // still returns false if the start throws.
            if (canHandle(activity, precise) && startQuietly(activity, precise)) {
                toast(activity, "正在打开${target.label}…")
                onLaunched()
                return
            }
            // 如果 specific mime 不行，再试 video/mp4
            val vm = buildSend(uri, caption, "video/mp4").setPackage(target.pkg)
            // This retry differs only in its concrete MIME type, for apps that declare video/mp4
            // rather than the wildcard.
            if (canHandle(activity, vm) && startQuietly(activity, vm)) {
                toast(activity, "正在打开${target.label}…")
                onLaunched()
                return
            }
        }

        // Step2：精准都拉不起 → 兜底 Chooser（带 TEXT/ClipData）
        val chooserIntent = buildSend(uri, caption)
        // Matches in this app's own package are ignored, so hasChooser is true only when some
        // other app can take the send. A query error counts as false.
        val hasChooser = try {
            // 仅当确有外部处理方时再用 chooser，避免弹出空选择器
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(chooserIntent, 0)
                .any { it.activityInfo.packageName != activity.packageName }
        } catch (_: Throwable) {
            false
        }
        if (hasChooser) {
            // Unlike Step1, no toast is shown here, because the chosen app is not known.
            val chooser = Intent.createChooser(chooserIntent, "选择要发布的平台")
            if (startQuietly(activity, chooser)) {
                onLaunched()
                return
            }
        }

        // Step3：连 chooser 都没有 → 唤起首选目标应用，复制文案 + 指引手动分享
        val fallback = present.first()
        val launch = try {
            // Returns null when the package has no launcher activity, which skips straight to
            // failDialog.
            activity.packageManager.getLaunchIntentForPackage(fallback.pkg)
        } catch (_: Throwable) {
            null
        }
        // The launch intent carries no video, so the user has to pick the file manually; that is
        // why the caption is copied and manualDialog is shown.
        if (launch != null && startQuietly(activity, launch)) {
            copyCaption(activity, caption)
            toast(activity, "已打开${fallback.label}，文案已复制，请手动选择视频粘贴发布")
            manualDialog(activity, fallback.label)
            onLaunched()
            return
        }

        failDialog(activity, caption, "目标应用均无法响应分享请求")
    }

    // ---- Intent / 工具 ----

    private fun buildSend(uri: Uri, caption: String, mime: String = "video/*"): Intent {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            if (caption.isNotEmpty()) {
                putExtra(Intent.EXTRA_TEXT, caption)
                // The title holds at most the first 60 characters: a 100-character caption gives a
                // 60-character title.
                putExtra(Intent.EXTRA_TITLE, caption.take(60))
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets the same intent start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // ClipData：除视频外，把文案也放进 ClipData
        val clip = ClipData.newRawUri("video", uri).apply {
            if (caption.isNotEmpty()) addItem(ClipData.Item(caption))
        }
        i.clipData = clip
        return i
    }

    private fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        // Any exception, including NameNotFoundException for an absent package, counts as not
        // installed.
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: Exception) {
        false
    }

    private fun canHandle(ctx: Context, intent: Intent): Boolean = try {
        intent.resolveActivity(ctx.packageManager) != null
    } catch (_: Exception) {
        false
    }

    /**
     * Returns false instead of throwing, so each caller can fall through to its next step.
     */
    private fun startQuietly(ctx: Context, intent: Intent): Boolean = try {
        ctx.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }

    private fun openStore(ctx: Context, pkg: String): Boolean {
        val candidates = listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")),
            Intent(Intent.ACTION_VIEW, Uri.parse("tmast://appdetails?pname=$pkg")),
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=$pkg")
            )
        )
        // Candidates are tried in order, and the first one that starts wins; the https entry is
        // the last resort.
        for (c in candidates) {
            c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (startQuietly(ctx, c)) return true
        }
        return false
    }

    /** 复制文案到剪贴板。返回是否实际写入。 */
    private fun copyCaption(ctx: Context, caption: String): Boolean {
        // Blank captions, including whitespace-only ones, are never copied; failDialog uses the
        // false result to pick its wording.
        if (caption.isBlank()) return false
        return try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // This replaces whatever is on the clipboard; the first argument is only the clip's
            // label.
            cm.setPrimaryClip(ClipData.newPlainText("青禾安居视频文案", caption))
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun toast(ctx: Context, msg: String) {
        // Errors are swallowed, for example Toast.makeText throwing on a thread without a Looper.
        runCatching { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    }

    /**
     * pkg drives setPackage, the grants and the launch lookup, while label appears only in
     * user-facing text.
     */
    private data class Target(val pkg: String, val label: String)

    // ---- 失败引导：「复制文案 + 指引」 ----

    /**
     * 尝试复制文案，并弹框说明失败原因；文案为空时提示用户去别处复制。
     */
    private fun failDialog(activity: Activity, caption: String, detail: String) {
        /**
         * The copy runs first so the message can say whether it succeeded.
         */
        val copied = copyCaption(activity, caption)

        val sb = StringBuilder()
        sb.append("唤起平台失败，请手动打开抖音，发布文案已复制到剪贴板")
        /**
         * The note also appears for a whitespace-only caption, since copyCaption rejects blank
         * text.
         */
        if (!copied) {
            sb.append("\n\n（本次文案为空，无法复制，请稍后重试或到「作品」页复制）")
        }
        if (detail.isNotBlank()) sb.append("\n\n原因：").append(detail)

        /**
         * The toast comes before the finishing check, so feedback still appears when no dialog can
         * be shown.
         */
        if (copied) toast(activity, "文案已复制到剪贴板")

        /**
         * Showing a dialog on a finishing Activity can fail to attach its window, so only the
         * toast remains.
         */
        if (activity.isFinishing) return
        runCatching {
            AlertDialog.Builder(activity)
                .setTitle("唤起平台失败")
                .setMessage(sb.toString())
                .setPositiveButton("去复制文案") { d, _ ->
                    // “去复制文案”入口：再次确保写入剪贴板并反馈结果
                    if (copyCaption(activity, caption)) {
                        toast(activity, "文案已复制到剪贴板")
                    } else {
                        toast(activity, "文案暂不可用")
                    }
                    d.dismiss()
                }
                .setNegativeButton("关闭") { d, _ -> d.dismiss() }
                .setCancelable(true)
                .show()
        }
    }

    /** 自动拉起失败但已复制文案 → 引导用户在目标应用里手动选视频+粘贴发布。 */
    private fun manualDialog(activity: Activity, label: String) {
        // Same guard as failDialog: no dialog on a finishing Activity.
        if (activity.isFinishing) return
        runCatching {
            AlertDialog.Builder(activity)
                .setTitle("请在${label}里手动发布")
                .setMessage(
                    "已为你打开${label}，文案已复制到剪贴板。\n\n" +
                        "请在${label}里点「+」选择本地视频（相册/Movies/青禾安居），" +
                        "粘贴文案后发布。"
                )
                .setPositiveButton("知道了") { d, _ -> d.dismiss() }
                .setCancelable(true)
                .show()
        }
    }

    // ---- 保存到手机相册/Movies ----

    @Suppress("DEPRECATION")
    fun saveToGallery(ctx: Context, file: File): Boolean {
        return try {
            // RELATIVE_PATH and IS_PENDING exist only from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(
                        MediaStore.Video.Media.RELATIVE_PATH,
                        "${Environment.DIRECTORY_MOVIES}/青禾安居"
                    )
                    // The pending flag hides the row from other apps until the copy finishes and
                    // the flag is cleared below.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                val resolver = ctx.contentResolver
                // A failed insert returns false before anything is written.
                val target = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                // A failed copy deletes the pending row, so no empty or partial video is left behind.
                try {
                    // A null stream becomes an exception through !!, so it takes the same
                    // delete-and-rethrow path, and the outer catch then returns false.
                    resolver.openOutputStream(target)!!.use { out ->
                        FileInputStream(file).use { it.copyTo(out, bufferSize = 64 * 1024) }
                    }
                } catch (e: Throwable) { resolver.delete(target, null, null); throw e }
                // The values are cleared so the update touches only IS_PENDING, not the name or
                // path.
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(target, values, null, null)
            } else {
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "青禾安居"
                )
                // The mkdirs result is ignored; if it fails, opening the output stream throws and
                // the method returns false.
                if (!dir.exists()) dir.mkdirs()
                // An existing file with the same name in that folder is overwritten.
                val target = File(dir, file.name)
                FileInputStream(file).use { input ->
                    FileOutputStream(target).use { output ->
                        input.copyTo(output, bufferSize = 64 * 1024)
                    }
                }
                // The scan runs asynchronously with no callback, so true is returned before
                // indexing completes.
                MediaScannerConnection.scanFile(
                    ctx,
                    arrayOf(target.absolutePath),
                    arrayOf("video/mp4"),
                    null
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
