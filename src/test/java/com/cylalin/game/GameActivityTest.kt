/*
 * Drives the real game screen under Robolectric with the main looper under test control. Each test
 * lazily launches the launcher activity, touches the board by dispatching MotionEvents at points
 * taken from the view's own geometry, and advances virtual time with idle. It then checks results
 * by reading GameView's private fields through reflection. The helpers build on each other: tap
 * sends a down and up pair, throwSticks taps the Casa de Vida and waits, and
 * playUntilComputersTurn repeats throws and moves until Blue is to play. Phases are compared by
 * their string form, so renaming a phase breaks these tests.
 */
package com.cylalin.game

import android.app.AlertDialog
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylalin.game.model.GameState
import com.cylalin.game.model.Move
import com.cylalin.game.model.Side
import com.cylalin.game.model.StickThrow
import com.cylalin.game.ui.GameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The game screen's jobs, each driven as a player drives it, through the activity the manifest starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class GameActivityTest {

    /**
     * Launched on first use inside each test; launch() also idles the looper, so layout and the
     * first game's start have already run.
     */
    private val controller by lazy { launch() }
    /**
     * The cast holds only while the manifest's launcher activity is GameActivity.
     */
    private val activity by lazy { controller.get() as GameActivity }
    private val board by lazy { activity.findViewById<GameView>(R.id.board) }

    /**
     * Each getter reads its field again on every access, so after an idle it shows the view's
     * current value, not one captured earlier.
     */
    private val state get() = board.field("state") as GameState
    private val status get() = board.field("statusText") as String
    /**
     * Compared as a string by the tests, so the enum type itself need not be visible here.
     */
    private val phase get() = board.field("phase").toString()
    private val current get() = board.field("current") as Side
    /**
     * Null until the sticks have been thrown.
     */
    private val currentThrow get() = board.field("currentThrow") as StickThrow?
    @Suppress("UNCHECKED_CAST")
    private val movable get() = board.field("movableOrigins") as List<Int>

    /**
     * Moves the looper's clock forward by ms and runs every task and animation frame that falls
     * due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * All events of one gesture share the same down time, and the trailing 0 is the meta state.
     */
    private fun touch(action: Int, down: Long, at: Long, x: Float, y: Float) =
        board.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))

    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, t, t, x, y)
        // Up comes 50 ms after down at the same point, so the view sees a tap, not a drag.
        touch(MotionEvent.ACTION_UP, t, t + 50, x, y)
    }

    private fun centre(square: Int): Pair<Float, Float> {
        // Int::class.java is the primitive int, which matches a Kotlin Int parameter of the
        // private centerOf method.
        val m = GameView::class.java.getDeclaredMethod("centerOf", Int::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return m.invoke(board, square) as Pair<Float, Float>
    }

    private fun tapCasaVida() = (board.field("casaVidaRect") as RectF).let { tap(it.centerX(), it.centerY()) }

    /** Taps the Casa de Vida and waits for the sticks to settle. */
    private fun throwSticks() {
        tapCasaVida()
        // 400 ms is long enough for currentThrow to be set; the tumble test relies on the same
        // total of 100 plus 300 ms.
        idle(400)
    }

    /** Plays the player's turns, tapping the first highlighted piece, until the computer's turn. */
    private fun playUntilComputersTurn() {
        // The bound of 50 rounds keeps a game that never hands over from hanging the test.
        repeat(50) {
            // This return leaves the whole function, because repeat is inline.
            if (current == Side.BLUE || phase == "GAME_OVER") return
            throwSticks()
            // With no movable piece, the screen passes the turn on its own, so there is nothing to
            // tap.
            if (phase == "WAIT_HUMAN_MOVE") centre(movable.first()).let { (x, y) -> tap(x, y) }
            // 1100 ms gives the move's animation and the change of turn time to finish.
            idle(1100)
        }
    }

    @Test
    fun launcherStartsTheFirstGame() {
        // A non-zero size shows that layout has run.
        assertTrue(board.width > 0 && board.height > 0)
        assertEquals(activity.getString(R.string.your_turn), status)
    }

    @Test
    fun throwShowsTheValueAndHighlightsTheMovablePieces() {
        throwSticks()
        val t = currentThrow!!
        // For example, a throw with extraTurn set gives the you_threw text with its value,
        // followed by "  •  " and throw_again.
        val again = if (t.extraTurn) "  •  " + activity.getString(R.string.throw_again) else ""
        assertEquals(activity.getString(R.string.you_threw, t.value) + again, status)
        // The highlighted origins must match the legal moves' origins in the same order.
        assertEquals(state.legalMoves(Side.GOLD, t.value).map { it.origin }, movable)
        assertTrue(movable.isNotEmpty())
    }

    @Test
    fun throwWithNoLegalMovePassesTheTurn() {
        // With every Gold piece cleared from the board, the throw finds no legal move.
        state.piecesOnBoard(Side.GOLD).forEach { state.squares[it] = null }
        throwSticks()
        assertEquals(activity.getString(R.string.no_moves), status)
        // The no_moves message stays up for a while before Blue gets the turn.
        idle(1000)
        assertEquals(Side.BLUE, current)
        assertEquals(activity.getString(R.string.ai_turn), status)
    }

    @Test
    fun tapWhileTheSticksTumbleThrowsNoSecondTime() {
        tapCasaVida()
        idle(100)
        // This second tap lands while the first throw is still tumbling.
        tapCasaVida()
        idle(300)
        val first = currentThrow!!
        idle(2000)
        // The identity check proves the second tap produced no new StickThrow object.
        assertTrue(first === currentThrow)
        assertEquals(Side.GOLD, current)
    }

    @Test
    fun dragOntoTheTargetMovesThePiece() {
        throwSticks()
        val t = currentThrow!!
        val move = state.resolve(Side.GOLD, movable.first(), t.value)!!
        // The expected board is computed before the drag, from the state as it stood then.
        val expected = state.afterMove(move)
        val (ox, oy) = centre(move.origin)
        val (tx, ty) = centre(move.target)
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down, down, ox, oy)
        // The move event comes 200 ms into the gesture and the up 400 ms in, all sharing one down
        // time, so the view sees a drag from the origin to the target.
        touch(MotionEvent.ACTION_MOVE, down, down + 200, tx, ty)
        touch(MotionEvent.ACTION_UP, down, down + 400, tx, ty)
        idle(600)
        // The squares are compared through toList, because arrays compare by identity rather than
        // by content.
        assertEquals(expected.squares.toList(), state.squares.toList())
        if (t.extraTurn) assertEquals(activity.getString(R.string.throw_again), status)
        else assertEquals(Side.BLUE, current)
    }

    @Test
    fun computerPlaysItsLegalMovesThenHandsTheTurnBack() {
        playUntilComputersTurn()
        var before = state.copy()
        var lastThrow: StickThrow? = null
        var throwsWithMoves = 0
        var moves = 0
        // Polls every 20 ms for up to 1000 steps, spotting each new throw by identity and each
        // change of the board.
        for (step in 1..1000) {
            val t = currentThrow
            if (t != null && t !== lastThrow) {
                lastThrow = t
                if (state.hasLegalMove(Side.BLUE, t.value)) throwsWithMoves++
            }
            if (state.squares.toList() != before.squares.toList()) {
                // Each board change must equal one legal Blue move, applied to the previous
                // snapshot, for the last throw.
                val played = before.legalMoves(Side.BLUE, lastThrow!!.value).map { before.afterMove(it).squares.toList() }
                assertTrue(state.squares.toList() in played)
                before = state.copy(); moves++
            }
            if (current == Side.GOLD) break
            idle(20)
        }
        // Equal counts mean each throw that allowed a move produced exactly one move, and each
        // throw without one produced none.
        assertEquals(throwsWithMoves, moves)
        assertEquals("PRE_THROW", phase)
        assertEquals(activity.getString(R.string.your_turn), status)
    }

    @Test
    fun gameOverOffersAnotherGameOrGoingBack() {
        // Gold has borne off three pieces and its last one stands on 16: a throw of 1 wins.
        state.piecesOnBoard(Side.GOLD).forEach { state.squares[it] = null }
        state.squares[16] = Side.GOLD
        state.off[Side.GOLD] = 3
        // Each round plays Gold until Blue is to move, then gives Blue 5 s; it stops once the
        // phase reaches GAME_OVER.
        repeat(60) { if (phase != "GAME_OVER") { playUntilComputersTurn(); idle(5000) } }
        val over = ShadowAlertDialog.getLatestAlertDialog()!!
        // Either side may win first, so the expected message follows whichever side hasWon
        // reports.
        val won = if (state.hasWon(Side.GOLD)) R.string.you_win else R.string.ai_wins
        assertEquals(activity.getString(won), shadowOf(over).message)
        // The positive button starts a new game: the board is back to its initial layout and it is
        // Gold's turn.
        over.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(GameState.initial().squares.toList(), state.squares.toList())
        assertEquals(activity.getString(R.string.your_turn), status)

        // onGameOver is called directly to get the losing dialog, whose negative button closes the
        // screen.
        activity.onGameOver(false)
        val lost = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals(activity.getString(R.string.ai_wins), shadowOf(lost).message)
        lost.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newGameDropsTheComputersQueuedThrowAndRunningMove() {
        // Two moments are caught in turn: the computer's pending turn, and a move it is already
        // animating.
        for (caught in listOf({ phase == "AI_TURN" }, { board.field("animMove") != null })) {
            // One task at a time, so the computer is caught as its move starts to animate.
            repeat(5000) {
                // runOneTask advances one task at a time, so the condition is checked between
                // tasks; Gold's turns are played out through the helper.
                if (!caught()) { if (current == Side.GOLD) playUntilComputersTurn() else shadowOf(Looper.getMainLooper()).runOneTask() }
            }
            assertTrue(caught())
            board.newGame()
            // After 5 s, a board that is still initial with Gold to move shows that no stale
            // computer callback acted on the new game.
            idle(5000)
            assertEquals(GameState.initial().squares.toList(), state.squares.toList())
            assertEquals(Side.GOLD, current)
        }
    }

    @Test
    fun rulesOpenAndClose() {
        activity.findViewById<View>(R.id.btnRules2).performClick()
        val rules = ShadowDialog.getLatestDialog()!!
        assertTrue(rules.isShowing)
        for (text in listOf(R.string.rules_title, R.string.rules_body)) {
            // Searches the dialog's view tree for a TextView whose text matches exactly.
            assertTrue(shows(rules.window!!.decorView, activity.getString(text)))
        }
        rules.findViewById<View>(R.id.btnCloseRules).performClick()
        assertFalse(rules.isShowing)
    }

    /**
     * Depth-first search; views that are neither TextView nor ViewGroup never match.
     */
    private fun shows(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text.toString() == text
        is ViewGroup -> (0 until v.childCount).any { shows(v.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun backFinishesAndLeavesNoPendingCallbacks() {
        tapCasaVida()
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
        // The activity is destroyed while the throw started above is still pending.
        controller.pause().stop().destroy()
        idle(10_000)
        // Once 10 s have passed, no throw has landed and the status is untouched, so no callback
        // outlived the screen.
        assertNull(currentThrow)
        assertEquals(activity.getString(R.string.your_turn), status)
    }
}

/** Reads a private field of [this]: what the view holds and draws, with no accessor added for tests. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
