/*
 * Supplies the current process id and the process name, both recomputed on every read, for tagging
 * log lines.
 */
package com.syvonor.locksmith.core

import android.app.Application
import android.os.Build
import java.io.FileInputStream

/** 当前进程信息，用于日志标注。 */
object ProcInfo {
    val pid: Int get() = android.os.Process.myPid()
    val name: String
        get() = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                // The cmdline file holds NUL-separated arguments, so the text before the first NUL
                // is the process name; a blank result becomes "?".
                FileInputStream("/proc/self/cmdline").use { String(it.readBytes(), Charsets.UTF_8) }
                    .substringBefore('\u0000').ifBlank { "?" }
            }
        }.getOrDefault("?")
}
