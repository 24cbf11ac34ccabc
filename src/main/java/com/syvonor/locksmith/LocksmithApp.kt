/*
 * Sets up the process: Session is initialized first, then RingController reconciles the order that
 * was ringing before a restart.
 */
package com.syvonor.locksmith

import android.app.Application
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.core.Session

/** 应用入口：先初始化 [Session]，各页面与广播接收器都从它读取登录态与设置。 */
class LocksmithApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        // 进程重拉后：与服务端对账上次正在提醒的订单
        RingController.reconcileWithServer(this)
    }
}
