package com.syvonor.locksmith.ui

import android.content.Context
import android.content.Intent

import com.syvonor.locksmith.push.RomGuide

/**
 * Exposes RomGuide::backgroundPopupIntents as a plain Context-to-intents function value.
 */
internal val backgroundPopupIntentsCtx: (Context) -> List<Intent> = RomGuide::backgroundPopupIntents
