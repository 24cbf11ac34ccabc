package com.syvonor.locksmith.shortvideo

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers for the short-video tests: views of screens built in code, the clipboard, other apps. */
object SvKit {
    val app get() = RuntimeEnvironment.getApplication()

    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The view whose text is exactly [text] (the first one, in layout order). */
    fun <T : TextView> byText(root: View, text: String): T =
        @Suppress("UNCHECKED_CAST")
        (all(root).first { it is TextView && it.text.toString() == text } as T)

    fun textOf(root: View): List<String> = all(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun clip(): String? =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    /** Installs another app with a launcher entry and, if [share], an activity taking shared videos. */
    fun install(pkg: String, share: Boolean, launcher: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        if (launcher) filter(ComponentName(pkg, "$pkg.Main"), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        if (share) filter(ComponentName(pkg, "$pkg.Share"), IntentFilter(Intent.ACTION_SEND).apply { addDataType("video/*") })
    }

    /** FileProvider keeps its roots per authority in a static cache, but each test has its own files dir. */
    fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    fun filter(c: ComponentName, f: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        f.addCategory(Intent.CATEGORY_DEFAULT)
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, f)
    }
}
