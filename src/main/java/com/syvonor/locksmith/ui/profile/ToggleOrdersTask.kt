/*
 * Sends the order-acceptance choice to the server and brings local state in line with the reply.
 * If the server accepts, the flag is stored in Session, KeepAliveService is resynced and a toast
 * confirms. If the server rejects it or the call throws, the fragment's switch is flipped back and
 * a toast is shown.
 */
package com.syvonor.locksmith.ui.profile

import android.widget.Toast
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.model.ApiResponse
import com.syvonor.locksmith.push.KeepAliveService

internal class ToggleOrdersTask(
    private val accept: Boolean,
    private val fragment: ProfileFragment
) {
    /**
     * requireContext throws if the fragment is detached when the reply arrives, so this needs an
     * attached fragment.
     */
    suspend operator fun invoke() {
        runCatching { ApiClient.service.toggleOrders(mapOf("accept" to accept)) }
            .onSuccess { resp ->
                if (resp.ok) {
                    // Session changes only after the server confirms, so a rejected or failed call
                    // keeps the previous flag.
                    Session.acceptOrders = accept
                    // Failures while syncing the keep-alive service are ignored
                    runCatching { KeepAliveService.syncWithState(fragment.requireContext()) }
                    Toast.makeText(
                        fragment.requireContext(), if (accept) "已开启接单" else "已关闭接单", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Server rejected the change: put the switch back
                    fragment.swAccept.isChecked = !accept
                    Toast.makeText(
                        fragment.requireContext(), resp.message ?: "操作失败", Toast.LENGTH_SHORT
                    ).show()
                }
            }.onFailure {
                // Any exception from toggleOrders ends up here, and the switch is reverted just as
                // it is for a server rejection.
                fragment.swAccept.isChecked = !accept
                Toast.makeText(fragment.requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
            }
    }
}
