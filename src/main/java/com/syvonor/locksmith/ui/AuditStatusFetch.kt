package com.syvonor.locksmith.ui

import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.model.ApiResponse
import com.syvonor.locksmith.model.AuditStatus

/** 拉一次审核状态（出错返回 null）。 */
internal suspend fun fetchAuditStatus(id: Long): ApiResponse<AuditStatus>? =
    runCatching { ApiClient.service.auditStatus(id) }.getOrNull()
