package com.cylalin.game

import com.cylalin.game.ui.GameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The game screen's jobs, each driven as a player drives it, through the activity the manifest starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class GameActivityTest {

    @Test
    fun launcherStartsTheFirstGame() {
        val activity = launch()
        val board = activity.findViewById<GameView>(R.id.board)
        assertTrue(activity is GameActivity)
        assertTrue(board.width > 0 && board.height > 0)
        assertEquals(activity.getString(R.string.your_turn), board.field("statusText"))
    }
}

/** Reads a private field of [this]: what the view holds and draws, with no accessor added for tests. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
