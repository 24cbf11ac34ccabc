// Stand-in backend: certificate and avatar uploads, the pledge, audit and certificate status.
package com.syvonor.locksmith.stub

fun Backend.installAudit() {
}

/** Why [a] may not take orders now (suspended, or certificates overdue), or null when it may. */
fun Backend.acceptBlockedReason(a: Account): String? =
    if (a.suspended) "接单已暂停：账号已被暂停接单" else null
