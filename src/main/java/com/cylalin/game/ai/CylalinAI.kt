/*
 * Picks the computer's move by looking one move ahead. Each legal move is applied to a copy of the
 * state, and the result is scored from the mover's side. A bonus for the move type and random
 * noise within ±3 are added, and the highest total wins. Scoring rewards borne-off pieces,
 * advancement, friendly neighbours and the House of Beauty, and it penalises pieces an enemy could
 * capture next turn.
 */
package com.cylalin.game.ai

import com.cylalin.game.model.GameState
import com.cylalin.game.model.Move
import com.cylalin.game.model.MoveType
import com.cylalin.game.model.Cylalin
import com.cylalin.game.model.Side
import kotlin.random.Random

/** Computer opponent — depth-1 evaluation plus a small randomness factor for variety. */
class CylalinAI(private val rng: Random = Random.Default) {

    /** Pick a move among [moves] (all legal) for [side]. */
    fun chooseMove(state: GameState, side: Side, moves: List<Move>): Move? {
        if (moves.isEmpty()) return null
        // A lone move is returned without scoring or a random draw.
        if (moves.size == 1) return moves.first()

        var best: Move? = null
        var bestScore = Double.NEGATIVE_INFINITY
        for (m in moves) {
            val next = state.afterMove(m)
            var score = evaluate(next, side)
            score += moveBonus(m)
            // The noise spans 6 points, so it only reorders moves that score within 6 of each
            // other. Because the comparison is strict, the first of equal scores is kept.
            score += rng.nextDouble(-3.0, 3.0) // humanise play
            if (score > bestScore) {
                bestScore = score
                best = m
            }
        }
        return best
    }

    private fun moveBonus(m: Move): Double = when (m.type) {
        MoveType.BEAR_OFF -> 120.0
        // swappedTo equals origin, so this adds the capture's distance. For example, a capture
        // from 5 with a throw of 3 scores 45 + 3 = 48.
        MoveType.CAPTURE -> 45.0 + (m.target - m.swappedTo)
        MoveType.WATER -> -60.0
        MoveType.NORMAL -> 0.0
    }

    /** Higher = better for [side]. */
    fun evaluate(state: GameState, side: Side): Double {
        val foe = side.opponent()
        var score = 0.0
        // A borne-off piece is worth 100, far more than the 1 to 16 a piece earns from its square.
        score += state.offCount(side) * 100.0
        score -= state.offCount(foe) * 100.0

        for (p in state.piecesOnBoard(side)) {
            score += p.toDouble()
            if (state.isProtected(p)) score += 6.0
            if (p == Cylalin.HOUSE_OF_BEAUTY) score += 10.0
            // An unprotected piece loses 12 when an enemy could capture it next turn.
            if (!state.isProtected(p)) score -= vulnerability(state, side, p)
        }
        for (p in state.piecesOnBoard(foe)) {
            score -= p.toDouble()
            if (state.isProtected(p)) score -= 4.0
        }
        return score
    }

    /** Penalty if an enemy piece could capture [square] with some throw (1..5). */
    private fun vulnerability(state: GameState, side: Side, square: Int): Double {
        val foe = side.opponent()
        for (v in 1..5) {
            val from = square - v
            // Only enemy pieces 1 to 5 squares behind can reach the square. For example, a piece
            // on 10 is checked from 9 down to 5. resolve applies the Beauty stop, blockades and
            // protection, so only real threats count.
            if (from in 1..Cylalin.SQUARES && state.occupant(from) == foe) {
                val m = state.resolve(foe, from, v)
                if (m != null && m.target == square && m.type == MoveType.CAPTURE) return 12.0
            }
        }
        return 0.0
    }
}
