/*
 * Hosts the chart editor. onCreate rebuilds an optional ChartSongInfo from Intent extras, builds
 * RmpMakerConfigDialog on a main-looper handler and makes RmpMakerSurfaceView the content view.
 * When the maker holds a song, it loads that song's existing chart, or blank tracks, into the
 * maker's rmp and fills the config fields. onPause removes the view's Choreographer frame callback
 * and onResume reposts it, with the view's paused flag keeping the two steps paired. Back presses
 * go to the maker's dialogs, and onDestroy passes the maker to SharedUtils.releasePlayer.
 */
package ixlalor.rhythmmasterplus

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowInsets
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import ixlalor.rhythmmasterplus.data.ChartSongInfo
import ixlalor.rhythmmasterplus.data.Track
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerSurfaceView
import ixlalor.rhythmmasterplus.util.RmpUtil
import ixlalor.rhythmmasterplus.util.logError
import ixlalor.rhythmmasterplus.util.logInfo
import app.util.SharedUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * RMP 谱面制作 Activity。
 *
 * 以 RmpMakerSurfaceView 作为主视图，RmpMakerConfigDialog 负责制作逻辑与配置。
 */
class RmpMakerActivity : AppCompatActivity() {

    companion object {
        /**
         * Fallback used for the chooseMode extra when the Intent omits it.
         */
        const val DEFAULT_MODE = 0
    }

    /**
     * Assigned in onCreate; onPause and onResume read it without an initialization check.
     */
    lateinit var rmpMakerView: RmpMakerSurfaceView
    /**
     * The isInitialized check in onDestroy covers an onCreate that throws before this is assigned.
     */
    lateinit var rmpMaker: RmpMakerConfigDialog
    /**
     * Registered at the end of onCreate, before the activity starts, as registerForActivityResult
     * requires; results go to ActivityResultHandler with type 1.
     */
    lateinit var filePicker: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        with(RmpUtil) { applyActivityRefreshRate() }

        // 解析 songInfo Intent 参数（RmpMakerConfigDialog 构造函数需要）
        val songInfoPath = intent.getStringExtra("songInfoPath") ?: ""
        // A missing or empty songInfoPath gives the maker a null songInfo.
        val songInfo = if (songInfoPath.isEmpty()) {
            null
        } else {
            // Missing extras fall back to ID 0, every flag false, level 1 and 120 BPM.
            val si = ChartSongInfo(
                intent.getIntExtra("songId", 0),
                songInfoPath,
                intent.getBooleanExtra("songInfoOfficial", false),
                intent.getBooleanExtra("songInfoLegacy", false),
                intent.getBooleanExtra("songInfoIxlalor", false),
                intent.getBooleanExtra("songInfoLocal", false),
                intent.getIntExtra("songLevel", 1),
                intent.getDoubleExtra("songBpm", 120.0)
            )
            // Name and artist are set after construction rather than passed in; missing ones
            // become empty strings.
            si.name = intent.getStringExtra("songName") ?: ""
            si.artist = intent.getStringExtra("artist") ?: ""
            si
        }

        // createAsync makes a handler whose messages are asynchronous, so synchronization barriers
        // on the main looper do not hold them back.
        val handler = Handler.createAsync(mainLooper)
        rmpMaker = RmpMakerConfigDialog(
            this,
            handler,
            songInfo,
            intent.getIntExtra("chooseMode", DEFAULT_MODE),
            intent.getBooleanExtra("useMp4", false)
        )

        // 创建 SurfaceView 作为主视图
        rmpMakerView = RmpMakerSurfaceView(this, rmpMaker)
        setContentView(rmpMakerView)

        // 有歌曲信息时加载已有谱面并填充配置面板
        val currentSong = rmpMaker.song
        // The song is read back from the maker, not from songInfo, so loading follows whatever the
        // maker ended up holding.
        if (currentSong != null) {
            val diff = rmpMaker.level
            val rmpMakerRmp = rmpMaker.rmp
            val activity = rmpMaker.activity
            try {
                // rmp 文件存在则加载
                val existingRmp = currentSong.getRmpFile(activity, diff)
                    .takeIf { it.exists() }
                    ?.let { RmpUtil.loadRmp(it).apply { fixRmp() } }

                // When a chart file exists, its tempo takes precedence over the song's listed BPM.
                val presetBpm = existingRmp?.tempo ?: currentSong.songBpm
                rmpMaker.tempoValue = presetBpm

                // 填配置面板
                rmpMaker.editFields.invoke(
                    currentSong.name,
                    currentSong.songArtist,
                    currentSong.ID,
                    currentSong.songPath,
                    presetBpm,
                    currentSong.getHard(diff),
                    currentSong.getFile(activity, if (rmpMaker.isVariantMode) ".mp4" else ".mp3").path,
                    currentSong.getFile(activity, "_ipad.jpg").path,
                )

                // Tracks are rebuilt and loaded is set only when the tempo is positive. Otherwise
                // the rmp is left as the maker built it.
                if (rmpMaker.tempoValue > 0.0) {
                    rmpMakerRmp.tracks.clear()
                    if (existingRmp != null) {
                        // Takes the first `lanes` tracks of the loaded chart. A file with fewer
                        // tracks throws here and ends in the load-failed toast below.
                        for (i in 0 until rmpMaker.lanes) {
                            rmpMakerRmp.tracks.add(existingRmp.tracks[i])
                        }

                        // 根据各轨道首个音符中最早的时间与节拍单位的余数推算 offset
                        // 官方与 legacy 曲目不做推算
                        if (!currentSong.isOfficial && !currentSong.isLegacy) {
                            // With beatMs 500, an earliest note at 1230 leaves remainder 230 and
                            // gives -270. A note at -100 leaves a remainder that is shifted to 400
                            // and gives -100. Remainders below 1 in magnitude become 0.0 through
                            // toInt(). An empty track, or no tracks at all, throws and falls back
                            // to 0.0.
                            val firstBeat = try {
                                val trackNotes =
                                    rmpMakerRmp.tracks.map { it.note[0] }

                                trackNotes
                                    .minOf { it.time }
                                    .let { t ->
                                        var offset = t % rmpMaker.beatMs
                                        // Kotlin's % keeps the sign of the dividend, so a negative
                                        // time gives a negative remainder. Adding beatMs moves
                                        // that remainder to the sign of beatMs.
                                        if (offset != 0.0 && offset.sign != rmpMaker.beatMs.sign)
                                            offset += rmpMaker.beatMs
                                        // A nonzero remainder r becomes r - beatMs, which is never
                                        // positive when beatMs is positive.
                                        if (offset.toInt() != 0) offset - rmpMaker.beatMs else 0.0
                                    }
                            } catch (e: Exception) {
                                0.0
                            }

                            // Clamps the offset into [-beatMs, 0].
                            rmpMaker.offsetTicks = max(
                                -rmpMaker.beatMs,
                                min(0.0, firstBeat)
                            )
                        }
                    } else {
                        // 初始化空轨道
                        for (i in 0 until rmpMaker.lanes) {
                            // New tracks get arguments starting at 3; for example, 4 lanes create
                            // Track(3) through Track(6).
                            rmpMakerRmp.tracks.add(Track(i + 3))
                        }
                    }

                    // 标记已加载
                    rmpMaker.loaded = true
                } else {
                    // BPM 未知，等待用户在配置对话框中补全
                    logInfo("\u66f2\u76ee BPM \u672a\u77e5\uff0c\u7b49\u7528\u6237\u5728\u914d\u7f6e\u5bf9\u8bdd\u6846\u8865\u5168: ${currentSong.songPath}")
                }
            } catch (e: Exception) {
                // Any exception from reading the file, copying tracks or filling fields lands
                // here. In that case loaded is not set, and the user sees a toast.
                logError(e)
                Toast.makeText(activity, StringIds.song_load_failed_short, Toast.LENGTH_LONG).show()
            }
        }
        // 隐藏导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Runs only on API 35 and newer. When no controller is returned, hiding is skipped.
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.navigationBars())
            }
        }
        // This callback replaces the default back handling, so back never finishes the activity
        // directly. The exit dialog is always shown; with unsaved changes the discard question is
        // asked over it first, and only its OK discards them.
        onBackPressedDispatcher.addCallback(this) {
            // isModified 为真时先执行 discard，随后显示退出对话框
            if (rmpMaker.isModified) {
                rmpMaker.discard.perform()
            }
            rmpMaker.alertDialog.show()
        }
        // 注册 Activity 结果回调
        filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument(), ActivityResultHandler(this, 1)::onActivityResult)
    }

    /**
     * rmpMaker may be unassigned if onCreate failed early; the release is skipped then.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::rmpMaker.isInitialized) {
            SharedUtils.releasePlayer(rmpMaker)
        }
    }

    /**
     * Removes the callback only when the surface is ready and frames are running, so a second
     * onPause does not remove it again. lastFrameNanos is zeroed on every pause.
     */
    override fun onPause() {
        super.onPause()
        // 暂停时移除 Choreographer 帧回调
        rmpMakerView.let { v ->
            if (v.surfaceReady && !v.paused) {
                v.choreographer?.removeFrameCallback(v)
                v.paused = true
            }
            v.lastFrameNanos = 0L
        }
    }

    /**
     * Reposts frames only when onPause or the view had paused them and a Choreographer exists.
     */
    override fun onResume() {
        super.onResume()
        // 恢复 Choreographer 帧回调
        rmpMakerView.let { v ->
            if (v.choreographer != null && v.surfaceReady && v.paused) {
                // Removing before posting means any still-pending registration of this callback is
                // dropped, leaving at most one.
                v.choreographer!!.removeFrameCallback(v)
                v.choreographer!!.postFrameCallback(v)
                v.paused = false
            }
        }
    }
}
