/*
 * Shows a fixed step-by-step guide to the phone settings that keep the app running in the
 * background and let its order page open over the lock screen. onCreate inflates the layout, wires
 * the back button to finish, and puts the text from buildGuide into the body view.
 */
package com.syvonor.locksmith.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonor.locksmith.R

/**
 * 保活设置教程页（华为 / 小米）
 *
 * 说明：使用 activity_keepalive_guide.xml 中的 @+id/tvBody、@+id/btnBack，
 * 并给 tvBody 写入下面 buildGuide() 的长文本，按机型给出逐步指引。
 */
class KeepAliveGuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain btnBack and tvBody, or the calls below fail on a null view.
        setContentView(R.layout.activity_keepalive_guide)

        // 返回按钮
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // 把完整指引文本写入正文区
        findViewById<TextView>(R.id.tvBody).text = buildGuide()
    }

    /**
     * Returns one constant raw string with two device sections of five numbered steps each, plus
     * closing tips. The raw literal keeps its line breaks and leading spaces exactly as typed, so
     * changing the guide means editing this text.
     */
    private fun buildGuide(): String = """【华为手机（EMUI / HarmonyOS）保活设置指引】

1. 关闭电池优化 / 允许后台运行
  路径：设置 → 应用和服务 → 应用管理 → 云启门锁 → 耗电详情 → 启动管理 → 选择「手动管理」，允许「自启动」「关联启动」「后台活动」。
  或：设置 → 电池 → 应用启动管理 → 找到「云启门锁」→ 关闭「自动管理」→ 逐项允许自启动、关联启动、后台活动。

2. 开启自启动
  路径：设置 → 应用和服务 → 应用启动管理 → 找到「云启门锁」→ 关闭「自动管理」→ 打开「允许自启动」开关。

3. 后台卡片加锁（后台锁定/加锁）
  打开最近任务（从屏幕底部上滑并停顿）→ 找到「云启门锁」的任务卡片 → 下拉卡片或点击卡片右上角锁图标 → 加锁（出现锁标志即锁定成功）。

4. 定位权限设置为「始终允许」
  路径：设置 → 应用和服务 → 权限管理 → 位置信息 → 找到「云启门锁」→ 选择「始终允许」。

5. 锁屏弹出抢单弹窗需要开启「全屏通知（锁屏显示）」+「后台弹出界面」
  路径：设置 → 通知 → 应用通知管理 → 云启门锁 → 打开「全屏通知 / 锁屏通知」；
  路径：设置 → 应用和服务 → 应用启动管理 → 云启门锁 → 允许「后台活动 / 后台弹出界面」。


【小米手机（MIUI / HyperOS）保活设置指引】

1. 关闭电池优化 / 允许后台运行
  路径：设置 → 省电与电池 → 应用智能省电 → 找到「云启门锁」→ 选择「无限制」。

2. 开启自启动
  路径：设置 → 应用设置 → 授权管理 → 自启动管理 → 打开「云启门锁」的自启动开关。

3. 后台卡片加锁（后台锁定/加锁）
  打开最近任务（从屏幕底部上滑并停顿）→ 找到「云启门锁」的任务卡片 → 长按卡片或下拉卡片 → 点击「锁定」（锁图标）→ 加锁成功。

4. 定位权限设置为「始终允许」
  路径：设置 → 应用设置 → 应用管理 → 云启门锁 → 权限管理 → 定位 → 选择「始终允许」。

5. 锁屏弹出抢单弹窗需要开启「全屏通知（锁屏显示）」+「后台弹出界面」
  路径：设置 → 通知与控制中心 → 应用通知管理 → 云启门锁 → 打开「全屏通知 / 锁屏通知」；
  路径：设置 → 应用设置 → 应用管理 → 云启门锁 → 其他权限 → 打开「后台弹出界面」。
  说明：这两项是小米/红米「锁屏弹出抢单页」的硬性前提、缺一不可——不开「锁屏显示」则锁屏只响铃不亮屏、不弹抢单页；不开「后台弹出界面」则应用在后台/锁屏下无法主动拉起抢单界面，都会直接漏单。


温馨提示：
· 不同系统版本菜单名称略有差异，按本机实际菜单逐项操作即可。
· 完成上述设置后，回到「权限状态检查」页可重新检测各项权限是否已开启。"""
}
