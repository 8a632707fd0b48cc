package com.cylalin.game.model

/** A concrete, legal move produced by the engine. */
data class Move(
    val side: Side,
    val origin: Int,           // square the piece leaves
    val target: Int,           // square it lands on (or OFF for bear-off)
    val value: Int,            // throw value used
    val type: MoveType,
    val swappedTo: Int = -1,   // for CAPTURE: square the displaced enemy occupies
    val waterTo: Int = -1      // for WATER: square the piece is reborn on
)
