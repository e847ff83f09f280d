/*
 * Runs the app by hand as a test: each line of standard input is one command applied to the
 * activity. After every step it prints the board, next piece, status, any started activity and the
 * open dialog.
 */
package com.cytavex.tetriskontrol

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start (README): the real MainActivity in Robolectric beside the score server's stand-in, one typed line a step
@RunWith(RobolectricTestRunner::class)
class Play {
    @Test fun play() {
        val stub = startStub()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(); show(a)
        // Loops until standard input ends; the server is then destroyed.
        for (line in generateSequence(::readLine)) {
            // The argument is everything after the first space, or empty.
            val arg = line.trim().substringAfter(" ", "")
            // A failing command is printed and the session goes on.
            try {
                // tap takes a view id name, key a KeyEvent code name such as KEYCODE_DPAD_LEFT,
                // and wait milliseconds of looper time.
                when (line.trim().substringBefore(" ")) {
                    "tap" -> tap(a.findViewById<View>(a.resources.getIdentifier(arg, "id", a.packageName)))
                    "key" -> KeyEvent.keyCodeFromString(arg).let { a.onKeyDown(it, KeyEvent(KeyEvent.ACTION_DOWN, it)) }
                    "pick" -> pick(arg)
                    "type" -> type(arg)
                    "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
                    else -> println("? tap, key, pick, type or wait")
                }
            } catch (e: Exception) { println("! $e") }
            settle(); show(a)
        }
        stub.destroy()
    }

    private fun show(a: MainActivity) {
        val t = a.findViewById<TetrisView>(R.id.tetrisView)
        // A # marks any filled cell, the falling piece included, since cellColor overlays it on
        // the board.
        for (r in 0 until 20) println((0 until 10).joinToString("") { c -> if (t.cellColor(r, c) != 0) "#" else "." })
        println(a.findViewById<NextPieceView>(R.id.nextPieceView).shape!!.joinToString("/", "next ") { row -> row.joinToString("") { if (it != 0) "#" else "." } })
        println(if (t.isGameOver()) "OYUN BİTTİ" else if (t.isPaused) "DURAKLATILDI" else "")
        // nextStartedActivity removes the intent it returns, so each started activity is printed
        // once.
        shadowOf(a).nextStartedActivity?.let { println("→ ${it.action} ${it.dataString}") }
        for (id in intArrayOf(R.id.scoreText, R.id.levelText, R.id.highScoreText, R.id.onlineText)) println(a.findViewById<TextView>(id).text)
        val d = openDialog() ?: return
        println("[ ${title(d)} ] ${d.findViewById<TextView>(android.R.id.message)?.text ?: ""}")
        items(d).forEach { println("  - $it") }
        println(buttons(d).joinToString(" ") { "[${it.text}]" })
    }
}
