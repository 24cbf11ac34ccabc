package com.syvonor.locksmith.push

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Permission status layer.
 *
 * Separates the system's current switch state from the app's locally recorded history
 * (visits to settings pages, miss streaks, grant timestamps, "ever enabled" marks).
 * All checks are wrapped so that any failure degrades to a safe result instead of throwing.
 */
object PermissionStatus {

    // ----- Permission keys -----
    const val KEY_AUTOSTART = "autostart"
    const val KEY_NOTIF = "notif"
    const val KEY_FULLSCREEN = "fullscreen"
    const val KEY_OVERLAY = "overlay"
    const val KEY_LOCATION = "location"
    const val KEY_BATTERY = "battery"
    const val KEY_BGPOPUP = "bgpopup"
    const val KEY_LOCKSCREEN = "lockscreen"

    /** Full key list. */
    val ALL_KEYS: List<String> = listOf(
        KEY_NOTIF, KEY_OVERLAY, KEY_AUTOSTART,
        KEY_BGPOPUP, KEY_BATTERY, KEY_FULLSCREEN,
        KEY_LOCATION, KEY_LOCKSCREEN
    )

    /**
     * Hard requirements (blockers): keys whose system switch must be on.
     * The full-screen intent permission only counts as blocking from API 34.
     */
    val BLOCKING_KEYS: List<String>
        get() = buildList {
            add(KEY_NOTIF)
            add(KEY_OVERLAY)
            add(KEY_BATTERY)
            add(KEY_LOCATION)
            // Full-screen belongs to exactly one list. It is blocking from API 34 and advisory
            // below, matching what fullScreenState can read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) add(KEY_FULLSCREEN)
        }

    /**
     * Soft requirements (advisory): keys that are only recommended.
     */
    val ADVISORY_KEYS: List<String>
        get() = buildList {
            add(KEY_AUTOSTART)
            add(KEY_BGPOPUP)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) add(KEY_FULLSCREEN) // Not readable before API 34
            add(KEY_LOCKSCREEN)
        }

    /**
     * BLOCKING_KEYS and ADVISORY_KEYS build a new list on every access, so the API level is
     * checked each time.
     */
    fun isBlocking(key: String): Boolean = key in BLOCKING_KEYS
    fun isAdvisory(key: String): Boolean = key in ADVISORY_KEYS

    // ======================= System state =======================

    /** Current state of a single permission, based on the system's actual switch. Degrades to UNKNOWN on failure. */
    fun stateOf(ctx: Context, key: String): PermState = try {
        // Autostart has no branch here, so its state is always UNKNOWN.
        when (key) {
            KEY_NOTIF -> if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) PermState.GRANTED else PermState.DENIED
            KEY_OVERLAY -> if (Settings.canDrawOverlays(ctx)) PermState.GRANTED else PermState.DENIED
            KEY_LOCATION -> if (hasLocationPermission(ctx)) PermState.GRANTED else PermState.DENIED
            KEY_BATTERY -> if (isIgnoringBatteryOptimizations(ctx)) PermState.GRANTED else PermState.DENIED
            KEY_FULLSCREEN -> fullScreenState(ctx)
            KEY_BGPOPUP -> bgPopupState(ctx)
            KEY_LOCKSCREEN -> lockScreenState(ctx)
            else -> PermState.UNKNOWN
        }
    } catch (_: Throwable) {
        // UNKNOWN never equals GRANTED, so a detection failure on a blocking key counts as a miss.
        PermState.UNKNOWN
    }

    /**
     * Advisory keys always count as completed; all other keys require the system switch to be GRANTED.
     */
    fun isCompleted(ctx: Context, key: String): Boolean = try {
        when {
            // Advisory keys skip the system query entirely, so recordEverEnabled marks every
            // advisory key on its first call.
            isAdvisory(key) -> true
            else -> stateOf(ctx, key) == PermState.GRANTED
        }
    } catch (_: Throwable) {
        false
    }

    /** Whether a key is satisfied on the guide page. */
    fun isSatisfied(ctx: Context, key: String): Boolean = try {
        // This check must stay above the isAdvisory branch. Both keys are advisory, so otherwise a
        // settings visit alone would satisfy them.
        when {
            // Background pop-up and lock-screen display require a real GRANTED result.
            key == KEY_BGPOPUP || key == KEY_LOCKSCREEN -> stateOf(ctx, key) == PermState.GRANTED
            isAdvisory(key) -> isVisitedSettings(ctx, key)   // Other advisory keys count once their settings page was visited
            else -> stateOf(ctx, key) == PermState.GRANTED   // Everything else uses the system switch
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Blocking keys to report as missing.
     *
     * A granted key resets its miss streak and records the grant time. A denied key increments its
     * miss streak and records the miss time; it is reported once the streak reaches 2, unless all
     * permissions were confirmed before and this key has a recorded grant time.
     */
    fun missingKeys(ctx: Context): List<String> {
        val missing = ArrayList<String>()
        // Read once per pass, so a confirmation stored during the loop only takes effect on the
        // next call.
        val guideConfirmed = isAllConfirmed(ctx)
        // Every key updated in one pass gets the same timestamp.
        val now = System.currentTimeMillis()
        for (key in BLOCKING_KEYS) {
            val sysGranted = systemGranted(ctx, key)
            var cnt = 0
            // Two consecutive misses are needed before a key is reported. For example, denied on
            // the first pass gives streak 1 and no report, and denied a minute later gives streak 2
            // and a report. One granted pass in between resets the streak to 0. While the full
            // confirmation and a grant time both exist, a denied key is never reported, however
            // long its streak gets.
            val report = if (sysGranted) {
                setMissCount(ctx, key, 0); setGrantedAt(ctx, key, now)   // Reset the streak and record the grant time
                false
            } else {
                // The streak is persisted, so it builds up across separate calls, not within one
                // call. After the first miss, calls within MISS_GAP_MS of the last counted miss
                // (the hall checks several times per resume) don't count again.
                cnt = missCount(ctx, key); if (cnt == 0 || now - missAt(ctx, key) >= MISS_GAP_MS) { cnt += 1; setMissCount(ctx, key, cnt); setMissAt(ctx, key, now) }
                // A previous grant after full confirmation suppresses the report
                val guideEvidence = guideConfirmed && grantedAt(ctx, key) > 0L
                !guideEvidence && cnt >= 2
            }
            // grantedAt is read after this pass's write, so a granted key always logs
            // grantedAt=true. cnt stays 0 for granted keys.
            Log.i(TAG, "[perm] missing_check key=$key sys=$sysGranted streak=$cnt confirmed=$guideConfirmed grantedAt=${grantedAt(ctx, key)>0} -> report=$report")
            if (report) missing.add(key)
        }
        Log.i(TAG, "[perm] missing_check -> missing=[${missing.joinToString(",")}]")
        // Keys come back in BLOCKING_KEYS order, and the list is empty when nothing is reported.
        return missing
    }

    /** Advisory keys that are not yet satisfied. */
    fun unconfirmedAdvisoryKeys(ctx: Context): List<String> =
        ADVISORY_KEYS.filter { !isSatisfied(ctx, it) }

    /** Always allowed below API 34; from API 34 the full-screen intent permission must be granted. */
    fun canUseFullScreenIntent(ctx: Context): Boolean = try {
        // Short-circuits, so fullScreenState is never called below API 34.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                fullScreenState(ctx) == PermState.GRANTED
    } catch (_: Throwable) {
        false
    }

    /** Localized display name of the key. */
    fun displayName(key: String): String = when (key) {
        KEY_NOTIF -> "通知权限"
        KEY_FULLSCREEN -> "全屏通知"
        KEY_AUTOSTART -> "自启动"
        KEY_OVERLAY -> "悬浮窗"
        KEY_LOCATION -> "定位"
        KEY_BATTERY -> "电池优化白名单"
        KEY_BGPOPUP -> "后台弹出界面"
        KEY_LOCKSCREEN -> "锁屏显示"
        else -> key
    }

    /**
     * Whether the key's state can be detected automatically.
     * Background pop-up, autostart and lock-screen display cannot; full-screen only from API 34.
     */
    fun isAutoDetectable(key: String): Boolean = when (key) {
        // These keys have no readable switch, so any UI can only rely on visits or AppOps results.
        KEY_BGPOPUP, KEY_AUTOSTART, KEY_LOCKSCREEN -> false
        KEY_FULLSCREEN -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        else -> true
    }

    /** Whether the user has opened the settings page for this key. */
    fun isVisitedSettings(ctx: Context, key: String): Boolean = try {
        // The application context keeps the prefs independent of the caller's lifecycle.
        ctx.applicationContext.getSharedPreferences(PREFS_VISIT, Context.MODE_PRIVATE).getBoolean(K_VISITED_PREFIX + key, false)
    } catch (_: Throwable) {
        false
    }

    /** Records that the settings page for this key was opened. */
    fun markVisitedSettings(ctx: Context, key: String) {
        try {
            ctx.applicationContext.getSharedPreferences(PREFS_VISIT, Context.MODE_PRIVATE)
                .edit().putBoolean(K_VISITED_PREFIX + key, true).apply()
        } catch (_: Throwable) {
            // Ignore
        }
    }

    // ======================= "Ever enabled" marks =======================

    /** Whether this key has ever been marked as enabled. */
    fun isEverEnabled(ctx: Context, key: String): Boolean = try {
        ctx.applicationContext.getSharedPreferences(PREFS_EVER, Context.MODE_PRIVATE).getBoolean(K_EVER_PREFIX + key, false)
    } catch (_: Throwable) { false }

    /** Mark this key as "ever enabled". */
    fun markEverEnabled(ctx: Context, key: String) {
        try {
            ctx.applicationContext.getSharedPreferences(PREFS_EVER, Context.MODE_PRIVATE)
                .edit().putBoolean(K_EVER_PREFIX + key, true).apply()
        } catch (_: Throwable) { }
    }

    /**
     * Marks every key that is currently completed as "ever enabled".
     * Marks are only ever set, never cleared.
     */
    fun recordEverEnabled(ctx: Context) {
        try {
            for (key in ALL_KEYS) {
                // Marks are additive. A key that later turns off keeps its mark.
                if (isCompleted(ctx, key)) markEverEnabled(ctx, key)
            }
        } catch (_: Throwable) { }
    }

    private fun memPrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_MEM, Context.MODE_PRIVATE)

    private fun confirmPrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_CONFIRM, Context.MODE_PRIVATE)

    /** Read the number of consecutive misses. */
    private fun missCount(ctx: Context, key: String): Int = try { memPrefs(ctx).getInt(K_MISS_PREFIX + key, 0) } catch (_: Throwable) { 0 }
    /** Store the number of consecutive misses. */
    private fun setMissCount(ctx: Context, key: String, v: Int) { try { memPrefs(ctx).edit().putInt(K_MISS_PREFIX + key, v).apply() } catch (_: Throwable) {} }
    /** Read the time of the last miss. */
    private fun missAt(ctx: Context, key: String): Long = try { memPrefs(ctx).getLong(K_MISS_AT_PREFIX + key, 0L) } catch (_: Throwable) { 0L }
    /** Store the time of the last miss. */
    private fun setMissAt(ctx: Context, key: String, v: Long) { try { memPrefs(ctx).edit().putLong(K_MISS_AT_PREFIX + key, v).apply() } catch (_: Throwable) {} }
    /** Read the time the key was last seen granted (0 if never). */
    private fun grantedAt(ctx: Context, key: String): Long = try { memPrefs(ctx).getLong(K_GRANTED_AT_PREFIX + key, 0L) } catch (_: Throwable) { 0L }
    /** Store the time the key was last seen granted. */
    private fun setGrantedAt(ctx: Context, key: String, v: Long) { try { memPrefs(ctx).edit().putLong(K_GRANTED_AT_PREFIX + key, v).apply() } catch (_: Throwable) {} }
    /** Whether the system currently reports the key as granted. */
    fun systemGranted(ctx: Context, key: String): Boolean = stateOf(ctx, key) == PermState.GRANTED

    /** Records that all permissions were confirmed, with a timestamp. */
    fun confirmAllGranted(ctx: Context) {
        try {
            // apply() writes asynchronously. An immediate isAllConfirmed sees the value through
            // the in-memory prefs.
            confirmPrefs(ctx).edit()
                .putBoolean(K_ALL_CONFIRMED, true)
                .putLong(K_ALL_CONFIRMED_AT, System.currentTimeMillis())
                .apply()
        } catch (_: Throwable) {}
    }

    /** Whether the full confirmation has been recorded. */
    fun isAllConfirmed(ctx: Context): Boolean = try {
        confirmPrefs(ctx).getBoolean(K_ALL_CONFIRMED, false)
    } catch (_: Throwable) { false }

    /** One-line note on system state and local history (for logs). */
    fun localNote(ctx: Context, key: String): String {
        return try {
            val sys = systemGranted(ctx, key)
            val lastAt = grantedAt(ctx, key)
            val streak = missCount(ctx, key)
            when {
                // System state wins. A granted key shows no history even if it has a miss time
                // stored.
                sys -> "系统=已开启｜本地=确认过"
                lastAt > 0L -> "系统=未开启｜本地=曾开启(确认过)｜连续未开启 $streak 次"
                else -> "系统=未开启｜本地=从未开启"
            }
        } catch (_: Throwable) { "系统=未知｜本地=未知" }
    }

    // ======================= Private: system detection =======================

    private fun hasLocationPermission(ctx: Context): Boolean = try {
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) {
        false
    }

    private fun isIgnoringBatteryOptimizations(ctx: Context): Boolean = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not whitelisted.
        pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false
    } catch (_: Throwable) {
        false
    }

    private fun fullScreenState(ctx: Context): PermState =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                // A missing NotificationManager yields DENIED rather than UNKNOWN.
                if (nm != null && nm.canUseFullScreenIntent()) PermState.GRANTED else PermState.DENIED
            } catch (_: Throwable) {
                PermState.UNKNOWN
            }
        } else {
            // Below API 34 full-screen is advisory. isCompleted treats it as done, while
            // isSatisfied requires a settings visit.
            PermState.UNKNOWN // Not readable before API 34
        }

    /** Background activity start, read through AppOps (API 29+). */
    private fun bgPopupState(ctx: Context): PermState =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below API 29 this op is not read at all, so the key stays UNKNOWN and is never
            // satisfied.
            appOpsCheck(ctx, "android:background_start_activity")
        } else {
            PermState.UNKNOWN
        }

    /** Lock-screen display, read through AppOps. */
    private fun lockScreenState(ctx: Context): PermState =
        appOpsCheck(ctx, "android:show_when_locked")

    /**
     * AppOps mapping:
     * MODE_ALLOWED → GRANTED; MODE_IGNORED / MODE_ERRORED → DENIED; any other mode → UNKNOWN.
     */
    private fun appOpsCheck(ctx: Context, op: String): PermState = try {
        val aom = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return PermState.UNKNOWN
        val uid = ctx.applicationInfo?.uid ?: return PermState.UNKNOWN
        // The NoThrow variant returns a mode instead of raising a SecurityException. Anything else
        // thrown falls to the catch below and gives UNKNOWN.
        when (aom.checkOpNoThrow(op, uid, ctx.packageName)) {
            AppOpsManager.MODE_ALLOWED -> PermState.GRANTED
            // MODE_DEFAULT ends up as UNKNOWN, which leaves background pop-up and lock-screen
            // unsatisfied in isSatisfied.
            AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_IGNORED -> PermState.DENIED
            else -> PermState.UNKNOWN   // MODE_DEFAULT and other modes
        }
    } catch (_: Throwable) {
        PermState.UNKNOWN
    }

    private const val TAG = "PermStatus"
    /** A further miss counts only this long after the last counted one. */
    private const val MISS_GAP_MS = 60_000L
    /**
     * Each kind of record has its own file, so clearing one leaves the others intact.
     */
    private const val PREFS_MEM = "locksmith_perm_mem"       // Miss streaks and timestamps
    private const val PREFS_CONFIRM = "locksmith_perm_confirm" // Full confirmation
    private const val PREFS_EVER = "locksmith_perm_ever"     // "Ever enabled" marks
    private const val PREFS_VISIT = "locksmith_perm_visit"   // Settings page visits
    private const val K_VISITED_PREFIX = "visited_"
    private const val K_MISS_PREFIX = "miss_"
    /**
     * "miss_" is also a prefix of "miss_at_". Keys stay distinct only because no permission key
     * starts with "at_".
     */
    private const val K_MISS_AT_PREFIX = "miss_at_"
    /** Last time the key was seen granted. */
    private const val K_GRANTED_AT_PREFIX = "granted_at_"

    /** "Ever enabled" mark; only set by markEverEnabled. */
    private const val K_EVER_PREFIX = "ever_"
    private const val K_ALL_CONFIRMED = "all_confirmed"
    private const val K_ALL_CONFIRMED_AT = "all_confirmed_at"
}
