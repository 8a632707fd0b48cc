package com.cylalin.game.model

import kotlin.random.Random

/**
 * Baston (cylalin): 4 betisoare rotunde; fiecare cade cu 50/50 luminos (plat)
 * sau întunecat (bombat). Valoarea mutării = câte betisoare CAD luminos,
 * cu o excepție: dacă niciun betisor nu cade luminos (toate întunecate),
 * valoarea este 5 (Pane) şi dă tură în plus.
 *
 * 1, 4 sau 5 → jucătorul dă tură în plus
 */
object Sticks {

    fun roll(rng: Random = Random.Default): StickThrow {
        val faces = List(4) { rng.nextBoolean() }   // true = luminos
        return fromFaces(faces)
    }

    /** Derivă valoarea şi regula Pane. */
    fun fromFaces(faces: List<Boolean>): StickThrow {
        val light = faces.count { it }
        // Zero light sticks becomes Pane (5), so four sticks always give a value in 1..5.
        val value = if (light == 0) 5 else light
        // Only 2 and 3 end the turn.
        val extra = value == 1 || value == 4 || value == 5
        return StickThrow(faces, value, extra)
    }
}
