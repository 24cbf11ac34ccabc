/*
 * Generic Gson envelope whose data is typed by T and may be null.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 统一响应包装 { code, message, data }
 * code == 0 表示成功
 */
data class ApiResponse<T>(
    @SerializedName("code")    val code: Int = -1,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data")    val data: T? = null,
) {
    /**
     * The default code of -1 leaves ok false.
     */
    val ok: Boolean get() = code == 0
}
