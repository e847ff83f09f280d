/*
 * Drives the real activity in Robolectric through buttons, touches, keys and dialogs, with API_URL
 * on a port nothing listens on. Board and piece are also written directly to set up positions, and
 * assertions read texts, preferences and tones.
 */
package com.cytavex.tetriskontrol

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private lateinit var a: MainActivity
    private lateinit var t: TetrisView

    @Before fun setUp() {
        noServer()
        a = controller.setup().get(); t = a.findViewById(R.id.tetrisView)
        // Answers the start speed dialog; at 1x one cleared row scores 100.
        pick("1x (Normal)")
    }

    private fun view(id: Int) = a.findViewById<TextView>(id)
    private fun text(id: Int) = view(id).text.toString()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun key(code: Int) = a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    // An upright I falls in the empty column 0 beside `rows` full bottom rows and clears them
    private fun clearRows(rows: Int) {
        t.piece = Array(4) { intArrayOf(1) }; t.px = 0; t.py = 0
        t.board.forEachIndexed { r, row -> if (r >= 20 - rows) row.fill(1); row[0] = 0 }
        // Sixteen drops bring the four-tall piece to rows 16 to 19 and the seventeenth is blocked,
        // so it locks, filling column 0 of the prepared rows.
        repeat(17) { t.moveDown() }
    }

    @Test fun play() {
        val y = t.py
        idle(750); assertEquals(y + 1, t.py)
        val x = t.px
        tap(view(R.id.btnLeft)); assertEquals(x - 1, t.px)
        touch(view(R.id.btnRight), MotionEvent.ACTION_DOWN); idle(150); touch(view(R.id.btnRight), MotionEvent.ACTION_UP)
        assertEquals(x + 1, t.px) // a step on the press, one more while held
        val shape = t.piece
        tap(view(R.id.btnRotate)); assertNotSame(shape, t.piece)
        t.piece = Array(4) { intArrayOf(1) }; t.px = 0; t.py = 0
        t.board[19].fill(1); t.board[19][0] = 0
        // A downward drag of about 100 pixels on the rotate button is expected to drop the piece,
        // clearing row 19 within 850 ms.
        touch(view(R.id.btnRotate), MotionEvent.ACTION_DOWN); touch(view(R.id.btnRotate), MotionEvent.ACTION_MOVE, 100f) // swipe down
        idle(850)
        assertEquals("Puan: 100", text(R.id.scoreText))
    }

    @Test fun previewShowsTheNextPiece() {
        val preview = a.findViewById<NextPieceView>(R.id.nextPieceView).shape
        repeat(20) { t.moveDown() }
        // Identity, not equality: the preview must hold the very shapes entry that newPiece later
        // makes current, and twenty drops are enough to lock the first piece.
        assertSame(preview, t.piece)
    }

    @Test fun speedRisesWithTheScore() {
        // 4900 plus 100 reaches 5000, where the level text is expected to read 2x; the next row
        // then adds 100 times 2, giving 5200.
        t.score = 4900; clearRows(1)
        assertEquals("2x (Tempolu)", text(R.id.levelText))
        clearRows(1)
        assertEquals("Puan: 5200", text(R.id.scoreText))
    }

    @Test fun pauseByTapAndWhenLeaving() {
        tap(t); val y = t.py
        idle(1500); assertEquals(y, t.py)
        tap(t); idle(750); assertEquals(y + 1, t.py)
        controller.pause(); assertTrue(t.isPaused)
    }

    @Test fun soundToggle() {
        view(R.id.btnSoundToggle).performClick(); assertEquals("🔇", text(R.id.btnSoundToggle))
        // Muted, no tone plays; unmuted, sound event 1 from moveLeft is expected as tone type 0.
        t.moveLeft(); assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        view(R.id.btnSoundToggle).performClick(); assertEquals("🔊", text(R.id.btnSoundToggle))
        t.moveLeft(); assertEquals(0, ShadowToneGenerator.getPlayedTones().last().type())
    }

    @Test fun resetAsksFirst() {
        view(R.id.btnReset).performClick(); pick("İptal"); assertFalse(t.isPaused)
        clearRows(1)
        view(R.id.btnReset).performClick(); pick("Evet"); pick("1x (Normal)")
        assertEquals("Puan: 0", text(R.id.scoreText))
        assertTrue(t.board.all { row -> row.all { it == 0 } })
    }

    @Test fun gameOverOnceKeepsTheBestAndOffersANewGame() {
        endGame(t, 300)
        // More drops and time after the end must not repeat the game-over tone, type 21.
        t.moveDown(); idle(3000)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().count { it.type() == 21 })
        assertEquals(300, a.getSharedPreferences("BlokKontrolPrefs", Context.MODE_PRIVATE).getInt("HIGH_SCORE", 0))
        pick("Kaydet")
        // A tap on the board after the game ends is expected to offer the speed dialog and start a
        // new game.
        tap(t); pick("2x (Tempolu)")
        assertFalse(t.isGameOver())
        assertEquals("Puan: 0", text(R.id.scoreText))
    }

    @Test fun keys() {
        val x = t.px
        key(KeyEvent.KEYCODE_DPAD_LEFT); assertEquals(x - 1, t.px)
        key(KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals(x, t.px)
        key(KeyEvent.KEYCODE_BUTTON_START); assertTrue(t.isPaused)
        key(KeyEvent.KEYCODE_BUTTON_START); assertFalse(t.isPaused)
        key(KeyEvent.KEYCODE_BUTTON_Y); assertEquals("🔇", text(R.id.btnSoundToggle))
    }

    @Test fun wallsAndBlocksStopMovesAndRotation() {
        val flat = arrayOf(intArrayOf(1, 1, 1, 1))
        // At row 17 the upright form would need rows 17 to 20, past the floor, so rotation is
        // refused.
        t.piece = flat; t.px = 0; t.py = 17
        t.rotatePiece(); assertSame(flat, t.piece)
        // Here the upright form would cover column 0, rows 10 to 13, which row 11 blocks.
        t.py = 10; t.board[11][0] = 1
        t.rotatePiece(); assertSame(flat, t.piece)
        t.moveLeft(); assertEquals(0, t.px)
        t.board[10][4] = 1
        t.moveRight(); assertEquals(0, t.px)
    }

    @Test fun twoAndFourRowsAtOnce() {
        // This block sits above the two cleared rows, so it must fall to row 19; two rows score
        // 300 and four more add 800.
        t.board[17][5] = 1
        clearRows(2)
        assertEquals("Puan: 300", text(R.id.scoreText))
        assertEquals(1, t.board[19][5])
        clearRows(4)
        assertEquals("Puan: 1100", text(R.id.scoreText))
    }
}
