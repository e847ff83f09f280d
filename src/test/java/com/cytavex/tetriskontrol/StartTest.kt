package com.cytavex.tetriskontrol

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun speedDialogStartsTheGame() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val d = openDialog()!!
        assertEquals(8, d.listView.count)
        pick("3x (Hızlı)")
        assertEquals("3x (Hızlı)", a.findViewById<TextView>(R.id.levelText).text.toString())
        assertFalse(a.findViewById<TetrisView>(R.id.tetrisView).isPaused)
    }
}
