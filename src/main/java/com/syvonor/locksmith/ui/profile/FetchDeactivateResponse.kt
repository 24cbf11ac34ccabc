package com.syvonor.locksmith.ui.profile

import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.ApiResponse

/**
 * 调用注销接口，body 仅传 password。
 */
suspend fun fetchDeactivateResponse(password: String): ApiResponse<Any?> =
    ApiClient.service.locksmithDeactivate(mapOf("password" to password))
