/*
 * Hosts the game board, turns its game-over callback into a dialog that offers a new game or a
 * return, and wires up the back, rules and music buttons. The first game is queued with post, so
 * it starts after onCreate returns and the view is attached. The board is shut down when a
 * finishing activity pauses, and again in onDestroy.
 */
package com.cylalin.game

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.cylalin.game.audio.MusicManager
import com.cylalin.game.ui.GameView

/**
 * Gameplay screen hosting the board view.
 */
class GameActivity : AppCompatActivity(), GameView.Listener {

    private lateinit var board: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        board = findViewById(R.id.board)
        // Registering this activity lets the board report the end of a game through onGameOver.
        board.listener = this

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnRules2).setOnClickListener { showRules() }
        val btnMusic = findViewById<Button>(R.id.btnMusic)
        btnMusic.setText(musicLabel(MusicManager.enabled))
        // toggle flips and saves the setting and returns the new state, so the label follows
        // MusicManager rather than a local flag.
        btnMusic.setOnClickListener { btnMusic.setText(musicLabel(MusicManager.toggle())) }

        board.post { board.newGame() }
    }

    override fun onGameOver(humanWon: Boolean) {
        val msg = getString(if (humanWon) R.string.you_win else R.string.ai_wins)
        // The dialog cannot be cancelled, so the player must choose between replaying on the same
        // board and leaving.
        AlertDialog.Builder(this)
            .setTitle(if (humanWon) "🏆" else "")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.play_again) { _, _ -> board.newGame() }
            .setNegativeButton(R.string.back_menu) { _, _ -> finish() }
            .show()
    }

    override fun onPause() {
        super.onPause()
        // When finishing, shutdown runs here and again in onDestroy, so it is called twice.
        if (isFinishing) board.shutdown()
    }

    override fun onDestroy() {
        super.onDestroy()
        board.shutdown()
    }

    private fun musicLabel(on: Boolean) = if (on) R.string.menu_music_on else R.string.menu_music_off

    private fun showRules() {
        val view = layoutInflater.inflate(R.layout.dialog_rules, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<Button>(R.id.btnCloseRules).setOnClickListener { dialog.dismiss() }
        dialog.show()
        val dm = resources.displayMetrics
        dialog.window?.let {
            // The dialog takes 82% of screen width and 90% of height. For example, 1080×2400 gives
            // 885×2160. The transparent background lets the layout's own background show.
            it.setLayout((dm.widthPixels * 0.82f).toInt(), (dm.heightPixels * 0.9f).toInt())
            it.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
