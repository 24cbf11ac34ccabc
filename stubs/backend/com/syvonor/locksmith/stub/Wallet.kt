// Stand-in backend: the wallet, fees charged by accepted orders, membership and recharge orders.
package com.syvonor.locksmith.stub

fun Backend.installWallet() {
}

/** The lead fee charged to [a] for accepting [o], taken from the fee balance; returns the amount. */
fun Backend.chargeAcceptFee(a: Account, o: Order): Double = 0.0
