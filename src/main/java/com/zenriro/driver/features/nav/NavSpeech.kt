/*
 * Speaks navigation prompts through the platform text-to-speech engine, using navigation-guidance
 * audio attributes. Engine setup is asynchronous: `speak` calls made before it reports success
 * keep only the latest text in `pending`. The success callback then applies the language and
 * speaks that text. `shutdown` clears the engine, and later `speak` calls only overwrite
 * `pending`.
 */
package com.zenriro.driver.features.nav

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.zenriro.driver.app.Lang
import java.util.Locale

/** On-device TTS for maneuver instructions. */
class NavSpeech(ctx: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Holds one text at most; each early call replaces the previous one.
     */
    private var pending: String? = null

    var volume: Float = 1f
    var muted: Boolean = false

    init {
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                applyLanguage()
                // Forced, so the stored text still plays even if `muted` was switched on while
                // waiting.
                pending?.let { speak(it, force = true) }
                pending = null
            }
        }
        tts?.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
    }

    private fun applyLanguage() {
        // English maps to US English; every other language maps to Turkish.
        val locale = if (Lang.current == Lang.EN) Locale.US else Locale("tr", "TR")
        val t = tts ?: return
        // A thrown exception counts as missing data, which makes the code fall back to the device
        // locale.
        val status = runCatching { t.setLanguage(locale) }.getOrDefault(TextToSpeech.LANG_MISSING_DATA)
        if (status == TextToSpeech.LANG_MISSING_DATA || status == TextToSpeech.LANG_NOT_SUPPORTED) {
            runCatching { t.setLanguage(Locale.getDefault()) }
        }
    }

    /** Re-apply the chosen locale (call after a language change). */
    fun refreshLanguage() = applyLanguage()

    /** Speak [text]. Muted clips are dropped unless [force]. */
    fun speak(text: String, force: Boolean = false) {
        if (text.isBlank() || (muted && !force)) return
        val t = tts
        if (t == null || !ready) {
            pending = text // engine still initialising — speak once ready
            return
        }
        // `volume` is read on each call, so a change applies to the next utterance.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        runCatching {
            // `QUEUE_FLUSH` cuts off whatever is playing or queued, so the newest prompt wins.
            t.speak(text, TextToSpeech.QUEUE_FLUSH, params, "nav-${System.currentTimeMillis()}")
        }
    }

    /** Stop any utterance in progress. */
    fun stop() {
        runCatching { tts?.stop() }
    }

    fun shutdown() {
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
        // Resetting `ready` sends any later `speak` calls to `pending`.
        ready = false
    }
}
