package com.syvonor.locksmith.ui

import com.syvonor.locksmith.core.CertStatusRepo
import com.syvonor.locksmith.model.CertStatusData

/**
 * 协程内拉一次证书状态。runCatching 吞掉异常返回 null。
 */
internal suspend fun fetchCertStatus(): CertStatusData? = runCatching { CertStatusRepo.fetch() }.getOrNull()
