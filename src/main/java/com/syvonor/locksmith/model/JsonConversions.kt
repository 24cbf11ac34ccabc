/*
 * Three parallel Gson extensions read a nullable element as Int, Double or Boolean. Each wraps its
 * whole body in a try, so whatever throws while reading returns the caller's default instead of
 * propagating.
 */
package com.syvonor.locksmith.model

import com.google.gson.JsonElement

// Lenient conversions: numbers, numeric strings and booleans are accepted; anything else yields the default.
fun JsonElement?.jsonToInt(default: Int): Int {
    return try {
        val v = this ?: return default
        if (v.isJsonNull) return default
        // Gson's asJsonPrimitive throws on arrays and objects; the catch below turns that into the
        // default.
        val p = v.asJsonPrimitive
        when {
            p.isNumber -> p.asInt
            // " 42 " is trimmed to 42, while "4.5" fails toIntOrNull and gives the default.
            p.isString -> p.asString.trim().toIntOrNull() ?: default
            p.isBoolean -> if (p.asBoolean) 1 else 0
            else -> default
        }
    } catch (_: Exception) {
        default
    }
}

fun JsonElement?.jsonToDouble(default: Double): Double {
    return try {
        val v = this ?: return default
        if (v.isJsonNull) return default
        val p = v.asJsonPrimitive
        when {
            p.isNumber -> p.asDouble
            p.isString -> p.asString.trim().toDoubleOrNull() ?: default
            p.isBoolean -> if (p.asBoolean) 1.0 else 0.0
            else -> default
        }
    } catch (_: Exception) {
        default
    }
}

fun JsonElement?.jsonToBool(default: Boolean): Boolean {
    return try {
        val v = this ?: return default
        if (v.isJsonNull) return default
        val p = v.asJsonPrimitive
        when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asInt != 0
            p.isString -> {
                val s = p.asString.trim()
                // Any other string, such as "yes" or "0", gives false rather than the default.
                s == "1" || s.equals("true", true)
            }
            else -> default
        }
    } catch (_: Exception) {
        default
    }
}
