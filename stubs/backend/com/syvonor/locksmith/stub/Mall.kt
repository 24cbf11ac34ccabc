// Stand-in backend: the supplier mall.
package com.syvonor.locksmith.stub

fun Backend.installMall() {
}
