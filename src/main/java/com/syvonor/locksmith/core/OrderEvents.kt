/*
 * Holds callbacks that notifyNewOrder and notifyChanged run synchronously on the caller's thread.
 * The copy-on-write list lets listeners unregister during a dispatch.
 */
package com.syvonor.locksmith.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 极简事件总线：工单有变化时调用 notifyNewOrder() / notifyChanged()，
 * 已注册的监听器据此刷新数据。
 *
 * 调用方在生命周期结束时应通过 [unregister] 移除监听器。
 */
object OrderEvents {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun register(listener: () -> Unit) { listeners.add(listener) }
    fun unregister(listener: () -> Unit) { listeners.remove(listener) }

    fun notifyNewOrder() {
        listeners.forEach { it() }
    }

    fun notifyChanged() = notifyNewOrder()
}
