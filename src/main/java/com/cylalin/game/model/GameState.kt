package com.cylalin.game.model

/**
 * Full, mutable state of a Cylalin game: board occupancy plus borne-off counts.
 * Cheap to copy so the engine/AI can simulate moves without touching the live game.
 *
 * Index 0 of [squares] is unused; squares 1..16 map to board positions.
 */
class GameState private constructor(
    val squares: Array<Side?>,
    val off: MutableMap<Side, Int>
) {

    /**
     * Side is an enum, so copying the array gives independent occupancy; the map is copied too.
     */
    fun copy(): GameState = GameState(squares.copyOf(), HashMap(off))

    fun occupant(square: Int): Side? =
        if (square in 1..Cylalin.SQUARES) squares[square] else null

    fun piecesOnBoard(side: Side): List<Int> =
        (1..Cylalin.SQUARES).filter { squares[it] == side }

    fun offCount(side: Side): Int = off[side] ?: 0

    fun hasWon(side: Side): Boolean = offCount(side) >= Cylalin.PIECES_PER_SIDE

    fun isGameOver(): Boolean = hasWon(Side.GOLD) || hasWon(Side.BLUE)

    /** True if [square] has a friendly piece directly behind (-1) or ahead (+1). */
    fun isProtected(square: Int): Boolean {
        val s = occupant(square) ?: return false
        // occupant() returns null off the board, so squares 1 and 16 check only one neighbour.
        return occupant(square - 1) == s || occupant(square + 1) == s
    }

    /**
     * Returns the squares blocked because [blocker] holds a wall of 3+ pieces.
     * A wall is 3+ consecutive friendly pieces on the board.
     */
    private fun blockadeSquares(blocker: Side): Set<Int> {
        val blocked = HashSet<Int>()
        // Collects runs of consecutive squares; a run of 2 blocks nothing, while pieces on 3, 4
        // and 5 block all three.
        var run = ArrayList<Int>()
        for (sq in 1..Cylalin.SQUARES) {
            if (squares[sq] == blocker) {
                run.add(sq)
            } else {
                if (run.size >= 3) blocked.addAll(run)
                run = ArrayList()
            }
        }
        // Flushes a run that reaches square 16, since the loop never sees a breaking square after
        // it.
        if (run.size >= 3) blocked.addAll(run)
        return blocked
    }

    /**
     * Resolve a move for [side] starting at [origin] using thrown [value] (1..5).
     * Returns null if the move is illegal.
     */
    fun resolve(side: Side, origin: Int, value: Int): Move? {
        if (occupant(origin) != side) return null
        if (value !in 1..5) return null

        val target = origin + value

        // Pieces must stop on the House of Beauty before moving past it, bearing off included.
        if (origin < Cylalin.HOUSE_OF_BEAUTY && target > Cylalin.HOUSE_OF_BEAUTY) return null

        // Bear off: only a throw landing exactly on OFF takes the piece off the board.
        if (target > Cylalin.SQUARES) {
            // Only an exact landing on 17 bears off, e.g. 15 + 2; 15 + 3 = 18 is illegal.
            return if (target == Cylalin.OFF) Move(side, origin, Cylalin.OFF, value, MoveType.BEAR_OFF)
            else null
        }

        // Blockade: cannot pass through or land on a square of an enemy blockade.
        val blocked = blockadeSquares(side.opponent())
        // The range includes target, so landing on a blockade square is rejected as well as
        // passing it.
        for (sq in (origin + 1)..target) {
            if (sq in blocked) return null
        }

        val occ = occupant(target)
        return when {
            occ == side -> null // land on own piece
            occ == side.opponent() -> {
                if (isProtected(target)) null // cannot capture a protected enemy
                else Move(side, origin, target, value, MoveType.CAPTURE, swappedTo = origin)
            }
            target == Cylalin.HOUSE_OF_WATER -> {
                // The rebirth square is chosen from the board before the move, with the mover
                // still on its origin.
                Move(side, origin, target, value, MoveType.WATER, waterTo = rebirthSquare())
            }
            else -> Move(side, origin, target, value, MoveType.NORMAL)
        }
    }

    /** Rebirth square if free, else the nearest free square before it (for water). */
    private fun rebirthSquare(): Int {
        if (occupant(Cylalin.HOUSE_OF_REBIRTH) == null) return Cylalin.HOUSE_OF_REBIRTH
        // Searches backward from square 7 to 1, then forward after square 8.
        for (sq in (Cylalin.HOUSE_OF_REBIRTH - 1) downTo 1) {
            if (occupant(sq) == null) return sq
        }
        // Board full before rebirth — place at nearest free square after it.
        for (sq in (Cylalin.HOUSE_OF_REBIRTH + 1)..Cylalin.SQUARES) {
            if (occupant(sq) == null) return sq
        }
        return Cylalin.HOUSE_OF_REBIRTH
    }

    /** All legal moves for [side] given a throw of [value]. */
    fun legalMoves(side: Side, value: Int): List<Move> =
        piecesOnBoard(side).mapNotNull { resolve(side, it, value) }

    fun hasLegalMove(side: Side, value: Int): Boolean =
        piecesOnBoard(side).any { resolve(side, it, value) != null }

    fun apply(move: Move) {
        when (move.type) {
            MoveType.BEAR_OFF -> {
                squares[move.origin] = null
                off[move.side] = offCount(move.side) + 1
            }
            MoveType.CAPTURE -> {
                val enemy = move.side.opponent()
                // Swap positions.
                squares[move.origin] = enemy
                squares[move.target] = move.side
            }
            MoveType.WATER -> {
                // The piece never rests on the House of Water; it goes straight to waterTo.
                squares[move.origin] = null
                squares[move.waterTo] = move.side
            }
            MoveType.NORMAL -> {
                squares[move.origin] = null
                squares[move.target] = move.side
            }
        }
    }

    /**
     * Works on a copy, so this state is left unchanged.
     */
    fun afterMove(move: Move): GameState = copy().also { it.apply(move) }

    /** Total forward progress for [side]; each borne-off piece counts 18. */
    fun progress(side: Side): Int =
        offCount(side) * 18 + piecesOnBoard(side).sum()

    companion object {
        /** Standard initial setup (mutable copy each call). */
        fun initial(): GameState {
            // Size 18 leaves indices 0 and 17 unused; occupant() only reads 1..16.
            val sq = arrayOfNulls<Side>(Cylalin.SQUARES + 2)
            // Initial setup: squares 1-8, G on even / B on odd.
            for (i in 1..Cylalin.HOUSE_OF_REBIRTH) {
                // Squares 1..8 give 4 blue pieces on odd squares and 4 gold pieces on even ones,
                // matching PIECES_PER_SIDE.
                sq[i] = if (i % 2 == 0) Side.GOLD else Side.BLUE
            }
            return GameState(sq, mutableMapOf(Side.GOLD to 0, Side.BLUE to 0))
        }
    }
}
