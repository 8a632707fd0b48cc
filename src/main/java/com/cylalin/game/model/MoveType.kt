/*
 * The move outcomes that GameState.apply and moveBonus branch on.
 */
package com.cylalin.game.model

enum class MoveType { NORMAL, CAPTURE, WATER, BEAR_OFF }
