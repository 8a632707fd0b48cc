package com.cylalin.game.model

/** Which player owns a piece. */
enum class Side {
    GOLD, BLUE;

    /**
     * With only two sides, the opponent of the opponent is always the same side.
     */
    fun opponent(): Side = if (this == GOLD) BLUE else GOLD
}
