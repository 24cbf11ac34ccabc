// Stand-in backend: its district table (codes as the app's built-in table gives them, plus a centre
// point each), and the mapping of a location to the nearest district.
package com.syvonor.locksmith.stub

data class Place(val code: String, val name: String)

data class District(
    val provinceCode: String, val province: String,
    val cityCode: String, val city: String,
    val code: String, val name: String,
    val lat: Double, val lng: Double,
) {
    fun json() = mapOf("province" to province, "city" to city, "district" to name, "adcode" to code)
}

val DISTRICTS = listOf(
    District("110000", "北京市", "110100", "北京市", "110101", "东城区", 39.928, 116.416),
    District("110000", "北京市", "110100", "北京市", "110102", "西城区", 39.912, 116.366),
    District("110000", "北京市", "110100", "北京市", "110105", "朝阳区", 39.921, 116.443),
    District("110000", "北京市", "110100", "北京市", "110108", "海淀区", 39.959, 116.298),
    District("440000", "广东省", "440100", "广州市", "440104", "越秀区", 23.129, 113.267),
    District("440000", "广东省", "440100", "广州市", "440106", "天河区", 23.125, 113.361),
    District("440000", "广东省", "440300", "深圳市", "440304", "福田区", 22.522, 114.055),
    District("440000", "广东省", "440300", "深圳市", "440305", "南山区", 22.531, 113.930),
    District("330000", "浙江省", "330100", "杭州市", "330106", "西湖区", 30.260, 120.130),
    District("330000", "浙江省", "330100", "杭州市", "330108", "滨江区", 30.208, 120.212),
    District("330000", "浙江省", "330200", "宁波市", "330203", "海曙区", 29.859, 121.551),
    District("330000", "浙江省", "330200", "宁波市", "330212", "鄞州区", 29.817, 121.547),
)

/** Level 1: provinces; level 2: the cities of a province; level 3: the districts of a city. */
fun districtChildren(level: Int, parent: String): List<Place> = when (level) {
    1 -> DISTRICTS.map { Place(it.provinceCode, it.province) }
    2 -> DISTRICTS.filter { it.provinceCode == parent }.map { Place(it.cityCode, it.city) }
    3 -> DISTRICTS.filter { it.cityCode == parent }.map { Place(it.code, it.name) }
    else -> emptyList()
}.distinct()

fun nearestDistrict(lat: Double, lng: Double): District =
    DISTRICTS.minBy { (it.lat - lat) * (it.lat - lat) + (it.lng - lng) * (it.lng - lng) }
