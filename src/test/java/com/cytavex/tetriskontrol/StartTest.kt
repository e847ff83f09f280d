/*
 * Checks the first screens against a server address nothing answers. These are the speed dialog
 * that starts play, the apps menu that opens a download address and resumes play on Kapat, and a
 * device id that stays the same across activities.
 */
package com.cytavex.tetriskontrol

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = noServer()

    @Test fun speedDialogStartsTheGame() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(8, items(openDialog()!!).size)
        // Picking 3x is expected to set the level text and unpause the game.
        pick("3x (Hızlı)")
        assertEquals("3x (Hızlı)", a.findViewById<TextView>(R.id.levelText).text.toString())
        assertFalse(a.findViewById<TetrisView>(R.id.tetrisView).isPaused)
    }

    @Test fun appsMenuOpensAnAddressAndKapatResumes() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pick("1x (Normal)")
        a.findViewById<TextView>(R.id.btnApps).performClick()
        assertEquals(6, items(openDialog()!!).size)
        pick("Müzik Kontrol")
        // Picking an app is expected to start a view intent for its address.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://apps.example/programlar/MuzikKontrol.apk", intent.dataString)
        a.findViewById<TextView>(R.id.btnApps).performClick()
        pick("Kapat")
        assertFalse(a.findViewById<TetrisView>(R.id.tetrisView).isPaused)
    }

    @Test fun deviceIdIsKept() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get().uniqueID
        // A second activity is expected to reuse the first one's id rather than make a new one.
        assertEquals(first, Robolectric.buildActivity(MainActivity::class.java).setup().get().uniqueID)
    }
}
