/*
 * Checks MusicManager through the launched game screen. The tests read its private player by
 * reflection and make every media file one second long, so idling past a second completes a track.
 * They release the singleton after each test. ActivityController's pause and stop fire the
 * application's stopped callback, which is how the tests take the screen out of view.
 */
package com.cylalin.game

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Button
import com.cylalin.game.audio.MusicManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The background music, as the application joins it to the game screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class MusicTest {

    /**
     * Read again on each access, so it returns the current player after a track change.
     */
    private val player get() = MusicManager.field("player") as MediaPlayer?

    @Before
    fun tracksLastOneSecond() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    /** MusicManager lives as long as the process; here that is the whole test class. */
    @After
    fun releaseMusic() = MusicManager.release()

    @Test
    fun musicPlaysWhileTheGameIsVisible() {
        val game = launch()
        assertTrue(player!!.isPlaying)
        game.pause().stop()
        // Stopping the only visible activity pauses playback.
        assertFalse(player!!.isPlaying)
    }

    @Test
    fun buttonTurnsMusicOffAndTheChoiceIsRemembered() {
        val game = launch()
        val button = game.get().findViewById<Button>(R.id.btnMusic)
        assertEquals(game.get().getString(R.string.menu_music_on), button.text)
        button.performClick()
        assertEquals(game.get().getString(R.string.menu_music_off), button.text)
        assertFalse(player!!.isPlaying)
        game.pause().stop()
        // Calling init again stands in for a fresh start that reloads the saved setting.
        MusicManager.init(game.get().application)
        assertFalse(MusicManager.enabled)
        // The choice is stored under music_enabled in cylalin_prefs; true is only the default
        // passed to the read when the key is absent.
        assertFalse(game.get().getSharedPreferences("cylalin_prefs", Context.MODE_PRIVATE).getBoolean("music_enabled", true))
    }

    @Test
    fun nextTrackPlaysWhenOneCompletes() {
        val game = launch()
        val first = player!!
        // 1100 ms is past the one-second length set in @Before, so completion has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertNotEquals(first, player)
        assertTrue(player!!.isPlaying)
        // A different data source shows that the next player holds another track, not a restart of
        // the first.
        assertNotEquals(shadowOf(first).dataSource, shadowOf(player).dataSource)
        game.pause().stop()
    }
}
