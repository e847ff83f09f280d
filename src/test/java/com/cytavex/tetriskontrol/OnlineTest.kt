/*
 * Starts the in-memory score server as a separate process and builds the activity against it.
 * Checks cover the record, the online count, the leaderboard, the update offer and record posting,
 * and what the screen shows once that server is killed.
 */
package com.cytavex.tetriskontrol

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private var stub: Process? = null

    /**
     * Kills the server process that start left running, even when the test failed.
     */
    @After fun tearDown() { stub?.destroy() }

    private fun start(vararg args: String): MainActivity {
        stub = startStub(*args)
        // settle lets the activity's first requests come back before assertions read the screen.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }
    /**
     * Posts a score straight to the server, as another player would, and requires a 200 answer.
     */
    private fun post(name: String, score: Int) = (URL(System.getProperty("API_URL") + "?islem=post").openConnection() as HttpURLConnection)
        .run { doOutput = true; outputStream.write("oyuncu_adi=$name&skor=$score".toByteArray()); assertEquals(200, responseCode) }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun message() = openDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun worldRecordAndOnlineRefreshEvery15Seconds() {
        val a = start()
        assertEquals("🎮 Başlangıç Hızını Seç", title(openDialog()!!)) // version 8: no update offered
        // With no scores, the server's best is an empty name and 0.
        assertEquals("Dünya Rekoru: 0 ()", a.text(R.id.highScoreText))
        // Only uids seen within the last minute count, and the activity is the only client so far.
        assertEquals("🟢 Online: 1", a.text(R.id.onlineText))
        post("Veli", 900); post("Ali", 500)
        // Fifteen seconds of looper time are expected to trigger a refresh that sees the posted
        // scores.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); settle()
        assertEquals("Dünya Rekoru: 900 (Veli)", a.text(R.id.highScoreText))
        // waitFor makes sure the port is closed before a fresh activity tries it.
        stub!!.destroy(); stub!!.waitFor()
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
            .let { assertEquals("Dünya Rekoru: Bağlantı Yok", it.text(R.id.highScoreText)) }
    }

    @Test fun topTenList() {
        val a = start()
        pick("1x (Normal)")
        a.findViewById<TextView>(R.id.btnLeaderboard).performClick(); settle()
        assertEquals("Henüz skor yok!", message())
        pick("Kapat")
        post("Ali", 500); post("Veli", 900)
        a.findViewById<TextView>(R.id.btnLeaderboard).performClick(); settle()
        // Listed by score, highest first, whatever the posting order.
        assertEquals("1. Veli - 900\n\n2. Ali - 500\n\n", message())
        pick("Kapat")
        stub!!.destroy(); stub!!.waitFor()
        a.findViewById<TextView>(R.id.btnLeaderboard).performClick(); settle()
        assertEquals("Sunucuya bağlanılamadı.", message())
        pick("Tamam")
        assertFalse(a.findViewById<TetrisView>(R.id.tetrisView).isPaused)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(); pick("1x (Normal)") }
        // The activity is torn down while the leaderboard request is still out.
        c.get().findViewById<TextView>(R.id.btnLeaderboard).performClick(); c.pause().stop().destroy(); settle()
        assertNull(openDialog()) // closed while loading
    }

    @Test fun newerVersionOffersTheDownload() {
        // The server reports version 9 here, and the activity is expected to treat it as newer
        // than its own.
        val a = start("9", "https://apps.example/Blok.apk", "Yeni bloklar")
        assertEquals("Yenilikler:\nYeni bloklar", message())
        pick("Şimdi İndir")
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://apps.example/Blok.apk", intent.dataString)
    }

    @Test fun newRecordIsPostedWithTheTypedName() {
        val a = start()
        val t = a.findViewById<TetrisView>(R.id.tetrisView)
        pick("1x (Normal)")
        endGame(t, 300)
        assertEquals("YENİ REKOR: 300!", title(openDialog()!!))
        type("Ayşe")
        pick("Kaydet"); settle()
        assertEquals("Dünya Rekoru: 300 (Ayşe)", a.text(R.id.highScoreText))
        tap(t); pick("1x (Normal)")
        endGame(t, 500)
        // No name is typed this time, so the record is expected under the default name.
        pick("Kaydet"); settle()
        assertEquals("Dünya Rekoru: 500 (Gizemli Oyuncu)", a.text(R.id.highScoreText))
    }
}
