/*
 * Opens turn-by-turn navigation to a customer location. It tries a fixed list of map intents in
 * order and starts the first one that launches. A toast is shown when coordinates are missing or
 * nothing launches. navigate builds all five intents up front.
 */
package com.syvonor.locksmith.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * 跳转到第三方导航 App：高德 → 百度 → 腾讯 → 系统默认 → 高德网页版兜底。
 *
 * 任何异常都吞掉，逐个尝试下一种方式——单纯导航不应让 App 崩溃。
 */
object NavLauncher {
    private const val SRC = "demoapp"

    fun navigate(ctx: Context, lat: Double, lng: Double, name: String?, address: String?) {
        // A coordinate of exactly 0.0 on either axis is treated as absent.
        if (lat == 0.0 || lng == 0.0) {
            toast(ctx, "该订单缺少客户坐标，无法导航")
            return
        }
        // Encoded, so that a space, &, # or | in a name or address stays part of the destination.
        val poiName = Uri.encode(name?.takeIf { it.isNotBlank() } ?: address?.takeIf { it.isNotBlank() } ?: "客户位置")

        // 1) 高德地图
        val gaode = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("androidamap://navi?sourceApplication=$SRC&poiname=$poiName&lat=$lat&lon=$lng&dev=0&style=2")
            setPackage("com.autonavi.minimap")
        }
        // 2) 百度地图
        val baidu = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("baidumap://map/direction?destination=latlng:$lat,$lng|name:$poiName&mode=driving&src=android.$SRC")
            setPackage("com.baidu.BaiduMap")
        }
        // 3) 腾讯地图
        val qq = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("qqmap://map/routeplan?type=drive&to=$poiName&tocoord=$lat,$lng&referer=$SRC")
            setPackage("com.tencent.map")
        }
        // 4) 系统默认 geo（任意支持 geo: 的导航 App）
        val geo = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("geo:$lat,$lng?q=$lat,$lng($poiName)")
        }
        // 5) 高德网页版兜底
        val web = Intent(Intent.ACTION_VIEW).apply {
            // This URL puts longitude before latitude, unlike the other four.
            data = Uri.parse("https://uri.amap.com/navigation?to=$lng,$lat,$poiName&mode=car&coordinate=gaode&callnative=1")
        }

        // Intents bound to a package skip the resolve check. If that app is not installed,
        // startActivity throws and the catch moves on to the next entry. The geo and web intents
        // are first checked with resolveActivity.
        for (intent in listOf(gaode, baidu, qq, geo, web)) {
            try {
                // 未指定包名的 intent 先确认有可处理的 Activity
                if (intent.component == null && intent.`package` == null &&
                    intent.resolveActivity(ctx.packageManager) == null
                ) continue
                ctx.startActivity(intent)
                return
            } catch (_: Throwable) { /* try next */ }
        }
        toast(ctx, "未找到可用的地图应用，请先安装高德/百度/腾讯地图")
    }

    private fun toast(ctx: Context, msg: String) {
        // Any failure to show the toast is ignored, so navigate itself does not throw from here.
        try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() } catch (_: Throwable) {}
    }
}
