package com.syvonor.locksmith.ui.profile

import com.google.gson.JsonObject
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.ApiResponse

/** 拉取我的链接 */
suspend fun fetchMyLink(): ApiResponse<JsonObject> =
    ApiClient.service.sv3MyLink()
