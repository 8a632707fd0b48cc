/*
 * An Android View that plays a stick-throw board game between the human (gold) and a computer
 * opponent (blue), and both draws the game and drives its turns. A throw starts with a tap on the
 * throw area: onThrowPressed runs tumbleSticks, rolls, and asks the GameState for legal moves. The
 * player then taps or drags a piece, and finishDrag hands the move to animateAndApply, which
 * changes the state only when the animation ends. endHumanTurn then either grants another throw or
 * starts the chain startAiTurn → aiThrow → endAiTurn, which runs as delayed Handler steps. Touch
 * input is gated by phase, current and busy. layout turns the view size and bitmap proportions
 * into rectangles, and centerOf maps squares to pixels for both drawing and hit testing.
 */
package com.cylalin.game.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.cylalin.game.R
import com.cylalin.game.ai.CylalinAI
import com.cylalin.game.model.Cylalin
import com.cylalin.game.model.GameState
import com.cylalin.game.model.Move
import com.cylalin.game.model.MoveType
import com.cylalin.game.model.Side
import com.cylalin.game.model.StickThrow
import com.cylalin.game.model.Sticks
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * The whole game, drawn with the supplied assets:
 *   board_full.png        the Cylalin board (centre)
 *   interface_panel.png   bottom HUD panel (left stats, middle sticks, right status)
 *   piece_gold/blue.png   the game pieces
 *   stick_light/dark.png  the throw sticks
 *   logo.png, marker_inicio.png, icon_casa_vida.png   decorations
 *
 * Player = gold, AI = blue. Tap the Casa de Vida (or the sticks panel) to throw;
 * then tap a highlighted gold piece, or drag it onto its highlighted target.
 */
class GameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Called from gameOver with true when the human side reached hasWon, and false when the AI
     * side did.
     */
    interface Listener { fun onGameOver(humanWon: Boolean) }
    var listener: Listener? = null

    /**
     * Only changed by state.apply at the end of a move animation, or replaced by newGame; drawing
     * during an animation therefore still sees the position before the move.
     */
    private var state: GameState = GameState.initial()
    private var current: Side = Side.GOLD      // whose turn it is
    /**
     * The throw being played. It is set when the tumble settles and cleared by endHumanTurn,
     * endAiTurn and gameOver, so touches can only resolve a move while it is non-null.
     */
    private var currentThrow: StickThrow? = null
    /**
     * Squares whose piece has a legal move for the current throw. Only the origins are kept; the
     * full Move is recomputed with state.resolve when a square is drawn or touched.
     */
    private var movableOrigins: List<Int> = emptyList()

    private val human = Side.GOLD
    private val aiSide = Side.BLUE

    private val aiEngine = CylalinAI()
    private val rng: Random = Random.Default
    private val handler = Handler(Looper.getMainLooper())

    /**
     * PRE_THROW waits for the human's throw, and WAIT_HUMAN_MOVE waits for a move. ANIMATING
     * covers stick tumbling, the pause after a throw with no move, and move animation. GAME_OVER
     * accepts no input, because no touch branch matches it.
     */
    private enum class Phase { PRE_THROW, WAIT_HUMAN_MOVE, ANIMATING, AI_TURN, GAME_OVER }
    private var phase = Phase.PRE_THROW
    /**
     * Set only for the duration of animateAndApply; while it is true, onTouchEvent swallows every
     * event.
     */
    private var busy = false
    private var statusText = ""

    // ----- assets -----
    private fun loadBitmap(id: Int): Bitmap = BitmapFactory.decodeResource(resources, id)
    /**
     * All bitmaps are decoded once during construction; layout and the draw code scale them into
     * rectangles instead of resizing the bitmaps.
     */
    private val boardImg = loadBitmap(R.drawable.board_full)
    private val iface = loadBitmap(R.drawable.interface_panel)
    private val pieceGold = loadBitmap(R.drawable.piece_gold)
    private val pieceBlue = loadBitmap(R.drawable.piece_blue)
    private val stickLight = loadBitmap(R.drawable.stick_light)
    private val stickDark = loadBitmap(R.drawable.stick_dark)
    private val logo = loadBitmap(R.drawable.logo)
    private val inicio = loadBitmap(R.drawable.marker_inicio)
    private val casaVida = loadBitmap(R.drawable.icon_casa_vida)

    // ----- layout fractions -----
    // Board artwork: the 8 drawn squares run from gridL..gridR of the board width;
    // row lanes sit at laneYf fractions of board height from the artwork's top.
    private val gridL = 0.075f
    private val gridR = 0.806f
    /**
     * Index 0 is the top lane and index 1 the bottom lane, matching the row that centerOf derives
     * from a square number.
     */
    private val laneYf = floatArrayOf(0.239f, 0.542f)
    // Panel vertical band (fraction of the interface image height).
    private val panelY0 = 0.790f
    /**
     * rowY converts these fractions into screen y values inside ifaceRect.
     */
    private val panelY1 = 0.965f
    // Panel column x ranges (fractions of view width) for LEFT / MID / RIGHT.
    private val panelLx = floatArrayOf(0.040f, 0.210f)
    private val panelCx = floatArrayOf(0.280f, 0.550f)
    private val panelRx = floatArrayOf(0.610f, 0.960f)

    // ----- computed rects/geometry -----
    private val ifaceRect = RectF()
    /**
     * Filled by layout. Before the first layout they are all zero, which is why onDraw calls
     * layout when cellSize is still 0.
     */
    private val boardRect = RectF()
    private val panelL = RectF()
    private val panelC = RectF()
    private val panelR = RectF()
    private val inicioRect = RectF()
    private val casaVidaRect = RectF()
    private val logoRect = RectF()
    /**
     * Pixel width of one drawn square, and the unit for piece size, hit radii and highlight sizes.
     * Example: on a 1000 px wide board with COLS of 8, (0.806 − 0.075) × 1000 / 8 ≈ 91.4 px.
     */
    private var cellSize = 0f

    /**
     * finishDrag treats a release that moved less than twice this system distance, within 220 ms,
     * as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * One flag per stick; true draws the light bitmap. The flags are randomised during the tumble
     * and then set to the faces of the real throw.
     */
    private var stickFaces: List<Boolean> = listOf(false, false, false, false)

    // ----- animation state -----
    private var animMove: Move? = null
    /**
     * Progress of animMove, from 0 to 1, read by drawPieces and drawFeedback.
     */
    private var animFrac = 0f
    /**
     * With REVERSE repeat, pulse rises from 0 to 1 and falls back over 1.7 s. Redraws are only
     * requested while the human can act, because that is when the pulsing elements are shown.
     */
    private val pulseAnim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 850; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        addUpdateListener { pulse = it.animatedValue as Float; if (humanActing()) invalidate() }
    }
    private var pulse = 0f
    private fun humanActing() = !busy && current == human &&
            (phase == Phase.PRE_THROW || phase == Phase.WAIT_HUMAN_MOVE)

    /**
     * The handler is emptied so delayed AI steps from the old game cannot act on the fresh state.
     * A running move animator is not cancelled; setting animMove to null makes its end callback
     * return without applying.
     */
    fun newGame() {
        state = GameState.initial(); current = human
        currentThrow = null; movableOrigins = emptyList(); animMove = null; clearDrag()
        phase = Phase.PRE_THROW; busy = false
        // The last game's queued tumble ticks, computer's steps and turn ends are dropped.
        handler.removeCallbacksAndMessages(null)
        stickFaces = listOf(false, false, false, false)
        statusText = context.getString(R.string.your_turn)
        invalidate()
    }

    /** Throws the sticks for the player when it is their turn to throw. */
    fun onThrowPressed() {
        // The guard means a second call during tumbling or animation does nothing; the touch
        // handler also calls this directly.
        if (busy || phase != Phase.PRE_THROW || current != human) return
        // Sticks tumble, then settle on a result; no second throw starts until this one is played.
        phase = Phase.ANIMATING
        // The callback runs after the tumble, while phase is ANIMATING, so touches are ignored
        // until a move can be chosen.
        tumbleSticks {
            val t = Sticks.roll(rng); currentThrow = t; stickFaces = t.faces
            statusText = str(R.string.you_threw, t.value) +
                    if (t.extraTurn) "  •  " + str(R.string.throw_again) else ""
            val moves = state.legalMoves(human, t.value)
            // With no legal move, the result stays visible for 1 s. Passing hadMove = false
            // discards any extra throw, so the turn goes to the AI.
            if (moves.isEmpty()) {
                statusText = str(R.string.no_moves)
                handler.postDelayed({ endHumanTurn(t.extraTurn, false) }, 1000)
            } else {
                // Phase changes only after the origins are stored, so the first highlight frame
                // already has them.
                movableOrigins = moves.map { it.origin }
                phase = Phase.WAIT_HUMAN_MOVE
                invalidate()
            }
        }
    }

    /**
     * The win check comes first, so a winning move ends the game even when the throw granted
     * another turn.
     */
    private fun endHumanTurn(extraTurn: Boolean, hadMove: Boolean) {
        currentThrow = null; movableOrigins = emptyList(); clearDrag()
        if (state.hasWon(human)) { gameOver(true); return }
        // An extra throw is only granted when a move was actually made.
        if (extraTurn && hadMove) { phase = Phase.PRE_THROW; current = human; statusText = str(R.string.throw_again); invalidate() }
        else { current = aiSide; startAiTurn() }
    }

    /**
     * The 800 ms pause lets the status text change before the AI's sticks start tumbling.
     */
    private fun startAiTurn() {
        phase = Phase.AI_TURN; statusText = str(R.string.ai_turn); invalidate()
        handler.postDelayed({ aiThrow() }, 800)
    }

    /**
     * Mirrors the human throw, but picks the move itself. If the engine returns null, it falls
     * back to the first legal move.
     */
    private fun aiThrow() {
        tumbleSticks {
            val t = Sticks.roll(rng); currentThrow = t; stickFaces = t.faces
            statusText = str(R.string.ai_threw, t.value)
            val moves = state.legalMoves(aiSide, t.value)
            if (moves.isEmpty()) {
                statusText = str(R.string.no_moves)
                handler.postDelayed({ endAiTurn(t.extraTurn, false) }, 1000)
            } else {
                val move = aiEngine.chooseMove(state, aiSide, moves) ?: moves.first()
                // The 650 ms delay keeps the AI's throw result readable before its piece moves.
                handler.postDelayed({ animateAndApply(move) { endAiTurn(t.extraTurn, true) } }, 650)
            }
        }
    }

    /**
     * An extra AI throw is chained after 700 ms. Phase stays as the last step left it, so the
     * human cannot act until control returns with PRE_THROW.
     */
    private fun endAiTurn(extraTurn: Boolean, hadMove: Boolean) {
        currentThrow = null
        if (state.hasWon(aiSide)) { gameOver(false); return }
        if (extraTurn && hadMove) handler.postDelayed({ aiThrow() }, 700)
        else { current = human; phase = Phase.PRE_THROW; statusText = str(R.string.your_turn); invalidate() }
    }

    /**
     * busy and the move state are cleared before notifying the listener, so the view is idle if
     * the listener starts a new game.
     */
    private fun gameOver(humanWon: Boolean) {
        phase = Phase.GAME_OVER; busy = false; movableOrigins = emptyList(); currentThrow = null; clearDrag()
        listener?.onGameOver(humanWon)
        invalidate()
    }

    private fun str(id: Int) = context.getString(id)
    /**
     * Formats the string resource with one integer argument, the throw value.
     */
    private fun str(id: Int, v: Int) = context.getString(id, v)

    // ----- drag & drop -----
    private var dragOrigin = 0
    /**
     * Resolved at touch-down. It can be null if resolve finds no move, and then finishDrag never
     * plays a move.
     */
    private var dragMove: Move? = null
    private var dragX = 0f; private var dragY = 0f; private var downX = 0f; private var downY = 0f
    /**
     * Lift progress from 0 to 1, driven by liftAnim, used by drawDragLayer for height, scale and
     * shadow fade.
     */
    private var dragLift = 0f

    /**
     * Returns true for every event so the view keeps receiving the whole gesture after
     * ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (busy) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A throw can start straight from a touch-down; the piece-picking code below is
                // skipped.
                if (phase == Phase.PRE_THROW && current == human && hitThrow(event.x, event.y)) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    onThrowPressed(); return true
                }
                if (phase != Phase.WAIT_HUMAN_MOVE) return true
                val t = currentThrow ?: return true
                val sq = squareAt(event.x, event.y) ?: return true
                if (sq in movableOrigins) {
                    // Picking a piece fixes the move now; the drop position only decides whether
                    // it is played.
                    dragOrigin = sq; dragMove = state.resolve(human, sq, t.value)
                    dragX = event.x; dragY = event.y; downX = event.x; downY = event.y
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    liftAnim(); invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragOrigin != 0) { dragX = event.x; dragY = event.y; invalidate() }
            // Both release and cancel end the drag through finishDrag, which decides between
            // playing and dropping the move.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragOrigin != 0) finishDrag(event)
        }
        return true
    }

    /** The throw is triggered by the Casa de Vida (with some padding) or the sticks panel. */
    private fun hitThrow(x: Float, y: Float): Boolean {
        // The icon's bounds are widened by 0.4 of a cell on every side. For example, with a 90 px
        // cell the hit box grows by 36 px each way.
        val p = casaVidaRect; val pad = cellSize * 0.4f
        return (x in (p.left - pad)..(p.right + pad) && y in (p.top - pad)..(p.bottom + pad)) || panelC.contains(x, y)
    }

    /**
     * A move is played if the gesture was a tap on the piece or ended on its target. Example: a
     * 150 ms press that moved 10 px with a slop of 16 counts as a tap, since 10 < 32.
     */
    private fun finishDrag(event: MotionEvent) {
        val t = currentThrow; val m = dragMove
        val moved = hypot(event.x - downX, event.y - downY)
        val isTap = (event.eventTime - event.downTime) < 220 && moved < touchSlop * 2
        val onTarget = m != null && when {
            m.target in 1..Cylalin.SQUARES -> {
                val (tx, ty) = centerOf(m.target)
                // Either the nearest square is the target, or the finger is within 0.9 of a cell
                // of its centre, which is looser than squareAt's 0.62.
                squareAt(event.x, event.y) == m.target ||
                        hypot(event.x - tx, event.y - ty) < cellSize * 0.90f
            }
            // Bearing off is accepted when the piece is released above one cell below the board's
            // top edge.
            m.target == Cylalin.OFF -> event.y < boardRect.top + cellSize
            else -> false
        }
        val doMove = m != null && t != null && (isTap || onTarget)
        // The drag is cleared before animating so the piece stops following the finger.
        // movableOrigins is emptied so no leftover highlight remains.
        clearDrag()
        if (doMove) {
            movableOrigins = emptyList()
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // doMove is only true when both m and t are non-null.
            animateAndApply(m!!) { endHumanTurn(t!!.extraTurn, true) }
        } else invalidate()
    }

    private fun clearDrag() { dragOrigin = 0; dragMove = null; dragLift = 0f }
    /**
     * A 120 ms ramp of dragLift from 0 to 1 that redraws on every frame.
     */
    private fun liftAnim() { ValueAnimator.ofFloat(0f, 1f).apply { duration = 120
        addUpdateListener { dragLift = it.animatedValue as Float; invalidate() } }.start()
    }

    // ----- animation -----
    private fun animateAndApply(move: Move, onDone: () -> Unit) {
        busy = true; phase = Phase.ANIMATING; animMove = move; animFrac = 0f
        // Water moves take 520 ms, bearing off 460 ms, and every other type 340 ms.
        val a = ValueAnimator.ofFloat(0f, 1f); a.duration = when (move.type) {
            MoveType.WATER -> 520L; MoveType.BEAR_OFF -> 460L; else -> 340L }
        a.addUpdateListener { animFrac = it.animatedValue as Float; invalidate() }
        a.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A new game started meanwhile has dropped this move.
                if (animMove !== move) return
                // apply runs before onDone, so the hasWon checks in endHumanTurn and endAiTurn see
                // the new position.
                state.apply(move); animMove = null; busy = false; invalidate(); onDone() } })
        a.start()
    }

    /** Throwing sticks: brief tumbling animation, then reveal the real result. */
    private fun tumbleSticks(onSettled: () -> Unit) {
        // The first run is posted immediately and each later run 55 ms after the previous one. The
        // eighth run calls onSettled, about 385 ms after the start.
        var ticks = 0
        val r = object : Runnable {
            override fun run() {
                stickFaces = List(4) { rng.nextBoolean() } // random light/dark each tick
                invalidate(); ticks++
                if (ticks < 8) handler.postDelayed(this, 55) else onSettled()
            }
        }
        handler.post(r)
    }

    // ----- lifecycle -----
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (!pulseAnim.isStarted) pulseAnim.start() }
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); pulseAnim.cancel() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { layout(w, h) }

    /**
     * Example: a 1080 px wide view with a 1000×500 panel image gives ifH = 540. On a 2200 px tall
     * view the panel starts at y 1660, and the columns span 1660 + 0.79 × 540 ≈ 2087 to 1660 +
     * 0.965 × 540 ≈ 2181.
     */
    private fun layout(w: Int, h: Int) {
        if (w == 0 || h == 0) return
        val d = resources.displayMetrics.density
        val ifH = w * iface.height.toFloat() / iface.width.toFloat()
        ifaceRect.set(0f, h - ifH, w.toFloat(), h.toFloat())
        panelL.set(panelLx[0] * w, rowY(ifH, panelY0), panelLx[1] * w, rowY(ifH, panelY1))
        panelC.set(panelCx[0] * w, rowY(ifH, panelY0), panelCx[1] * w, rowY(ifH, panelY1))
        panelR.set(panelRx[0] * w, rowY(ifH, panelY0), panelRx[1] * w, rowY(ifH, panelY1))

        val areaTop = h * 0.085f
        val areaBot = panelL.top - 6f * d
        // The board fills the space between 8.5% of the height and 6 dp above the panel, but never
        // less than 30% of the height. If the width then exceeds 99.5% of the view, the width is
        // capped and the height recomputed from the image ratio.
        var bH = (areaBot - areaTop).coerceAtLeast(h * 0.30f)
        var bW = boardImg.width * bH / boardImg.height
        if (bW > w * 0.995f) { bW = w * 0.995f; bH = boardImg.height * bW / boardImg.width }
        val bx = (w - bW) / 2f; val by = areaTop
        boardRect.set(bx, by, bx + bW, by + bH)
        cellSize = (gridR - gridL) * bW / Cylalin.COLS

        // Logo straddles the board's top edge; the part above the board (0.42 of its height) must fit.
        var logoW = 0.32f * bW
        var logoH = logoW * logo.height / logo.width
        // Keeps 0.42 × logoH within the space above the board, leaving 2 px. coerceAtLeast(1f)
        // avoids a zero or negative limit when the board touches the top.
        val maxLogoH = ((boardRect.top - 2f) / 0.42f).coerceAtLeast(1f)
        if (logoH > maxLogoH) { logoH = maxLogoH; logoW = logoH * logo.width / logo.height }
        logoRect.set(boardRect.centerX() - logoW / 2, boardRect.top - 0.42f * logoH,
            boardRect.centerX() + logoW / 2, boardRect.top + 0.58f * logoH)

        // Start marker overlapping the board's left edge, vertically centred.
        val inH = bH * 0.22f; val inW = inH * inicio.width / inicio.height
        // 72% of the marker sits left of the board, but it is pushed right so it starts at least 4
        // px from the view edge.
        val inLeft = (boardRect.left - inW * 0.72f).coerceAtLeast(4f)
        inicioRect.set(inLeft, boardRect.centerY() - inH / 2, inLeft + inW, boardRect.centerY() + inH / 2)

        // Casa de Vida icon inside the board's right edge, vertically centred.
        val cvW = bW * 0.22f; val cvH = cvW * casaVida.height / casaVida.width
        // The icon's right edge is inset by 1.5% of the board width.
        val cvLeft = boardRect.right - cvW - bW * 0.015f
        casaVidaRect.set(cvLeft, boardRect.centerY() - cvH / 2, cvLeft + cvW, boardRect.centerY() + cvH / 2)
    }

    /**
     * Maps a fraction of the panel image height to a screen y inside ifaceRect.
     */
    private fun rowY(ifH: Float, f: Float) = ifaceRect.top + f * ifH

    /** Screen centre of a square. Squares 1-8 run left->right on the top lane, 9-16 right->left on the bottom lane. */
    private fun centerOf(sq: Int): Pair<Float, Float> {
        // Example with COLS of 8: square 12 gives base 11, row 1, idx 3 and col 8 − 1 − 3 = 4, so
        // xf = 0.075 + 4.5 × 0.731 / 8 ≈ 0.486.
        val base = sq - 1; val row = base / Cylalin.COLS
        val idx = base % Cylalin.COLS
        val col = if (row == 1) Cylalin.COLS - 1 - idx else idx
        val xf = gridL + (col + 0.5f) * (gridR - gridL) / Cylalin.COLS
        return boardRect.left + boardRect.width() * xf to
                boardRect.top + boardRect.height() * laneYf[row]
    }

    /**
     * Scans every square for the nearest centre. With strict <, a tie keeps the lower square
     * number. Touches farther than 0.62 of a cell from every centre return null.
     */
    private fun squareAt(x: Float, y: Float): Int? {
        var best = -1; var bestD = Float.MAX_VALUE
        for (sq in 1..Cylalin.SQUARES) {
            val (cx, cy) = centerOf(sq); val dd = hypot(x - cx, y - cy)
            if (dd < bestD) { bestD = dd; best = sq }
        }
        return if (bestD < cellSize * 0.62f) best else null
    }

    // ----- drawing -----
    override fun onDraw(canvas: Canvas) {
        // Covers a draw that happens before onSizeChanged has produced a layout.
        if (cellSize <= 0f) layout(width, height)
        // 1. background, then the interface panel.
        canvas.drawPaint(pBgFill)
        canvas.drawBitmap(iface, null, ifaceRect, bitmapPaint())
        // 2. board, start marker, Casa de Vida.
        canvas.drawBitmap(boardImg, null, boardRect, bitmapPaint())
        canvas.drawBitmap(inicio, null, inicioRect, bitmapPaint())
        drawCasaVida(canvas)
        // 3. move guidance + pieces + feedback.
        drawHighlights(canvas); drawPieces(canvas); drawFeedback(canvas); drawDragLayer(canvas)
        // 4. logo on top.
        canvas.drawBitmap(logo, null, logoRect, bitmapPaint())
        // 5. HUD content composited onto the panel.
        drawHud(canvas)
    }

    /**
     * pPiece is shared, and drawPiece and drawCasaVida lower its alpha, so every plain bitmap draw
     * resets it to opaque here first.
     */
    private fun bitmapPaint(): Paint { pPiece.alpha = 255; return pPiece }

    private fun drawCasaVida(canvas: Canvas) {
        // While the human may throw, the icon grows by up to 5% with the pulse, scaled about its
        // centre.
        if (phase == Phase.PRE_THROW && current == human) {
            val s = 1f + pulse * 0.05f
            val cx = casaVidaRect.centerX(); val cy = casaVidaRect.centerY()
            val w = casaVidaRect.width() * s; val h = casaVidaRect.height() * s
            canvas.drawBitmap(casaVida, null, RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), bitmapPaint())
        } else {
            pPiece.alpha = 235; canvas.drawBitmap(casaVida, null, casaVidaRect, pPiece)
        }
    }

    /** Pulsing gold highlights while waiting for a move: every movable piece with its
     *  target ring, or only the target ring of the piece being dragged. */
    private fun drawHighlights(canvas: Canvas) {
        // Nothing is highlighted outside the move-choice phase or without a throw.
        if (phase != Phase.WAIT_HUMAN_MOVE) return
        val t = currentThrow ?: return
        // During a drag only the dragged piece's target is shown, at full strength instead of
        // pulsing.
        if (dragOrigin != 0) { dragMove?.let { drawTargetRing(canvas, it, 1f) }; return }

        val grow = cellSize * 0.05f * pulse
        for (origin in movableOrigins) {
            val (cx, cy) = centerOf(origin)
            // Soft "bright spot" covering the entire square, breathing gently.
            val r = cellSize / 2f + grow
            // The fill alpha swings between 32 and 82, and the edge alpha between 150 and 245, as
            // pulse goes from 0 to 1.
            pHighlightFill.alpha = (32 + 50 * pulse).toInt()
            canvas.drawRoundRect(RectF(cx - r, cy - r, cx + r, cy + r),
                cellSize * 0.16f, cellSize * 0.16f, pHighlightFill)
            // Crisp, thick golden edge so the square is unmistakable.
            val e = cellSize / 2f
            pHighlight.alpha = (150 + 95 * pulse).toInt()
            canvas.drawRoundRect(RectF(cx - e, cy - e, cx + e, cy + e),
                cellSize * 0.16f, cellSize * 0.16f, pHighlight)
            // If resolve returns null for an origin, its square is still lit but no target ring is
            // drawn.
            state.resolve(human, origin, t.value)?.let { drawTargetRing(canvas, it, pulse) }
        }
    }

    private fun drawTargetRing(canvas: Canvas, m: Move, p: Float) {
        if (m.target == Cylalin.OFF) {
            // Bearing off: small ring just above the origin square.
            val (ox, oy) = centerOf(m.origin)
            pTargetRing.color = Color.parseColor("#E8C766"); pTargetRing.alpha = (150 + 90 * p).toInt()
            canvas.drawCircle(ox, oy - cellSize * 0.7f, cellSize * 0.22f, pTargetRing)
            return
        }
        val (tx, ty) = centerOf(m.target)
        // A faint ghost of the piece, with alpha between 55 and 100, marks where it will land.
        // Captures get a different ring colour.
        drawPiece(canvas, human, tx, ty, alpha = (55 + 45 * p).toInt())
        pTargetRing.color = if (m.type == MoveType.CAPTURE) Color.parseColor("#E06B3C")
        else Color.parseColor("#E8C766")
        pTargetRing.alpha = (150 + 90 * p).toInt()
        canvas.drawCircle(tx, ty, cellSize * 0.46f, pTargetRing)
    }

    private fun drawPieces(canvas: Canvas) {
        val anim = animMove
        for (sq in 1..Cylalin.SQUARES) {
            val occ = state.occupant(sq) ?: continue
            if (anim != null && sq == anim.origin) continue
            // In a capture the captured piece is drawn travelling from the target back to the
            // mover's origin, so its resting copy is skipped.
            if (anim != null && anim.type == MoveType.CAPTURE && sq == anim.target) continue
            if (sq == dragOrigin) continue
            val (cx, cy) = centerOf(sq); drawPiece(canvas, occ, cx, cy)
        }
        anim ?: return
        val (ox, oy) = centerOf(anim.origin)
        when (anim.type) {
            // Bearing off: the piece rises off the board and fades out.
            MoveType.BEAR_OFF -> drawPiece(canvas, anim.side, ox, oy - cellSize * 2.2f * animFrac,
                alpha = ((1f - animFrac) * 255).toInt())
            else -> {
                val (tx, ty) = centerOf(anim.target)
                // Straight-line interpolation from origin to target centre by animFrac.
                drawPiece(canvas, anim.side, ox + (tx - ox) * animFrac, oy + (ty - oy) * animFrac)
                if (anim.type == MoveType.CAPTURE) {
                    val (bx, by) = centerOf(anim.target)
                    drawPiece(canvas, anim.side.opponent(), bx + (ox - bx) * animFrac,
                        by + (oy - by) * animFrac)
                }
            }
        }
    }

    private fun drawDragLayer(canvas: Canvas) {
        if (dragOrigin == 0) return
        // The piece rises by up to half a cell and grows to 1.22×. Because the scale is above
        // 1.01, drawPiece adds no shadow of its own, and this method draws one at the origin that
        // fades as the piece lifts.
        val lift = cellSize * 0.5f * dragLift
        val (ox, oy) = centerOf(dragOrigin)
        pShadow.alpha = ((70 * (1f - dragLift * 0.5f)).toInt())
        canvas.drawOval(RectF(ox - cellSize * 0.26f, oy + cellSize * 0.14f, ox + cellSize * 0.26f,
            oy + cellSize * 0.28f), pShadow)
        // Restores the shadow alpha after the drag shadow changed it.
        pShadow.alpha = 102
        drawPiece(canvas, human, dragX, dragY - lift, scale = 1f + dragLift * 0.22f)
    }

    private fun drawFeedback(canvas: Canvas) {
        val m = animMove ?: return
        // sin(animFrac × π) peaks at the middle of the animation, so the flashes fade in and out.
        val wave = sin(animFrac * PI).toFloat().coerceIn(0f, 1f)
        when (m.type) {
            MoveType.WATER -> {
                val (tx, ty) = centerOf(m.target); pFlash.strokeWidth = cellSize * 0.06f
                for (k in 0..2) {
                    // Three ripples are spaced 0.18 apart in phase and wrap with % 1, so one
                    // restarts while the others expand and fade.
                    val frac = (animFrac + k * 0.18f) % 1f
                    pFlash.color = Color.argb(((1f - frac) * 150).toInt(), 70, 150, 200)
                    canvas.drawCircle(tx, ty, cellSize * (0.14f + 0.45f * frac), pFlash)
                }
            }
            MoveType.BEAR_OFF -> { // golden ring rising with the piece
                val (ox, oy) = centerOf(m.origin)
                pFlash.color = Color.argb((wave * 150).toInt(), 232, 199, 102)
                pFlash.strokeWidth = cellSize * 0.10f
                canvas.drawCircle(ox, oy - cellSize * 2.2f * animFrac, cellSize * (0.3f + animFrac * 0.2f), pFlash)
            }
            MoveType.CAPTURE -> { // orange flash on the captured square
                val (tx, ty) = centerOf(m.target)
                pFlash.color = Color.argb((wave * 170).toInt(), 224, 107, 60)
                pFlash.strokeWidth = cellSize * 0.09f
                canvas.drawCircle(tx, ty, cellSize * (0.32f + animFrac * 0.22f), pFlash)
            }
            else -> {}
        }
    }

    private val pShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#66000000") }

    /** Draw a gold/blue piece, auto-scaled to the current cell size.
     *  Only full-alpha, unscaled draws get the contact shadow. */
    private fun drawPiece(canvas: Canvas, side: Side, cx: Float, cy: Float, alpha: Int = 255, scale: Float = 1f) {
        val b = if (side == Side.GOLD) pieceGold else pieceBlue
        val target = cellSize * 0.86f * scale
        // The longer side of the bitmap is fitted to 0.86 of a cell times scale, keeping its
        // aspect ratio.
        val sc = target / maxOf(b.width, b.height)
        val w = b.width * sc; val h = b.height * sc
        if (alpha >= 255 && scale <= 1.01f) {
            pShadow.alpha = 70
            canvas.drawOval(RectF(cx - w * 0.30f, cy + h * 0.28f, cx + w * 0.30f, cy + h * 0.44f), pShadow)
        }
        pPiece.alpha = alpha
        canvas.drawBitmap(b, null, RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), pPiece)
    }

    // ===================== HUD composited onto the panel columns =====================
    private fun drawHud(canvas: Canvas) {
        drawTrays(canvas, panelL)
        drawSticks(canvas, panelC)
        drawStatus(canvas, panelR)
    }

    /**
     * Sticks are 60% of the column height, each 30% as wide as tall, with gaps of 55% of a stick
     * width. Example: a 100 px tall column gives 60 px sticks 18 px wide with 9.9 px gaps, 101.7
     * px in total.
     */
    private fun drawSticks(canvas: Canvas, r: RectF) {
        if (r.width() <= 0f) return
        val sh = r.height() * 0.60f; val sw = sh * 0.30f; val gap = sw * 0.55f
        val totalW = sw * 4 + gap * 3
        var x = r.centerX() - totalW / 2f; val y = r.centerY() - sh / 2f - r.height() * 0.06f
        for (i in 0 until 4) {
            // getOrElse draws a dark stick if the faces list is shorter than four.
            val b = if (stickFaces.getOrElse(i) { false }) stickLight else stickDark
            canvas.drawBitmap(b, null, RectF(x, y, x + sw, y + sh), bitmapPaint())
            x += sw + gap
        }
        pText.textSize = r.height() * 0.13f
        canvas.drawText(str(R.string.sticks_label), r.centerX(), r.bottom - r.height() * 0.12f, pText)
    }

    private fun drawTrays(canvas: Canvas, r: RectF) {
        if (r.width() <= 0f) return
        val half = r.height() / 2f
        // Top = AI, bottom = you. Each tray counts the pieces out of the game (max 4).
        trayRow(canvas, str(R.string.ai_short), state.offCount(aiSide), aiSide,
            RectF(r.left, r.top, r.right, r.top + half))
        trayRow(canvas, str(R.string.you), state.offCount(human), human,
            RectF(r.left, r.top + half, r.right, r.bottom))
    }

    /**
     * The label and count are left-aligned. The miniature slots run from the right edge leftwards
     * in steps of 0.92 of their size, filled for the first off slots and shown as faint dots for
     * the rest.
     */
    private fun trayRow(canvas: Canvas, label: String, off: Int, side: Side, r: RectF) {
        pText.textAlign = Paint.Align.LEFT
        pText.textSize = (r.height() * 0.34f).coerceAtMost(cellSize * 0.40f)
        canvas.drawText("$label $off/${Cylalin.PIECES_PER_SIDE}", r.left + r.width() * 0.06f, r.centerY() + pText.textSize * 0.35f, pText)
        // Restoring CENTER matters because drawSticks, drawn next, relies on pText already being
        // centred.
        pText.textAlign = Paint.Align.CENTER
        val mini = (r.height() * 0.60f).coerceAtMost(cellSize * 0.70f)
        var px = r.right - r.width() * 0.06f - mini / 2f
        val b = if (side == Side.GOLD) pieceGold else pieceBlue
        for (i in 0 until Cylalin.PIECES_PER_SIDE) {
            val rr = RectF(px - mini / 2, r.centerY() - mini / 2, px + mini / 2, r.centerY() + mini / 2)
            if (i < off) canvas.drawBitmap(b, null, rr, bitmapPaint())
            else { pHighlight.alpha = 80; canvas.drawCircle(px, r.centerY(), mini * 0.16f, pHighlight) }
            px -= mini * 0.92f
        }
    }

    /**
     * Text that fits within 90% of the column is drawn on one line. Otherwise words are packed
     * greedily: each overflow moves the filled line into line2 and starts a new line, and l1 and
     * l2 put them in order.
     */
    private fun drawStatus(canvas: Canvas, r: RectF) {
        if (r.width() <= 0f || statusText.isEmpty()) return
        pText.textAlign = Paint.Align.CENTER
        pText.textSize = (r.height() * 0.20f).coerceAtMost(cellSize * 0.42f)
        val maxW = r.width() * 0.90f
        if (pText.measureText(statusText) <= maxW) {
            canvas.drawText(statusText, r.centerX(), r.centerY() + pText.textSize * 0.35f, pText)
        } else {
            val words = statusText.split(" "); val line1 = StringBuilder(); var line2 = ""
            for (wd in words) {
                if (pText.measureText((line1.toString() + " " + wd).trim()) <= maxW) line1.append(if (line1.isEmpty()) wd else " $wd")
                else { line2 = line1.toString(); line1.clear(); line1.append(wd) }
            }
            val l1 = if (line2.isEmpty()) line1.toString() else line2
            val l2 = if (line2.isEmpty()) "" else line1.toString()
            canvas.drawText(l1, r.centerX(), r.centerY() - pText.textSize * 0.20f, pText)
            if (l2.isNotEmpty()) canvas.drawText(l2, r.centerX(), r.centerY() + pText.textSize * 1.0f, pText)
        }
    }

    /**
     * Stops the pulse and drops every pending tumble tick, AI step and turn end posted to the
     * handler.
     */
    fun shutdown() { pulseAnim.cancel(); handler.removeCallbacksAndMessages(null) }

    // ----- paints -----
    private val pBgFill = Paint().apply { color = Color.parseColor("#080607") }
    private val pHighlightFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#33E8C766") }
    private val pHighlight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.parseColor("#E8C766") }
    private val pTargetRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.parseColor("#E8C766") }
    private val pGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.parseColor("#E8C766") }
    private val pFlash = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * FILTER_BITMAP_FLAG smooths the heavy bitmap scaling. This paint is shared by all bitmap
     * draws, so its alpha is reset before each use.
     */
    private val pPiece = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared by all HUD text. Each HUD method sets the textSize it needs, and trayRow sets and
     * restores textAlign.
     */
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8C766"); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
}
