package com.cylalin.game.model

/**
 * Core constants for Cylalin on a simplified 16-square track.
 *
 * Movement runs 1 -> 16, then bears off (beyond 16).
 */
object Cylalin {

    /** Squares on the simplified track. Squares are 1-indexed, 1..SQUARES. */
    const val SQUARES = 16

    /** Bear-off sentinel: a move that lands here takes the piece off the board. */
    const val OFF = SQUARES + 1 // 17

    /** Special houses (1-indexed squares). */
    const val HOUSE_OF_REBIRTH = 8   // pieces landing on water are reborn here
    /**
     * resolve() rejects any move from below 14 that lands beyond 14.
     */
    const val HOUSE_OF_BEAUTY = 14   // pieces must stop here before passing it
    /**
     * A piece landing here is moved to the rebirth square instead.
     */
    const val HOUSE_OF_WATER = 15    // landing here sends piece to rebirth

    /**
     * A side wins once this many pieces are borne off.
     */
    const val PIECES_PER_SIDE = 4
    const val ROWS = 2
    const val COLS = 8

    fun isSpecial(square: Int): Boolean =
        square == HOUSE_OF_REBIRTH || square == HOUSE_OF_BEAUTY || square == HOUSE_OF_WATER
}
