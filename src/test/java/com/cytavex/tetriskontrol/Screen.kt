package com.cytavex.tetriskontrol

import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What the tests and Play share: the score server's stand-in, a touch, the dialog on screen and a pick in it
internal fun startStub(vararg args: String): Process {
    val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BlokSkor.java", "0", *args).redirectErrorStream(true).start()
    System.setProperty("API_URL", "http://127.0.0.1:${p.inputStream.bufferedReader().readLine()}/Oyunlar/blok_skor.php")
    return p
}

internal fun noServer() { System.setProperty("API_URL", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/Oyunlar/blok_skor.php") }

// Lets the IO coroutines finish and runs what they hand to the main thread
internal fun settle() = repeat(40) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

internal fun touch(v: View, action: Int, y: Float = 1f) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, y, 0))

internal fun tap(v: View) { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP); settle() }

internal fun openDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

internal fun title(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

internal fun type(text: String) = (openDialog()!!.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(text)

internal fun items(d: AlertDialog) = d.listView?.adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } } ?: emptyList()

internal fun buttons(d: AlertDialog) = intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { d.getButton(it) }.filter { it.text.isNotEmpty() }

internal fun pick(text: String) {
    val d = openDialog()!!
    val i = items(d).indexOf(text)
    if (i >= 0) shadowOf(d.listView).performItemClick(i) else buttons(d).first { it.text == text }.performClick()
    settle()
}

// Fills the board but for column 0 and locks the piece on it: the game ends with this score
internal fun endGame(t: TetrisView, score: Int) {
    t.score = score
    for (row in t.board) { row.fill(1); row[0] = 0 }
    t.moveDown(); settle()
}
