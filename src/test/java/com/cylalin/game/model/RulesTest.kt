/*
 * Tests the rules with plain JUnit and no Android. Each case builds a board holding only chosen
 * pieces, then calls Sticks.fromFaces, GameState.resolve, apply, hasWon or CylalinAI.chooseMove
 * and checks the result. resolve returns null for a move the rules forbid. Otherwise it returns a
 * Move whose type, target, swappedTo and waterTo describe the effect, and apply carries that
 * effect out.
 */
package com.cylalin.game.model

import com.cylalin.game.ai.CylalinAI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the game screen rests on: the sticks, GameState and the computer's choice. */
class RulesTest {

    /** A board holding only the given pieces. */
    private fun board(gold: List<Int> = emptyList(), blue: List<Int> = emptyList()) =
        GameState.initial().apply {
            // Clearing the initial layout leaves only the listed pieces; off counts stay as
            // initial() set them.
            squares.fill(null)
            gold.forEach { squares[it] = Side.GOLD }
            blue.forEach { squares[it] = Side.BLUE }
        }

    /**
     * The first light sticks are true; for example, faces(2) is [true, true, false, false].
     */
    private fun faces(light: Int) = List(4) { it < light }

    // ----- Sticks -----

    @Test
    fun lightSticksGiveTheValueAndNoLightStickIsPane() {
        // Zero light sticks give 5, and one to four light sticks give their count.
        assertEquals(listOf(5, 1, 2, 3, 4), (0..4).map { Sticks.fromFaces(faces(it)).value })
    }

    @Test
    fun extraThrowOnOneFourAndFiveOnly() {
        // The filter keeps the order 0 to 4, so the values come out as 5, 1 and 4.
        val extra = (0..4).map { Sticks.fromFaces(faces(it)) }.filter { it.extraTurn }.map { it.value }
        assertEquals(listOf(5, 1, 4), extra)
    }

    // ----- GameState.resolve -----

    @Test
    fun ownPieceBlocksTheTarget() {
        // Moving 2 from 2 lands on 4, which Gold already holds.
        assertNull(board(gold = listOf(2, 4)).resolve(Side.GOLD, 2, 2))
    }

    @Test
    fun protectedEnemyIsSafeAndALoneOneIsSwapped() {
        // Blue on 5 and 6 stand side by side and guard each other; with 5 and 7, the piece on 5 is
        // alone, so it is taken and sent to Gold's origin, 3.
        assertNull(board(gold = listOf(3), blue = listOf(5, 6)).resolve(Side.GOLD, 3, 2))
        val m = board(gold = listOf(3), blue = listOf(5, 7)).resolve(Side.GOLD, 3, 2)!!
        assertEquals(MoveType.CAPTURE, m.type)
        assertEquals(5, m.target)
        assertEquals(3, m.swappedTo)
    }

    @Test
    fun threePieceBlockadeCanBeNeitherPassedNorLandedOn() {
        val s = board(gold = listOf(3), blue = listOf(5, 6, 7))
        // A throw of 3 would land on 6, inside the blockade, and a throw of 5 would pass it to
        // reach 8.
        assertNull(s.resolve(Side.GOLD, 3, 3))
        assertNull(s.resolve(Side.GOLD, 3, 5))
    }

    @Test
    fun houseOfBeautyMustBeStoppedOnEvenWhenBearingOff() {
        val s = board(gold = listOf(11, 12, 13))
        // 11+4, 12+5 and 13+4 all pass square 14 without stopping, so each is refused; 12+2 stops
        // on 14, and from 14 a throw of 3 bears off.
        assertNull(s.resolve(Side.GOLD, 11, 4))
        assertNull(s.resolve(Side.GOLD, 12, 5))
        assertNull(s.resolve(Side.GOLD, 13, 4))
        assertEquals(14, s.resolve(Side.GOLD, 12, 2)!!.target)
        assertEquals(MoveType.BEAR_OFF, board(gold = listOf(14)).resolve(Side.GOLD, 14, 3)!!.type)
    }

    @Test
    fun waterSendsToRebirthOrTheNearestFreeSquareBeforeIt() {
        // 14+1 reaches 15; with 8 free the piece goes there, and with 7 and 8 taken it falls back
        // to 6.
        val free = board(gold = listOf(14)).resolve(Side.GOLD, 14, 1)!!
        assertEquals(MoveType.WATER, free.type)
        assertEquals(8, free.waterTo)
        assertEquals(6, board(gold = listOf(14), blue = listOf(7, 8)).resolve(Side.GOLD, 14, 1)!!.waterTo)
    }

    @Test
    fun bearOffOnlyOnAnExactThrow() {
        val s = board(gold = listOf(15))
        // Arguments are side, origin, target, distance and type; 15+2 bears off exactly, and 15+3
        // overshoots.
        assertEquals(Move(Side.GOLD, 15, Cylalin.OFF, 2, MoveType.BEAR_OFF), s.resolve(Side.GOLD, 15, 2))
        assertNull(s.resolve(Side.GOLD, 15, 3))
    }

    // ----- GameState.apply and hasWon -----

    @Test
    fun applyMovesSwapsRebirthsAndBearsOff() {
        val s = board(gold = listOf(2, 14, 16), blue = listOf(5))
        // Gold 2+3 takes the lone Blue on 5, which moves to 2; 14+1 goes through the water to 8;
        // 5+1 reaches 6; 16+1 bears off, leaving 6 and 8 with one piece off.
        s.apply(s.resolve(Side.GOLD, 2, 3)!!)
        assertEquals(listOf(2), s.piecesOnBoard(Side.BLUE))
        s.apply(s.resolve(Side.GOLD, 14, 1)!!)
        s.apply(s.resolve(Side.GOLD, 5, 1)!!)
        assertEquals(listOf(6, 8, 16), s.piecesOnBoard(Side.GOLD))
        s.apply(s.resolve(Side.GOLD, 16, 1)!!)
        assertEquals(listOf(6, 8), s.piecesOnBoard(Side.GOLD))
        assertEquals(1, s.offCount(Side.GOLD))
    }

    @Test
    fun fourPiecesBorneOffWin() {
        val s = board(gold = listOf(16))
        // Three pieces off plus the one bearing off from 16 makes four.
        s.off[Side.GOLD] = 3
        assertFalse(s.hasWon(Side.GOLD))
        s.apply(s.resolve(Side.GOLD, 16, 1)!!)
        assertTrue(s.hasWon(Side.GOLD))
        assertTrue(s.isGameOver())
    }

    // ----- CylalinAI.chooseMove -----

    @Test
    fun computerPicksNothingTheOnlyMoveOrTheBearOff() {
        val ai = CylalinAI()
        val s = board(blue = listOf(3, 15))
        // An empty list gives null, a single move is returned as it is, and with a throw of 2 the
        // bear-off from 15 is preferred over 3 to 5.
        assertNull(ai.chooseMove(s, Side.BLUE, emptyList()))
        val only = s.resolve(Side.BLUE, 3, 1)!!
        assertEquals(only, ai.chooseMove(s, Side.BLUE, listOf(only)))
        val bearOff = s.resolve(Side.BLUE, 15, 2)!!
        assertEquals(bearOff, ai.chooseMove(s, Side.BLUE, s.legalMoves(Side.BLUE, 2)))
    }
}
