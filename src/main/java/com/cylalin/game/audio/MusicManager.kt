/*
 * Plays the bundled tracks in a loop on one process-wide MediaPlayer and moves to the next track
 * when one finishes. Activities report start and stop, so music resumes when the first becomes
 * visible and pauses when none is. The on/off choice is saved in shared preferences. Nothing plays
 * or saves until init supplies a context.
 */
package com.cylalin.game.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import com.cylalin.game.R

/**
 * Process-wide background music, cycling through the bundled tracks.
 */
object MusicManager {

    private const val PREFS = "cylalin_prefs"
    private const val KEY_ENABLED = "music_enabled"

    private val tracks = intArrayOf(
        R.raw.music_temple,
        R.raw.music_sekhmet
    )

    private var appContext: Context? = null
    private var player: MediaPlayer? = null
    private var index = 0
    private var visibleCount = 0

    var enabled: Boolean = true
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        enabled = prefs()?.getBoolean(KEY_ENABLED, true) ?: true
    }

    private fun prefs(): SharedPreferences? = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- app lifecycle: count visible activities ----

    fun onActivityStarted() {
        visibleCount++
        if (visibleCount == 1 && enabled) resume()
    }

    fun onActivityStopped() {
        // Clamping at zero keeps an unmatched stop from making the count negative and blocking the
        // next resume.
        visibleCount = (visibleCount - 1).coerceAtLeast(0)
        if (visibleCount == 0) pause()
    }

    private fun resume() {
        val p = player
        if (p != null) {
            // A paused player continues its track rather than restarting it.
            if (!p.isPlaying) p.start()
        } else {
            play()
        }
    }

    private fun play() {
        val ctx = appContext ?: return
        release()
        // If create fails, player stays null, so the next resume tries again.
        val mp = MediaPlayer.create(ctx, tracks[index]) ?: return
        mp.setVolume(0.60f, 0.60f)
        mp.setOnCompletionListener {
            // With two tracks, index runs 0, 1, 0.
            index = (index + 1) % tracks.size
            play()
        }
        mp.start()
        player = mp
    }

    fun pause() {
        player?.let { if (it.isPlaying) it.pause() }
    }

    /** Flip the background music on/off; returns the new enabled state. */
    fun toggle(): Boolean {
        enabled = !enabled
        prefs()?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
        if (enabled) resume() else pause()
        return enabled
    }

    fun release() {
        player?.release()
        player = null
    }
}
