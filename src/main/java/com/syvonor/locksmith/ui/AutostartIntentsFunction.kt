package com.syvonor.locksmith.ui

import android.content.Context
import android.content.Intent

import com.syvonor.locksmith.push.RomGuide

/**
 * Exposes RomGuide::autostartIntents as a plain Context-to-intents function value.
 */
internal val autostartIntentsCtx: (Context) -> List<Intent> = RomGuide::autostartIntents
