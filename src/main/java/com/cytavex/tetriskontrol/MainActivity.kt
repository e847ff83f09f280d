/*
 * Runs the falling-block game screen. It wires on-screen buttons, a swipe-aware rotate button and
 * game-controller keys to a TetrisView, plays tones for the view's sound callbacks, and shows
 * score and speed in text and a seek bar. The seek bar is changed only by code, and its change
 * listener is the one place that turns a level index into the view's drop delay and multiplier. A
 * device ID and the local best score live in SharedPreferences, and an HTTP endpoint at API_URL is
 * polled for the world record, the top list and updates, and receives new records. Network work
 * runs on Dispatchers.IO and switches to Main before touching views, and many dialogs pause the
 * view first and resume it from a button.
 */
package com.cytavex.tetriskontrol

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Best score on this device. It is loaded from prefs in onCreate and raised in the game-over
     * callback, where a new value is saved before the name dialog opens.
     */
    private var localHighScore = 0
    /**
     * Last world-record score from the server, written on the main thread by fetchGlobalScore. It
     * stays 0 until the first successful fetch, so before that any positive final score offers the
     * name dialog.
     */
    internal var globalHighScore = 0
    internal lateinit var onlineText: TextView

    /**
     * One ToneGenerator at volume 80 of 100 on the music stream, shared by all sound events and
     * released in onDestroy.
     */
    private val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
    private var isSoundEnabled = true
    
    internal lateinit var highScoreText: TextView
    /**
     * Labels indexed by seek bar progress 0..7, so the array length must stay in step with
     * speedSeekBar.max.
     */
    internal val hizIsimleri = arrayOf("Normal", "Tempolu", "Hızlı", "Zorlu", "Uzman", "Efsane", "İmkansız", "Ölümcül")
    /**
     * Random UUID created once and kept under DEVICE_ID, then sent as uid on record and top-list
     * requests.
     */
    internal lateinit var uniqueID: String

    // ==========================================
    // *** VERİTABANI AYARLARI ***
    // ==========================================
    internal val API_URL = System.getProperty("API_URL") ?: "https://apps.example/Oyunlar/blok_skor.php"
    /**
     * Compared with version_code from the server, and the update dialog appears only when the
     * server number is strictly greater.
     */
    private val APP_VERSION = 8 // Uygulamanın mevcut versiyon kodu
    private val liveScoreHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling loop: each run refreshes silently, then posts itself again after 15 s. It
     * keeps running until onDestroy removes it, because onPause does not stop it.
     */
    private val liveScoreRunnable = object : Runnable {
        override fun run() {
            fetchGlobalScore(false) // 'false' = Ekrana "Rekor Yükleniyor" yazıp göz yormasın, sessizce arka planda tazele
            liveScoreHandler.postDelayed(this, 15000) // Bu arka plan işlemini tam 15 saniyede bir tekrarla
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Edge-to-edge lets content draw under the status and navigation bars, so the root is
        // padded by their insets to keep the controls visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("BlokKontrolPrefs", Context.MODE_PRIVATE)
        localHighScore = prefs.getInt("HIGH_SCORE", 0)
        // The ID is created only when none is stored, so it stays the same across launches.
        uniqueID = prefs.getString("DEVICE_ID", null) ?: run {
            val newId = UUID.randomUUID().toString()
            prefs.edit().putString("DEVICE_ID", newId).apply()
            newId
        }

        val tetrisView = findViewById<TetrisView>(R.id.tetrisView)
        val nextPieceView = findViewById<NextPieceView>(R.id.nextPieceView)
        val scoreText = findViewById<TextView>(R.id.scoreText)
        val speedSeekBar = findViewById<SeekBar>(R.id.speedSeekBar)
        val levelText = findViewById<TextView>(R.id.levelText)
        highScoreText = findViewById<TextView>(R.id.highScoreText)
        onlineText = findViewById<TextView>(R.id.onlineText)
        
        val btnLeft = findViewById<Button>(R.id.btnLeft)
        val btnRight = findViewById<Button>(R.id.btnRight)
        val btnRotate = findViewById<Button>(R.id.btnRotate)
        val btnSoundToggle = findViewById<Button>(R.id.btnSoundToggle)
        val btnReset = findViewById<Button>(R.id.btnReset)
        val btnApps = findViewById<Button>(R.id.btnApps)
        val btnLeaderboard = findViewById<Button>(R.id.btnLeaderboard)

        // Progress 0..7 maps to the eight speed labels and to the delay formula in the change
        // listener.
        speedSeekBar.max = 7
        // Consuming every touch keeps the user from dragging the bar. Progress changes only
        // through the start dialog and the score thresholds.
        speedSeekBar.setOnTouchListener { _, _ -> true }

        // The game starts paused and resumes only after a speed is picked in the non-cancelable
        // dialog.
        tetrisView.setPaused(true)
        showSpeedDialog { tetrisView.setPaused(false); tetrisView.invalidate() }

        checkForUpdates()
        fetchGlobalScore()
        // The first silent refresh comes 15 s after the immediate fetch above.
        liveScoreHandler.postDelayed(liveScoreRunnable, 15000)

        // Pause toggling is skipped once the game is over, so a tap then restarts instead.
        fun togglePause(tetrisView: TetrisView) {
            if (!tetrisView.isGameOver()) {
                tetrisView.setPaused(!tetrisView.isPaused)
                tetrisView.invalidate()
            }
        }

        // Tapping the board restarts through the speed dialog after game over, and otherwise
        // toggles pause.
        tetrisView.setOnClickListener {
            if (tetrisView.isGameOver()) {
                showSpeedDialog { tetrisView.resetGame() }
            } else {
                togglePause(tetrisView)
            }
        }

        // The record fetch and the top-list fetch run in parallel, and the top-list dialog's
        // button resumes play.
        btnLeaderboard.setOnClickListener { 
            tetrisView.setPaused(true)
            fetchGlobalScore() // Butona basınca sunucu tazelenecek
            fetchTopScores(tetrisView) 
        }
        btnApps.setOnClickListener { tetrisView.setPaused(true); showAppsMenu(tetrisView) }
        
        btnSoundToggle.setOnClickListener {
            isSoundEnabled = !isSoundEnabled
            btnSoundToggle.text = if (isSoundEnabled) "🔊" else "🔇"
        }

        btnReset.setOnClickListener {
            tetrisView.setPaused(true)
            AlertDialog.Builder(this).setTitle("Oyunu Sıfırla").setMessage("Baştan başlamak istediğine emin misin?")
                .setPositiveButton("Evet") { _, _ -> showSpeedDialog { tetrisView.resetGame() } }
                .setNegativeButton("İptal") { _, _ -> tetrisView.setPaused(false); tetrisView.invalidate() }
                .setCancelable(false).show()
        }

        speedSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The delay falls 85 ms per level: progress 0 gives 750 ms, progress 3 gives 750 -
                // 255 = 495 ms, and progress 7 gives 155 ms. The multiplier is progress + 1, so
                // level 3 shows "4x" with hizIsimleri[3].
                tetrisView.setCurrentSpeedDelay((750L - (progress * 85L)))
                tetrisView.setSpeedMultiplier(progress + 1)
                levelText.text = "${tetrisView.getSpeedMultiplier()}x (${hizIsimleri[progress]})"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Sound codes from the view map to fixed tones with durations in ms. Codes not listed play
        // nothing, and all codes are muted while isSoundEnabled is false.
        tetrisView.setOnSoundEvent { type ->
            if (isSoundEnabled) {
                when (type) {
                    1 -> toneGen.startTone(ToneGenerator.TONE_DTMF_0, 20)
                    2 -> toneGen.startTone(ToneGenerator.TONE_DTMF_S, 30)
                    4 -> toneGen.startTone(ToneGenerator.TONE_PROP_NACK, 40)
                    11 -> toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 100)
                    12 -> toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
                    13 -> toneGen.startTone(ToneGenerator.TONE_SUP_CONFIRM, 200)
                    14 -> toneGen.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 300)
                }
            }
        }

        tetrisView.setOnScoreLevelChanged { yeniPuan, carpan ->
            scoreText.text = "Puan: $yeniPuan"
            // The thresholds pick a minimum level from the score. For example, 25000 points is at
            // least 20000, so the level is 3.
            val otomatikSeviye = when {
                yeniPuan >= 150000 -> 7
                yeniPuan >= 100000 -> 6
                yeniPuan >= 60000 -> 5
                yeniPuan >= 40000 -> 4
                yeniPuan >= 20000 -> 3
                yeniPuan >= 10000 -> 2
                yeniPuan >= 5000 -> 1
                else -> 0
            }
            // This only raises the level and never lowers a higher one chosen at start. Setting
            // progress fires onProgressChanged, which applies the new delay and label.
            if(speedSeekBar.progress < otomatikSeviye) speedSeekBar.progress = otomatikSeviye
        }

        tetrisView.setOnGameOver { finalScore ->
            if (isSoundEnabled) toneGen.startTone(ToneGenerator.TONE_SUP_ERROR, 500)
            
            // The fetch is asynchronous, so the comparison below still sees the globalHighScore
            // from the previous fetch.
            fetchGlobalScore() 

            // Beating the local best saves it and asks for a name. Otherwise, beating the known
            // world record also asks. A score of 0 never triggers either.
            if (finalScore > localHighScore && finalScore > 0) {
                localHighScore = finalScore
                prefs.edit().putInt("HIGH_SCORE", localHighScore).apply()
                showNameDialog(finalScore)
            } else if (finalScore > globalHighScore && finalScore > 0) {
                showNameDialog(finalScore)
            }
        }
        tetrisView.setOnNextPieceChanged { shape, color -> nextPieceView.setNextPiece(shape, color) }

        setupRepeatButton(btnLeft) { tetrisView.moveLeft() }
        setupRepeatButton(btnRight) { tetrisView.moveRight() }

        // State shared by the rotate button's touch events: the gesture's start point and whether
        // it became a downward or a sideways swipe.
        val fastDropHandler = Handler(Looper.getMainLooper())
        var isSwipingDown = false
        var isSwipingHorizontally = false
        var startX = 0f; var startY = 0f
        val fastDropRunnable = object : Runnable {
            // While a downward swipe is held, moveDown runs every 50 ms.
            override fun run() { tetrisView.moveDown(); fastDropHandler.postDelayed(this, 50) }
        }
        // A tap rotates. A drag of more than 50 px that is mostly downward starts fast drop, and a
        // sideways drag over 50 px suppresses the rotate.
        btnRotate.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x; startY = event.y
                    isSwipingDown = false; isSwipingHorizontally = false
                    v.isPressed = true; v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(50).start()
                }
                MotionEvent.ACTION_MOVE -> {
                    val diffX = event.x - startX; val diffY = event.y - startY
                    // The button follows the finger but its offset is clamped to 45 px each way,
                    // and release animates it back.
                    v.translationX = diffX.coerceIn(-45f, 45f); v.translationY = diffY.coerceIn(-45f, 45f)
                    // The !isSwipingDown check posts the runnable only once per gesture, so the
                    // repeats never stack.
                    if (diffY > 50 && diffY > Math.abs(diffX) && !isSwipingDown) {
                        isSwipingDown = true; fastDropHandler.post(fastDropRunnable)
                    } else if (Math.abs(diffX) > 50) {
                        isSwipingHorizontally = true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    v.animate().translationX(0f).translationY(0f).scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    // Rotation happens only on a real ACTION_UP with no swipe, so a cancelled
                    // gesture never rotates.
                    if (isSwipingDown) { fastDropHandler.removeCallbacks(fastDropRunnable) } 
                    else if (!isSwipingHorizontally && event.action == MotionEvent.ACTION_UP) { tetrisView.rotatePiece() }
                    // Called because the listener consumes the events, so click handling for
                    // accessibility still gets an event.
                    v.performClick()
                }
            }
            // Returning true keeps the rest of the gesture's events coming to this listener.
            true
        }
    }

    /**
     * Picking an item sets the seek bar, which updates speed through its listener, and then runs
     * onStart. The dialog cannot be dismissed without a choice.
     */
    private fun showSpeedDialog(onStart: () -> Unit) {
        val hizlar = arrayOf("1x (Normal)", "2x (Tempolu)", "3x (Hızlı)", "4x (Zorlu)", "5x (Uzman)", "6x (Efsane)", "7x (İmkansız)", "8x (Ölümcül)")
        AlertDialog.Builder(this).setTitle("🎮 Başlangıç Hızını Seç").setItems(hizlar) { _, which ->
            findViewById<SeekBar>(R.id.speedSeekBar).progress = which
            onStart()
        }.setCancelable(false).show()
    }

    /**
     * Pauses only a running game. A game that is already paused or over is left as it is.
     */
    override fun onPause() { super.onPause(); val tetrisView = findViewById<TetrisView>(R.id.tetrisView); if (!tetrisView.isPaused && !tetrisView.isGameOver()) { tetrisView.setPaused(true); tetrisView.invalidate() } }

    /**
     * Controller buttons for sound, apps, pause and leaderboard reuse the on-screen buttons'
     * handlers and work even while paused. Movement keys act only when the game is not paused, and
     * otherwise fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val tetrisView = findViewById<TetrisView>(R.id.tetrisView)
        when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_Y -> { findViewById<Button>(R.id.btnSoundToggle).performClick(); return true }
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 -> { findViewById<Button>(R.id.btnApps).performClick(); return true }
            // START restarts through the speed dialog after game over, and otherwise toggles
            // pause.
            KeyEvent.KEYCODE_BUTTON_START -> { if (tetrisView.isGameOver()) showSpeedDialog { tetrisView.resetGame() } else { tetrisView.setPaused(!tetrisView.isPaused); tetrisView.invalidate() }; return true }
            KeyEvent.KEYCODE_BUTTON_SELECT -> { findViewById<Button>(R.id.btnLeaderboard).performClick(); return true }
        }
        if (tetrisView.isPaused) return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> { tetrisView.moveLeft(); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { tetrisView.moveRight(); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { tetrisView.moveDown(); true }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X -> { tetrisView.rotatePiece(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // ==========================================
    // *** MERKEZİ TAKİP VE İNTERNET FONKSİYONLARI ***
    // ==========================================
    private fun checkForUpdates() {
        // Launched in lifecycleScope, so the coroutine is cancelled when the activity is
        // destroyed. Failures are only printed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("$API_URL?islem=check_update")
                val connection = url.openConnection() as HttpURLConnection
                // Reads the whole body as text and parses it as JSON. A missing key makes
                // getString or getInt throw, which lands in the catch.
                val jsonResponse = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(jsonResponse)
                if (json.getString("status") == "success") {
                    val latestVersion = json.getInt("version_code")
                    if (latestVersion > APP_VERSION) {
                        withContext(Dispatchers.Main) {
                            // apk_url and release_notes are read here, on the main thread, from
                            // the already parsed object.
                            showUpdateDialog(json.getString("apk_url"), json.getString("release_notes"))
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun showUpdateDialog(apkUrl: String, notes: String) {
        // The dialog is not cancelable. The download button hands the URL to whatever app handles
        // ACTION_VIEW.
        AlertDialog.Builder(this).setTitle("Yeni Güncelleme Var! 🚀").setMessage("Yenilikler:\n$notes")
            .setPositiveButton("Şimdi İndir") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))) }
            .setNegativeButton("Daha Sonra") { dialog, _ -> dialog.dismiss() }.setCancelable(false).show()
    }

    /**
     * showLoadingText controls both the loading label and the error label, so the silent 15 s
     * refresh leaves the last shown record in place on failure. The keys skor and oyuncu_adi are
     * required, while online falls back to 1.
     */
    private fun fetchGlobalScore(showLoadingText: Boolean = true) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (showLoadingText) withContext(Dispatchers.Main) { highScoreText.text = "Rekor Yükleniyor..." }
                
                val url = URL("$API_URL?islem=get&uid=$uniqueID")
                val connection = url.openConnection() as HttpURLConnection
                val jsonResponse = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(jsonResponse)
                
                if (json.getString("status") == "success") {
                    val gScore = json.getInt("skor")
                    val gName = json.getString("oyuncu_adi")
                    val onlineCount = json.optInt("online", 1) 

                    // Views and globalHighScore are written only on the main thread.
                    withContext(Dispatchers.Main) { 
                        globalHighScore = gScore
                        highScoreText.text = "Dünya Rekoru: $gScore ($gName)"
                        onlineText.text = "🟢 Online: $onlineCount"
                    }
                }
            } catch (e: Exception) { 
                if (showLoadingText) {
                    withContext(Dispatchers.Main) { highScoreText.text = "Dünya Rekoru: Bağlantı Yok" }
                }
            }
        }
    }

    /**
     * Sends a form-style POST body in which only the name is URL-encoded and the score is a plain
     * integer. A 200 reply triggers a fresh fetch so the new record shows.
     */
    private fun submitGlobalScore(name: String, score: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("$API_URL?islem=post")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"; connection.doOutput = true
                val postData = "oyuncu_adi=${URLEncoder.encode(name, "UTF-8")}&skor=$score"
                OutputStreamWriter(connection.outputStream).use { it.write(postData) }
                if (connection.responseCode == 200) fetchGlobalScore()
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Builds a numbered list with one entry per JSON item, separated by blank lines, so the first
     * item becomes "1. name - score". An empty array shows the no-scores text, and any exception
     * shows an error dialog whose button resumes play.
     */
    private fun fetchTopScores(tetrisView: TetrisView) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("$API_URL?islem=get_top&uid=$uniqueID")
                val connection = url.openConnection() as HttpURLConnection
                val jsonResponse = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(jsonResponse)
                
                if (json.getString("status") == "success") {
                    val liste = json.getJSONArray("liste")
                    val sb = StringBuilder()
                    for (i in 0 until liste.length()) {
                        val item = liste.getJSONObject(i)
                        sb.append("${i + 1}. ${item.getString("oyuncu_adi")} - ${item.getInt("skor")}\n\n")
                    }
                    withContext(Dispatchers.Main) {
                        AlertDialog.Builder(this@MainActivity).setTitle("Dünya Top 10 Listesi 🏆")
                            .setMessage(if (sb.isEmpty()) "Henüz skor yok!" else sb.toString())
                            .setPositiveButton("Kapat") { _, _ -> tetrisView.setPaused(false); tetrisView.invalidate() }
                            .setCancelable(false).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(this@MainActivity).setTitle("Hata").setMessage("Sunucuya bağlanılamadı.")
                        .setPositiveButton("Tamam") { _, _ -> tetrisView.setPaused(false); tetrisView.invalidate() }.show()
                }
            }
        }
    }

    /**
     * The dialog is not cancelable and has only the save button, so a name is always submitted. A
     * blank or whitespace-only entry is sent as the fixed default name.
     */
    private fun showNameDialog(newScore: Int) {
        val input = EditText(this)
        input.hint = "İsminizi Girin"
        AlertDialog.Builder(this).setTitle("YENİ REKOR: $newScore!").setMessage("Tebrikler! Listeye adınızı yazdırın:").setView(input)
            .setPositiveButton("Kaydet") { _, _ ->
                val enteredName = input.text.toString().trim()
                submitGlobalScore(if (enteredName.isEmpty()) "Gizemli Oyuncu" else enteredName, newScore)
            }.setCancelable(false).show()
    }

    private fun showAppsMenu(tetrisView: TetrisView) {
        val apps = arrayOf("Hesap Kontrol", "Medya Kontrol", "Şifre Kontrol", "Müzik Kontrol", "Transfer Kontrol", "Balon Kontrol")
        // apps and urls are parallel arrays read with the same which, so their order and length
        // must match. Only the close button resumes the game.
        val urls = arrayOf("https://apps.example/programlar/HesapKontrol.apk", "https://apps.example/programlar/MedyaKontrol.apk", "https://apps.example/programlar/SifreKontrol.apk", "https://apps.example/programlar/MuzikKontrol.apk", "https://apps.example/programlar/TransferKontrol.apk", "https://apps.example/oyunlar/BalonKontrol.apk")
        AlertDialog.Builder(this).setTitle("Diğer Uygulamalarımız").setItems(apps) { _, which -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urls[which]))) }
            .setNegativeButton("Kapat") { dialog, _ -> dialog.dismiss(); tetrisView.setPaused(false); tetrisView.invalidate() }.setCancelable(false).show()
    }

    /**
     * Gives a button hold-to-repeat: the action runs at once, again after 150 ms, then every 70 ms
     * until release. A 300 ms hold calls it at 0, 150, 220 and 290 ms. Each button gets its own
     * Handler and runnable.
     */
    private fun setupRepeatButton(button: Button, action: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable { override fun run() { action(); handler.postDelayed(this, 70) } }
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { action(); handler.postDelayed(runnable, 150); v.isPressed = true; v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(50).start() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { handler.removeCallbacks(runnable); v.isPressed = false; v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start() }
            }
            true
        }
    }
    
    /**
     * Releases the tone generator and removes the refresh loop, so it no longer posts after
     * destruction.
     */
    override fun onDestroy() { 
        super.onDestroy(); 
        toneGen.release() 
        liveScoreHandler.removeCallbacks(liveScoreRunnable)
    }
}
