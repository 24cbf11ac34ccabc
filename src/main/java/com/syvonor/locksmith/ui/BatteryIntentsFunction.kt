package com.syvonor.locksmith.ui

import android.content.Context
import android.content.Intent

import com.syvonor.locksmith.push.RomGuide

/**
 * Exposes RomGuide::batteryIntents as a plain Context-to-intents function value.
 */
internal val batteryIntentsCtx: (Context) -> List<Intent> = RomGuide::batteryIntents
