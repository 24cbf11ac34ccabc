package com.syvonor.locksmith.ui

import android.content.Context
import android.content.Intent

import com.syvonor.locksmith.push.RomGuide

// 把 RomGuide::notificationIntents 绑到变量上。
internal val notificationIntentsCtx: (Context) -> List<Intent> = RomGuide::notificationIntents
