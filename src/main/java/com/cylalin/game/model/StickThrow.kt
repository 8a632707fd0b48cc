package com.cylalin.game.model

data class StickThrow(
    val faces: List<Boolean>,   // 4 baston; true = luminos (plat)
    val value: Int,             // mișcarea disponibilă (1..5)
    val extraTurn: Boolean,     // 1, 4 sau Pane → tură în plus
) {
    /**
     * Zero on a Pane throw, where value is 5.
     */
    val lightCount: Int get() = faces.count { it }
}
