/*
 * Sends the device position to the server and passes the returned district to DistrictRepo.
 * requestAndReport checks login and permissions and asks for them through the Activity when they
 * are missing. onPermissionResult re-enters requestAndReport once any permission is granted.
 * locate prefers the newest last-known fix across enabled providers and asks for a single fresh
 * update only when there is none. report posts the position on an IO coroutine.
 */
package com.syvonor.locksmith.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 定位上报：有定位权限时取设备位置，POST report-location，并用返回的片区更新 [DistrictRepo]。
 * 无权限时（传入 Activity 的情况下）以请求码 [REQ_CODE] 申请，结果由 Activity 转给 [onPermissionResult]。
 */
object LocationReporter {
    const val REQ_CODE = 200

    fun hasFinePermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasAnyPermission(ctx: Context): Boolean = hasFinePermission(ctx) ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    fun requestAndReport(activity: Activity?) {
        // Without an Activity the app context is used for the check, and a missing permission
        // simply ends the call because no dialog can be shown.
        val ctx: Context = activity ?: Session.appContext
        if (!Session.isLoggedIn) return
        if (!hasAnyPermission(ctx)) {
            activity?.let {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    REQ_CODE,
                )
            }
            return
        }
        locate(ctx.applicationContext)
    }

    fun onPermissionResult(activity: Activity, grantResults: IntArray) {
        // Either fine or coarse is enough; a full denial stops here, so the permission request
        // does not loop.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) requestAndReport(activity)
    }

    @SuppressLint("MissingPermission")
    private fun locate(app: Context) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val providers = lm.getProviders(true)
        // Providers that throw or have no fix are dropped, and the fix with the largest timestamp
        // wins.
        val last = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        if (last != null) {
            report(last)
            return
        }
        // The first enabled provider supplies the fresh fix; with no enabled provider nothing is
        // reported.
        val provider = providers.firstOrNull() ?: return
        @Suppress("DEPRECATION")
        runCatching { lm.requestSingleUpdate(provider, { report(it) }, Looper.getMainLooper()) }
    }

    private fun report(loc: Location) {
        CoroutineScope(Dispatchers.IO).launch {
            val resp = ApiClient.safe {
                ApiClient.service.reportLocation(mapOf("lat" to loc.latitude, "lng" to loc.longitude))
            }
            val d = resp.data
            if (resp.ok && d != null) DistrictRepo.updateFromReport(d)
        }
    }
}
