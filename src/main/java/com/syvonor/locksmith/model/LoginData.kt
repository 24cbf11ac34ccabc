package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 登录 / 注册结果：token 与师傅资料。
 */
data class LoginData(
    @SerializedName("token") val token: String? = null,
    @SerializedName("user_info") val userInfo: UserInfo? = null
)
