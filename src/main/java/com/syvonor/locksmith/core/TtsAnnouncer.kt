/*
 * Speaks order announcements through a lazily created TextToSpeech engine. Text that arrives
 * before the engine is ready is kept in pending, which holds only the latest text. The init
 * callback speaks that text on success or drops it on failure. shutdown resets all fields, so the
 * next announce builds a new engine.
 */
package com.syvonor.locksmith.core

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * 接单语音播报（系统 TextToSpeech）。仅在 [Session.ttsEnabled] 时播报；
 * 引擎未就绪时先记下最后一句，就绪后补播。
 */
object TtsAnnouncer {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun ensureInit(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts?.language = Locale.CHINA
                pending?.let { speak(it) }
            }
            pending = null
        }
    }

    fun announce(ctx: Context, text: String) {
        if (!Session.ttsEnabled || text.isBlank()) return
        ensureInit(ctx)
        if (ready) speak(text) else pending = text
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH cuts off any announcement still playing.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "order_announce")
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
        pending = null
    }
}
