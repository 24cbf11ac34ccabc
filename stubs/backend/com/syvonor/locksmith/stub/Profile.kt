// Stand-in backend: bindings, incentive and contribution.
package com.syvonor.locksmith.stub

fun Backend.installProfile() {
}
