/*
 * Runs a song details dialog: binding a song starts a new session, fetches the cover, thumbnail,
 * audio and chart files, fills the views, and selects a difficulty. Work that finishes later
 * (downloads, player preparation) goes through runWhenCurrent, which compares the captured token
 * and path, and sometimes the foreground state, with the shared SongDialogSession before touching
 * views. The start and edit buttons unlock only once the audio, chart and image flags are all set.
 * Best scores are kept in the SQLite table scoreHistory, keyed by song id, path, a bit-packed flag
 * and the music speed. The companion converts between seek-bar progress and speed values.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.util.logInfo
import ixlalor.rhythmmasterplus.util.logError
import android.content.ContentValues
import android.content.Intent
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.FileProvider

import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor
import ixlalor.rhythmmasterplus.data.StringSong
import ixlalor.rhythmmasterplus.util.SongDialogSession
import ixlalor.rhythmmasterplus.util.CallbackHolder
import ixlalor.rhythmmasterplus.util.MusicPlayer
import ixlalor.rhythmmasterplus.util.ResDownloader
import ixlalor.rhythmmasterplus.util.RmpUtil

import java.io.File

/**
 * The lateinit views must be assigned before bindSong or selectDifficulty runs, because both write
 * to them directly; only updateStartButtons checks whether its buttons are initialized.
 */
class SongInfoDialog {
    /**
     * Built on first use from context, so context must already be assigned by then.
     */
    val mediaPlayer: MusicPlayer by lazy { MusicPlayer(context) }
    val sessionState = SongDialogSession()
    /**
     * Copy of sessionState.token taken in bindSong; each request captures it so a later callback
     * can tell whether its song is still shown.
     */
    var token = 0
    /**
     * -1 until a difficulty is chosen; otherwise index / 5 picks the key mode and index % 5 the
     * difficulty, so selectDifficulty refuses a new index of 15 or more.
     */
    var difficultyIndex = -1
    var songInfo: Song = SongInfoIxlalor()

    var loadingDone = false
    /**
     * When true, the next chart drawn scrolls the preview to its bottom, where the chart starts.
     */
    var firstRmpLoad = false
    /**
     * audioReady, rmpReady and imageReady are the three gates that updateStartButtons combines.
     */
    var audioReady = false
    var rmpReady = false
    var imageReady = false

    lateinit var context: MainActivity
    lateinit var contentView: LinearLayout
    lateinit var dialog: AlertDialog
    lateinit var thumb: ImageView
    lateinit var nameText: TextView
    lateinit var name: TextView
    lateinit var bookmark: TextView
    lateinit var authorText: TextView
    lateinit var author: TextView
    lateinit var nkPic: TextView
    lateinit var diffHard: TextView
    lateinit var maxComboBpmTime: TextView
    lateinit var patternDesigner: TextView
    lateinit var songLocalDel: TextView
    lateinit var imdPrevScroll: ScrollView
    lateinit var imdPrev: ImageView
    lateinit var sqLiteOpenHelper: SQLiteOpenHelper

    lateinit var noteSpeedSeek: SeekBar
    lateinit var musicSpeedSeek: SeekBar
    lateinit var hardLevelText: TextView
    lateinit var musicPitchSeek: SeekBar
    lateinit var mpBar: SeekBar
    /**
     * While true, updateProgress leaves the bar's position alone; launchGame clears it.
     */
    var seeking = false
    var pending = false
    lateinit var pauseButton: ImageView
    lateinit var resultText: TextView
    lateinit var startGameButton: ImageView
    lateinit var editChartButton: TextView
    val difficultyButtons = ArrayList<TextView>()
    lateinit var subText: TextView
    lateinit var noteMirrorCheck: CheckBox
    lateinit var musicReverseCheck: CheckBox
    lateinit var playStrictCheck: CheckBox
    lateinit var autoPlayCheck: CheckBox
    lateinit var startFromCurrentCheck: TextView
    lateinit var wavToggle: TextView
    /**
     * Calls updateProgress, which posts this runnable again while the player is playing, which
     * polls the position.
     */
    val progressUpdater = Runnable { updateProgress() }
    lateinit var downloader: ResDownloader
    lateinit var historyText: TextView
    lateinit var noteSpeedText: TextView
    lateinit var musicSpeedText: TextView
    lateinit var musicPitchText: TextView
    var prevNoteMirrorChecked = false
    var prevMusicReverseChecked = false
    var prevPlayStrictChecked = false
    var prevAutoPlayChecked = false
    var prevNoteSpeedPosition = 0
    var prevMusicSpeedPosition = 0
    var prevMusicPitchPosition = 0

    fun updateNoteSpeedView(progress: Int) = SpeedTextUpdater(this)(noteSpeedSeek, progress, false)
    fun onMusicSpeedChanged(progress: Int) = SpeedTextUpdater(this)(musicSpeedSeek, progress, false)
    fun onMusicPitchChanged(progress: Int) = SpeedTextUpdater(this)(musicPitchSeek, progress, false)

    /** Shows the best result of the current song, difficulty, options and music speed. */
    fun queryHistory() = queryHistory(
        { resultText.text = null },
        { judgment, score, combo, _ -> resultText.text = "$score / $combo / $judgment" }
    )

    /** Writes one finished game to the score history, under the current song, flag and music speed. */
    fun insertHistory(judgment: String, score: Int, combo: Int) {
        // The type column stores getFlag and play_speed stores the converted speed rather than the
        // raw progress, the same values buildQueryArgs uses, so queryHistory finds this row again
        // only under the same options.
        sqLiteOpenHelper.writableDatabase.insert("scoreHistory", null, ContentValues().apply {
            put("song_id", songInfo.ID)
            put("path", songInfo.songPath)
            put("type", getFlag(songInfo))
            put("play_speed", progressToSpeed(musicSpeedSeek.progress))
            put("judgment", judgment)
            put("score", score)
            put("combo", combo)
            put("time", System.currentTimeMillis())
        })
    }

    /**
     * Thumbnail callbacks carry no token and pass -1 here.
     */
    fun logStaleCallback(callbackToken: Int, path: String) {
        logInfo("详情页会话已失效，丢弃回调: 回调 token=$callbackToken path=$path 当前 token=$token path=${sessionState.currentPath} 开窗=${sessionState.isOpen} 前台=${sessionState.isForeground}")
    }

    fun onAudioFileReady(mp3File: File) {
        // Only the file named by getAudioFile for the current song is accepted; for example, an
        // .mp3 arriving for a song that uses .mp4 is dropped.
        if (mp3File.name != getAudioFile().name) {
            logInfo("忽略非当前音源: ${mp3File.name}，期望 ${getAudioFile().name}")
            return
        }
        // Captured before preparation starts so that onPrepared can detect a song change in
        // between.
        val expectedToken = token
        val expectedPath = songInfo.songPath
        audioReady = true
        updateStartButtons()
        mpBar.isEnabled = true
        pauseButton.isEnabled = true
        // Defaults to true; the icon shows pause when playback will start by itself.
        val autoPlay = context.config.getBoolean("detailAutoPlay", true)
        pauseButton.setImageResource(if (autoPlay) R.drawable.pause else R.drawable.play)
        try {
            mediaPlayer.onCompletion = { pauseButton.setImageResource(R.drawable.play) }
            // The player prepares asynchronously, so the bar takes the song's length, and auto-play
            // and progress polling start, only if this session is still current and in foreground
            // when it finishes.
            mediaPlayer.onPrepared = {
                runWhenCurrent(expectedToken, expectedPath, true) {
                    mpBar.max = mediaPlayer.duration
                    if (autoPlay) { mediaPlayer.start(); updateProgress() }
                }
            }
            // Both callbacks are assigned before reset and prepareAsync, so they are already in
            // place when preparation completes.
            mediaPlayer.reset()
            mediaPlayer.filePath = mp3File.path
            mediaPlayer.ready = false
            if (!autoPlay) mediaPlayer.pause()
            mediaPlayer.prepareAsync()
        } catch (error: Exception) {
            // audioReady stays true and the controls stay enabled even if preparation throws.
            logError(error)
        }
    }

    /**
     * Checks only the open state and path, not the token or foreground, once when the download
     * ends and again on the handler, so the thumbnail from an earlier bind of the same song can
     * still be shown.
     */
    fun onThumbDownloaded(thumbFile: File, requestPath: String) {
        val callback = { showThumb(thumbFile) }
        if (sessionState.isOpen && requestPath == sessionState.currentPath) context.handler.post {
            if (sessionState.isOpen && requestPath == sessionState.currentPath) callback()
            else logStaleCallback(-1, requestPath)
        }
        else logStaleCallback(-1, requestPath)
    }

    /**
     * Sorting by score descending with limit "1" returns only the best matching game; a null
     * judgment is passed on as an empty string. On an exception the error is logged and neither
     * callback runs; use closes the cursor in every case.
     */
    fun queryHistory(notFound: () -> Unit, found: (String, Int, Int, Long) -> Unit) {
        val database = sqLiteOpenHelper.readableDatabase
        try {
            database.query(
                "scoreHistory", null, "song_id = ? and path = ? and type = ? and play_speed = ?",
                buildQueryArgs(), null, null, "score desc", "1"
            ).use { cursor ->
                if (cursor.moveToNext()) {
                    found(
                        cursor.getString(cursor.getColumnIndex("judgment")) ?: "",
                        cursor.getInt(cursor.getColumnIndex("score")), cursor.getInt(cursor.getColumnIndex("combo")),
                        cursor.getLong(cursor.getColumnIndex("time"))
                    )
                } else notFound()
            }
        } catch (error: Exception) {
            logError(error)
        }
    }

    fun drawRmpPreview(rmpFile: File) {
        // Set before the existence check, so a missing chart file still counts as ready for the
        // start buttons.
        rmpReady = true
        updateStartButtons()
        if (!rmpFile.exists()) return
        runCatching {
            // One column per key: for example, index 7 gives 7 / 5 + 4 = 5 columns.
            val columnCount = difficultyIndex / 5 + 4
            val rmp = RmpUtil.loadRmp(rmpFile).apply { fixRmp() }
            rmp.maxScore()
            // One pixel per 20 units of duration, clamped: a durationTime of 180000 gives a
            // 9000-pixel-high bitmap; the clamps keep the bitmap between 1 and 36000 pixels.
            val height = (rmp.durationTime.coerceIn(1, 7200000) / 20).coerceIn(1, 36000)
            // The bitmap is always 180 pixels wide; with 5 columns each is 36 wide.
            val columnWidth = 180 / columnCount
            val bitmap = Bitmap.createBitmap(180, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val pen = Paint().apply { color = -16711936; strokeWidth = 3f }
            val fill = Paint().apply { color = -16711681 }
            // Template note spanning the middle three fifths of a column at the bottom edge; every
            // note copies it and shifts it up by its start time.
            val note = Rect(columnWidth / 5, height + 3, 4 * columnWidth / 5, height - 3)
            repeat(columnCount) { columnIndex ->
                rmp.tracks[columnIndex].note.forEach { noteFigure ->
                    val type = noteFigure.attr
                    // Integer arithmetic: tick 480 at tempo 120 gives 480 * 1250 / 120 = 5000,
                    // drawn 250 pixels above the bottom.
                    val startMs = noteFigure.tick * 1250 / rmp.tempo.toInt()
                    val durationMs = noteFigure.dur * 1250 / rmp.tempo.toInt()
                    // toTrack 0 keeps the line in its own column; any other value minus 3 is the
                    // target column, so toTrack 5 ends in column 2.
                    val end = if (noteFigure.toTrack == 0) columnIndex else noteFigure.toTrack - 3
                    val startX = columnIndex * columnWidth + columnWidth / 2
                    val startY = height - startMs / 20
                    val endX = end * columnWidth + columnWidth / 2
                    val endY = height - startMs / 20 - durationMs / 20
                    val noteRect = Rect(note).apply { offset(columnIndex * columnWidth, -startMs / 20) }
                    // attr 0 is a filled note, 3 an outlined note with a line to its end, 4 a line
                    // only; any other attr is not drawn.
                    when (type) {
                        0 -> canvas.drawRect(noteRect, fill)
                        3 -> {
                            canvas.drawRect(noteRect, pen)
                            canvas.drawLine(startX.toFloat(), startY.toFloat(), endX.toFloat(), endY.toFloat(), pen)
                        }
                        4 -> canvas.drawLine(startX.toFloat(), startY.toFloat(), endX.toFloat(), endY.toFloat(), pen)
                    }
                }
            }
            // The same pen then writes the chart's version text at the bottom-left corner.
            pen.color = -1
            pen.textSize = 16f
            canvas.drawText(rmp.version, 0f, height.toFloat(), pen)
            imdPrev.setImageBitmap(bitmap)
        }.onFailure { logError(it) }
    }

    /**
     * Checks twice: a stale request is dropped at once, and the check is repeated on the handler
     * because the session may change between posting and running. The action always runs on the
     * handler.
     */
    fun runWhenCurrent(expectedToken: Int, expectedPath: String, requireForeground: Boolean, action: () -> Unit) {
        if (!isCurrentRequest(expectedToken, expectedPath, requireForeground)) return logStaleCallback(expectedToken, expectedPath)
        context.handler.post {
            if (isCurrentRequest(expectedToken, expectedPath, requireForeground)) action()
            else logStaleCallback(expectedToken, expectedPath)
        }
    }

    fun updateProgress() {
        try {
            if (!seeking) mpBar.progress = mediaPlayer.currentPosition
            if (mediaPlayer.playing) {
                // Removing first keeps at most one update pending, however often this is called.
                context.handler.removeCallbacks(progressUpdater)
                context.handler.postDelayed(progressUpdater, progressUpdateDelay)
            }
        } catch (ignored: Exception) {
        }
    }

    fun bindSong(difficultyIndex: Int, songInfo: Song) {
        // The new-song mark is cleared once, and the list refresh is posted to the handler.
        if (songInfo.newSong) {
            songInfo.newSong = false
            context.handler.post { context.refreshSongList() }
        }
        this.songInfo = songInfo
        val path = songInfo.songPath
        // a new session token makes callbacks of the previously shown song stale
        val nextToken = if (sessionState.token == Int.MAX_VALUE) 1 else sessionState.token + 1
        sessionState.token = nextToken
        sessionState.currentPath = path
        sessionState.isOpen = true
        sessionState.isForeground = true
        token = nextToken
        // The field is reset while the parameter keeps the requested index; selectDifficulty at
        // the end receives the parameter.
        this.difficultyIndex = -1
        loadingDone = false
        firstRmpLoad = true
        audioReady = false
        rmpReady = false
        imageReady = false
        // Every flag is false at this point, so the start buttons are disabled first.
        updateStartButtons()
        val expectedToken = token
        val expectedPath = songInfo.songPath
        audioReady = getAudioFile().exists()
        val image = songInfo.getFile(context, "_ipad.jpg")
        val legacyImage = songInfo.getFile(context, ".jpg")
        // Official and legacy songs accept either image name; other songs need the _ipad.jpg file.
        imageReady = if (songInfo.isOfficial || songInfo.isLegacy) image.exists() || legacyImage.exists() else image.exists()
        if (!imageReady) {
            // Runs on both success and failure of either download, so a failed image download
            // does not block starting forever.
            val imageDone = {
                runWhenCurrent(expectedToken, expectedPath, false) {
                    imageReady = true
                    updateStartButtons()
                }
            }
            // Ixlalor songs download from song/<path>/<name>; official and legacy songs go through
            // downloadRes.
            if (songInfo.isIxlalor) downloader.downloadFile(
                "song/${songInfo.songPath}/${image.name}", image.path,
                CallbackHolder().apply { onSuccess = { imageDone() }; onFailure = { imageDone(); true } }
            )
            else downloader.downloadRes(songInfo, "_ipad.jpg", "image/jpeg", { imageDone() }, { imageDone(); true })
        }
        updateStartButtons()
        // After 8 seconds the buttons are refreshed again if this session is still current; the
        // ready flags themselves do not change here.
        context.handler.postDelayed({
            if (isCurrentRequest(expectedToken, expectedPath, false)) updateStartButtons()
        }, 8000)
        val thumbFile = songInfo.getFile(context, "_thumb.jpg")
        if (thumbFile.exists()) showThumb(thumbFile) else {
            // The placeholder cover stays unless a thumbnail arrives; songs that are neither
            // Ixlalor, official nor legacy get no download.
            thumb.setImageResource(R.drawable.rm_no_cover)
            val requestPath = songInfo.songPath
            if (songInfo.isIxlalor) downloader.downloadFile(
                "song/$requestPath/${thumbFile.name}", thumbFile.path,
                CallbackHolder().apply { onSuccess = { file -> onThumbDownloaded(file, requestPath) } }
            )
            else if (songInfo.isOfficial || songInfo.isLegacy) downloader.downloadRes(
                songInfo, "_thumb.jpg", "image/jpeg", { onThumbDownloaded(thumbFile, requestPath) }, null
            )
        }
        name.text = songInfo.name
        // Legacy songs are bookmarked under the negated ID, which keeps them apart from other
        // songs with the same number.
        val bookmarkId = if (songInfo.isLegacy) -songInfo.ID else songInfo.ID
        if (context.bookmarks.contains(bookmarkId)) {
            bookmark.setText(R.string.heart_red)
            bookmark.setTextColor(Color.RED)
        } else {
            bookmark.setText(R.string.heart_white)
            bookmark.setTextColor(Color.WHITE)
        }
        // Each tap toggles membership and saves the whole bookmark set.
        bookmark.setOnClickListener {
            if (context.bookmarks.contains(bookmarkId)) {
                context.bookmarks.remove(bookmarkId)
                bookmark.setText(R.string.heart_white)
                bookmark.setTextColor(Color.WHITE)
            } else {
                context.bookmarks.add(bookmarkId)
                bookmark.setText(R.string.heart_red)
                bookmark.setTextColor(Color.RED)
            }
            context.saveBookmarks()
        }
        author.text = songInfo.songArtist
        patternDesigner.text = if (songInfo.isOfficial) {
            val designer = context.getString(R.string.pattern_designer_prefix)
            // A comma-separated list is indexed by difficulty: "A,B,C" with index 1 gives "B",
            // while an index past the end gives the whole string. The cast assumes every official
            // song is a StringSong.
            val designerName = (songInfo as StringSong).patternDesigner.let { named ->
                if (',' !in named) named else named.split(",").getOrElse(difficultyIndex) { named }
            }
            "$designer$designerName"
        } else ""
        // Player controls stay disabled until onAudioFileReady enables them.
        mpBar.progress = 0
        mpBar.isEnabled = false
        pauseButton.setImageResource(R.drawable.play)
        pauseButton.isEnabled = false
        resultText.text = null
        // A difficulty with getHard of 0 or less gets a dimmed, blank, disabled button with no
        // listener.
        difficultyButtons.forEachIndexed { index, button ->
            if (songInfo.getHard(index) > 0) {
                button.text = KeyModeLabels.label(index).replace("_", "")
                button.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                button.isEnabled = true
                button.setOnClickListener { selectDifficulty(index) }
            } else {
                button.text = null
                button.backgroundTintList = ColorStateList.valueOf(0x40FFFFFF)
                button.isEnabled = false
                button.setOnClickListener(null)
            }
        }
        selectDifficulty(difficultyIndex)
        // Shown only when not already visible, so rebinding while it is open reuses the dialog.
        if (!dialog.isShowing) dialog.show()
        // Audio loads last, after the session token and views for this song are set.
        loadMp3()
    }

    fun showThumb(thumbFile: File) {
        // Clearing first makes the ImageView load the file again even when the URI matches the one
        // already shown.
        thumb.setImageDrawable(null)
        thumb.setImageURI(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", thumbFile))
    }

    fun launchGame() {
        dialog.setCancelable(true)
        context.gameLauncher.launch(buildGameIntent())
        seeking = false
    }

    /**
     * The speeds go out as converted values, not as progress. startTime is the bar position only
     * when start-from-current is selected and the song does not use mp4; otherwise it is 0.
     */
    fun buildGameIntent(): Intent = Intent(context, GameActivity::class.java)
        .putExtra("chooseMode", difficultyIndex)
        .putExtra("songInfoPath", songInfo.songPath)
        .putExtra("songInfoOfficial", songInfo.isOfficial)
        .putExtra("songInfoLegacy", songInfo.isLegacy)
        .putExtra("songInfoIxlalor", songInfo.isIxlalor)
        .putExtra("songInfoLocal", songInfo.isLocal)
        .putExtra("noteSpeed", progressToSpeed(noteSpeedSeek.progress))
        .putExtra("musicSpeed", progressToSpeed(musicSpeedSeek.progress))
        .putExtra("musicPitch", progressToSpeed(musicPitchSeek.progress))
        .putExtra("noteMirror", noteMirrorCheck.isChecked)
        .putExtra("musicReverse", musicReverseCheck.isChecked)
        .putExtra("playStrict", playStrictCheck.isChecked)
        .putExtra("autoPlay", autoPlayCheck.isChecked)
        .putExtra("startTime", if (startFromCurrentCheck.isSelected) if (songInfo.isIxlalor && (songInfo as SongInfoIxlalor).useMp4) 0 else mpBar.progress else 0)
        .putExtra("notReverseButWav", wavToggle.isSelected)
        .putExtra("useMp4", songInfo.isIxlalor && (songInfo as SongInfoIxlalor).useMp4)

    /**
     * Bits 0 to 3 hold the difficulty index (0 to 14), bits 4 to 7 the song kind (official,
     * legacy, Ixlalor, local) and bits 8 to 11 mirror, reverse, strict and auto-play. For example,
     * index 7 for an official song with mirror on gives 7 + 16 + 256 = 279.
     */
    fun getFlag(info: Song): Int {
        var flag = difficultyIndex
        flag += info.isOfficial.toInt() shl 4
        flag += info.isLegacy.toInt() shl 5
        flag += info.isIxlalor.toInt() shl 6
        flag += info.isLocal.toInt() shl 7
        flag += noteMirrorCheck.isChecked.toInt() shl 8
        flag += musicReverseCheck.isChecked.toInt() shl 9
        flag += playStrictCheck.isChecked.toInt() shl 10
        flag += autoPlayCheck.isChecked.toInt() shl 11
        return flag
    }

    private fun Boolean.toInt() = if (this) 1 else 0

    fun updateStartButtons() {
        // Starting and editing need the audio, the chart and the image all at once.
        val ready = audioReady && rmpReady && imageReady
        val tintColor = if (ready) Color.WHITE else 0x40FFFFFF
        // the buttons may not be bound yet
        if (::startGameButton.isInitialized) {
            startGameButton.isEnabled = ready
            startGameButton.imageTintList = ColorStateList.valueOf(tintColor)
            startGameButton.backgroundTintList = ColorStateList.valueOf(tintColor)
        }
        if (::editChartButton.isInitialized) {
            editChartButton.isEnabled = ready
            editChartButton.alpha = if (ready) 1f else 0.4f
        }
    }

    /**
     * The order matches the four placeholders in queryHistory's selection.
     */
    fun buildQueryArgs() = arrayOf(
        songInfo.ID.toString(),
        songInfo.songPath,
        getFlag(songInfo).toString(),
        progressToSpeed(musicSpeedSeek.progress).toString()
    )

    fun selectDifficulty(index: Int) {
        // The current index is always accepted, so re-selecting refreshes the views.
        if (index != difficultyIndex && index >= 15) return
        difficultyIndex = index
        resultText.text = null
        queryHistory()
        imdPrev.setImageDrawable(null)
        // Every enabled button is dimmed first, and then the chosen one is highlighted if it has a
        // chart.
        difficultyButtons.forEach { button ->
            if (button.isEnabled) {
                button.backgroundTintList = ColorStateList.valueOf(-1431655766)
                button.setTextColor(-1431655766)
            }
        }
        // Stays false until drawRmpPreview runs for this difficulty; without a chart file and with
        // getHard 0 or less, it remains false.
        rmpReady = false
        updateStartButtons()
        if (songInfo.getHard(index) > 0) {
            difficultyButtons[difficultyIndex].backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            difficultyButtons[difficultyIndex].setTextColor(Color.WHITE)
        } else {
            // With no chart, the next chart that is drawn scrolls to the bottom again.
            firstRmpLoad = true
        }
        nkPic.setBackgroundResource(
            when (difficultyIndex / 5) {
                1 -> R.drawable.wnd_song_5k
                2 -> R.drawable.wnd_song_6k
                else -> R.drawable.wnd_song_4k
            }
        )
        diffHard.setBackgroundResource(
            when (difficultyIndex % 5) {
                1 -> R.drawable.wnd_diff_nm
                2 -> R.drawable.wnd_diff_hd
                3 -> R.drawable.wnd_diff_mx
                4 -> R.drawable.wnd_diff_sp
                else -> R.drawable.wnd_diff_ez
            }
        )
        diffHard.text = songInfo.getHardLevel(difficultyIndex, context)
        maxComboBpmTime.text = songInfo.getCbt(difficultyIndex, context)
        songLocalDel.visibility = if (songInfo.isLocal) View.VISIBLE else View.INVISIBLE
        // A chart already on disk is drawn at once. The scroll is posted 50 ms later so that it
        // happens after the new bitmap is laid out, and only for the first chart of a bind.
        val rmpFile = songInfo.getRmpFile(context, difficultyIndex)
        if (rmpFile.exists()) {
            drawRmpPreview(rmpFile)
            if (firstRmpLoad) {
                firstRmpLoad = false
                context.handler.postDelayed({ imdPrevScroll.fullScroll(View.FOCUS_DOWN) }, 50)
            }
        } else if (songInfo.getHard(index) > 0) {
            downloadRmp(rmpFile)
        }
    }

    /**
     * Ixlalor songs flagged useMp4 use .mp4, and all others use .mp3.
     */
    fun getAudioFile() = songInfo.getFile(
        context, if (songInfo.isIxlalor && (songInfo as SongInfoIxlalor).useMp4) ".mp4" else ".mp3"
    )

    fun downloadRmp(rmpFile: File) {
        val expectedToken = token
        val expectedPath = songInfo.songPath
        // A chart that arrives after another difficulty was picked is not drawn for it.
        val expectedIndex = difficultyIndex
        if (songInfo.isIxlalor) downloader.downloadFile(
            "song/$expectedPath/${rmpFile.name}", rmpFile.path,
            CallbackHolder().apply {
                onSuccess = { runWhenCurrent(expectedToken, expectedPath, false) { if (difficultyIndex == expectedIndex) drawRmpPreview(rmpFile) } }
            }
        ) else if (songInfo.isOfficial || songInfo.isLegacy) downloader.downloadRes(
            songInfo, songInfo.getRmpExt(difficultyIndex), songInfo.rmpMime,
            { runWhenCurrent(expectedToken, expectedPath, false) { if (difficultyIndex == expectedIndex) drawRmpPreview(rmpFile) } }, null
        ) else if (rmpFile.exists()) {
            drawRmpPreview(rmpFile)
            context.handler.postDelayed({ imdPrevScroll.fullScroll(View.FOCUS_DOWN) }, 50)
        }
    }

    /**
     * Audio callbacks also need the dialog in the foreground; image and chart callbacks need only
     * the open session with the same token and path.
     */
    fun isCurrentRequest(expectedToken: Int, expectedPath: String, requireForeground: Boolean): Boolean {
        val session = sessionState
        return if (requireForeground) session.isOpen && expectedToken == session.token && expectedPath == session.currentPath && session.isForeground
        else session.isOpen && expectedToken == session.token && expectedPath == session.currentPath
    }

    fun loadMp3() {
        val expectedToken = token
        val expectedPath = songInfo.songPath
        val audioFile = getAudioFile()
        // An existing file skips the download and is handed straight to onAudioFileReady.
        if (audioFile.exists()) {
            onAudioFileReady(audioFile)
            return
        }
        if (songInfo.isIxlalor) downloader.downloadFile(
            "song/$expectedPath/${audioFile.name}", audioFile.path,
            CallbackHolder().apply {
                onSuccess = { file -> runWhenCurrent(expectedToken, expectedPath, true) { onAudioFileReady(file) } }
            }
        )
        else if (songInfo.isOfficial || songInfo.isLegacy) downloader.downloadRes(
            songInfo, ".mp3", "audio/mpeg",
            { runWhenCurrent(expectedToken, expectedPath, true) { onAudioFileReady(audioFile) } }, null
        )
    }

    companion object {
        /**
         * Poll interval for the progress bar, in milliseconds.
         */
        private const val progressUpdateDelay = 100L
        /**
         * Up to 1.0 the speed maps linearly (0.5 gives 50); above it, each 0.1 step adds one (2.5
         * gives 115).
         */
        fun speedToProgress(speed: Float) = (if (speed <= 1f) speed * 100 else (speed - 1) * 10 + 100).toInt()
        /**
         * The inverse of speedToProgress with clamps: 10 or less gives 0.1, 190 or more gives
         * 10.0, 115 gives 2.5 and 50 gives 0.5.
         */
        fun progressToSpeed(progress: Int) = when {
            progress <= 10 -> 0.1
            progress >= 190 -> 10.0
            progress >= 100 -> 1 + (progress - 100) / 10.0
            else -> progress / 100.0
        }
        /**
         * Two decimals below 1 and one otherwise: 0.75 gives "0.75" and 1.5 gives "1.5".
         */
        fun formatSpeed(speed: Double) = "%.${if (speed < 1) 2 else 1}f".format(speed)
    }
}
