/*
 * Runs a falling-block game on a 20 by 10 board and draws it. A reposting tick drops the piece
 * every currentSpeedDelay milliseconds, and every move passes through tryMove and fits. A blocked
 * drop calls lockPiece, which stores the colour in the board and clears and scores full rows.
 * newPiece then takes the queued piece and ends the game if that piece can't spawn.
 */
package com.cytavex.tetriskontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.random.Random

class TetrisView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val shapes = arrayOf(
        arrayOf(intArrayOf(1, 1, 1, 1)), arrayOf(intArrayOf(1, 1), intArrayOf(1, 1)),
        arrayOf(intArrayOf(0, 1, 0), intArrayOf(1, 1, 1)), arrayOf(intArrayOf(1, 0, 0), intArrayOf(1, 1, 1)),
        arrayOf(intArrayOf(0, 0, 1), intArrayOf(1, 1, 1)), arrayOf(intArrayOf(0, 1, 1), intArrayOf(1, 1, 0)),
        arrayOf(intArrayOf(1, 1, 0), intArrayOf(0, 1, 1)))
    private val colors = intArrayOf(Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.BLUE, 0xFFFF9800.toInt(), Color.GREEN, Color.RED)
    internal val board = Array(20) { IntArray(10) } // 0 = boş, yoksa bloğun rengi
    internal var piece = shapes[0]; internal var px = 0; internal var py = 0
    internal var next = Random.nextInt(7)
    internal var score = 0
    private var pieceColor = 0
    private var paused = false
    private var gameOver = false
    private var currentSpeedDelay = 750L
    private var speedMultiplier = 1
    /**
     * Receives 1 for a sideways move, 2 for a rotation, 4 for a lock without cleared rows, and
     * otherwise 10 plus the count of cleared rows.
     */
    private var onSoundEvent: (Int) -> Unit = {}
    private var onScoreLevelChanged: (Int, Int) -> Unit = { _, _ -> }
    private var onGameOver: (Int) -> Unit = {}
    private var onNextPieceChanged: (Array<IntArray>, Int) -> Unit = { _, _ -> }
    private val paint = Paint()
    private val tick = object : Runnable {
        // Reposts itself on every run, paused or not, so the loop stops only when the view is
        // detached or setCurrentSpeedDelay replaces it.
        override fun run() { if (!paused && !gameOver) moveDown(); postDelayed(this, currentSpeedDelay) }
    }

    /**
     * resetGame runs before any listener is set, so its callbacks reach the empty defaults;
     * setOnNextPieceChanged calls a new listener at once with the queued piece.
     */
    init { resetGame(); postDelayed(tick, currentSpeedDelay) }

    val isPaused get() = paused
    fun setPaused(paused: Boolean) { this.paused = paused }
    fun isGameOver() = gameOver
    fun setCurrentSpeedDelay(delay: Long) { currentSpeedDelay = delay; removeCallbacks(tick); postDelayed(tick, delay) }
    fun setSpeedMultiplier(multiplier: Int) { speedMultiplier = multiplier }
    fun getSpeedMultiplier() = speedMultiplier
    fun setOnSoundEvent(listener: (Int) -> Unit) { onSoundEvent = listener }
    fun setOnScoreLevelChanged(listener: (Int, Int) -> Unit) { onScoreLevelChanged = listener }
    fun setOnGameOver(listener: (Int) -> Unit) { onGameOver = listener }
    fun setOnNextPieceChanged(listener: (Array<IntArray>, Int) -> Unit) { onNextPieceChanged = listener; listener(shapes[next], colors[next]) }

    fun resetGame() {
        board.forEach { it.fill(0) }
        score = 0; gameOver = false; paused = false
        onScoreLevelChanged(score, speedMultiplier)
        newPiece()
    }

    fun moveLeft() { tryMove(piece, px - 1, py, 1) }
    fun moveRight() { tryMove(piece, px + 1, py, 1) }
    /**
     * Rotates clockwise about the grid's top-left corner, so T rows 010/111 become 10/11/10; a
     * result that doesn't fit there is refused.
     */
    fun rotatePiece() { tryMove(Array(piece[0].size) { c -> IntArray(piece.size) { r -> piece[piece.size - 1 - r][c] } }, px, py, 2) }
    /**
     * tryMove also fails while paused or over, so the lock follows only a drop blocked by the
     * board or floor.
     */
    fun moveDown() { if (!tryMove(piece, px, py + 1, 0) && !paused && !gameOver) lockPiece() }

    /**
     * Empty shape cells are ignored, even off the board; each filled cell must lie inside the 20
     * by 10 grid on an empty board cell.
     */
    private fun fits(shape: Array<IntArray>, x: Int, y: Int) = shape.indices.all { r ->
        shape[r].indices.all { c -> shape[r][c] == 0 || (y + r in 0 until 20 && x + c in 0 until 10 && board[y + r][x + c] == 0) }
    }

    private fun tryMove(shape: Array<IntArray>, x: Int, y: Int, sound: Int): Boolean {
        if (paused || gameOver || !fits(shape, x, y)) return false
        piece = shape; px = x; py = y
        if (sound > 0) onSoundEvent(sound)
        invalidate(); return true
    }

    private fun lockPiece() {
        for (r in piece.indices) for (c in piece[r].indices) if (piece[r][c] != 0) board[py + r][px + c] = pieceColor
        val full = board.indices.filter { r -> board[r].all { it != 0 } }
        // Shifting row r moves only rows at or above it, so the lower indices left in full stay
        // valid, and row 0 gets a fresh array each time.
        for (r in full) { for (k in r downTo 1) board[k] = board[k - 1]; board[0] = IntArray(10) }
        onSoundEvent(if (full.isEmpty()) 4 else 10 + full.size)
        // One to four rows give 100, 300, 500 or 800, times the multiplier: two rows at 2x add
        // 600.
        score += intArrayOf(0, 100, 300, 500, 800)[full.size] * speedMultiplier
        onScoreLevelChanged(score, speedMultiplier)
        newPiece()
    }

    private fun newPiece() {
        piece = shapes[next]; pieceColor = colors[next]; px = (10 - piece[0].size) / 2; py = 0
        next = Random.nextInt(7); onNextPieceChanged(shapes[next], colors[next])
        if (!fits(piece, px, py)) { gameOver = true; onGameOver(score) }
        invalidate()
    }

    internal fun cellColor(r: Int, c: Int): Int {
        val pr = r - py; val pc = c - px
        return if (pr in piece.indices && pc in piece[pr].indices && piece[pr][pc] != 0) pieceColor else board[r][c]
    }

    override fun onDraw(canvas: Canvas) {
        val cell = minOf(width / 10f, height / 20f)
        paint.color = Color.DKGRAY; canvas.drawRect(0f, 0f, cell * 10, cell * 20, paint)
        for (r in 0 until 20) for (c in 0 until 10) if (cellColor(r, c) != 0) {
            paint.color = cellColor(r, c); canvas.drawRect(c * cell + 1, r * cell + 1, (c + 1) * cell - 1, (r + 1) * cell - 1, paint)
        }
        if (paused || gameOver) {
            paint.color = Color.WHITE; paint.textSize = cell; paint.textAlign = Paint.Align.CENTER
            canvas.drawText(if (gameOver) "OYUN BİTTİ" else "DURAKLATILDI", cell * 5, cell * 10, paint)
        }
    }

    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }
}
