/*
 * Phone makers that RomGuide distinguishes, each with a Chinese display label.
 */
package com.syvonor.locksmith.push

enum class RomVendor(val label: String) {
    XIAOMI("小米"),
    HUAWEI("华为"),
    HONOR("荣耀"),
    OPPO("OPPO"),
    VIVO("vivo"),
    OTHER("其他品牌")
}
