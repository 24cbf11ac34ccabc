package com.syvonor.locksmith.model

/** v2 高清模板视频（区域在外层 Sv2HqList.district 给出）：与 v1 的 [SvHqVideo] 是同一个模型。 */
typealias Sv2Hq = SvHqVideo
