package com.syvonor.locksmith.ui

import android.content.Context
import android.content.Intent

import com.syvonor.locksmith.push.RomGuide

/**
 * Exposes RomGuide::locationIntents as a plain Context-to-intents function value.
 */
internal val locationIntentsCtx: (Context) -> List<Intent> = RomGuide::locationIntents
