/*
 * Builds the chart editor's settings dialog and holds the editor's shared state: scroll, zoom,
 * selection, clipboard, undo history, tempo grid and the music player. The init block inflates the
 * layout and attaches listeners that receive this object plus an integer code. It then restores
 * saved preferences, so restored values pass through the same callbacks as user input. Tempo,
 * cells per beat and quantize combine into beatMs, cellMs and the snap grid used by beatToTime and
 * snapToGrid, while getLane and getTick map screen coordinates to lanes and times.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.InputTextWatcher
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.RmpMakerActivity
import ixlalor.rhythmmasterplus.data.ChartSongInfo
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.data.Rmp
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.Track
import ixlalor.rhythmmasterplus.util.MusicPlayer
import ixlalor.rhythmmasterplus.util.SeekBarListener
import ixlalor.rhythmmasterplus.util.logError
import java.io.File
import java.util.LinkedHashSet

class RmpMakerConfigDialog(context: RmpMakerActivity, uiHandler: Handler, song: ChartSongInfo?, level: Int, isVariant: Boolean) {

    // Clamped to the chart's duration.
    var scrollPosition = 0.0f
        set(value) {
            // The initializer does not run this setter, so rmp, which is declared further down, is
            // only read on later assignments. With durationTime 90000, an assignment of 95000
            // becomes 90000 and -10 becomes 0.
            field = Math.max(0.0f, Math.min(rmp.durationTime.toFloat(), value))
        }
    var isDragging = false
    var isScrolling = false
    var selectedNote: Note? = null
    var cursorTick = 0f
    var offsetTicks = 0.0
    var quantize = 0.0
    var isLongPressed = false
    var verticalScale = false
    var showDelayLine = false
    var adjustSpeed = false
    var touchToNote = false
    var isTesting = false
    var isSelecting = false
    var isAdjustingEnd = false
    var isMovingNote = false
    var isPreviewing = false
    var isModified = false
    var waveformLoaded = false
    /**
     * The copy action sets this to the earliest time among the copied notes.
     */
    var clipboardOffset = 0
    var isDialogShowing = false
    var cursorLane = 0
    var playheadTick = 0
    var horizontalGesture = false
    var zoomStarted = false
    var zoomingHorizontal = false
    var scrollVelocity = 0f
    var songId = 0
    var loaded = false
    var released = false
    var bgPath = ""
    var thumbPath = ""
    var thumbFromPicker = false
    var pendingTarget: TextView? = null

    // Setting a positive tempo also updates the beat length and the cell length.
    var tempoValue = 0.0
        set(value) {
            // A zero or negative tempo is still stored here, but rmp.tempo, beatMs and
            // cellMs stay as they were. At 120 BPM beatMs is 60000 / 120 = 500, and with
            // cellsPerBeat 4 cellMs is 125.
            if (value > 0.0) {
                rmp.tempo = value
                beatMs = 60000 / value
                cellMs = beatMs / cellsPerBeat
            }
            field = value
        }
    var infoView: TextView? = null

    val activity: RmpMakerActivity = context
    val handler: Handler = uiHandler
    var song: Song? = song
    val level: Int = level
    val isVariantMode: Boolean = isVariant
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    var originPath = ""
    var viewWidth = 1080
    var viewHeight = 1920
    var baseWidth = 270
    var baseHeight = 1440
    var noteSize = 216
    /**
     * Levels 0-4 give 4 lanes, 5-9 give 5 and 10-14 give 6. For example, level 7 gives 7 / 5 + 4 =
     * 5 lanes and difficulty index 7 % 5 = 2.
     */
    var lanes = level / 5 + 4
    var difficultyIndex = level % 5
    val player = MusicPlayer(context)
    var pendingPath = ""
    var pendingTitle = ""
    var pendingArtist = ""

    // A path that does not exist is replaced by the "choose file" hint.
    var musicPath = ""
        set(value) {
            var displayPath = value
            if (File(displayPath).exists()) {
                // The cached waveform keys are cleared only when an existing file differs from the
                // current path. Reassigning the same path keeps them but still re-prepares the
                // player.
                if (displayPath != field) {
                    waveformLoaded = false
                    val editor = prefs.edit()
                    editor.remove("lastWav")
                    editor.remove("lastWavReverse")
                    editor.apply()
                }
                // Any failure while resetting or preparing is logged, and the new path is still
                // stored.
                try {
                    player.reset()
                    player.filePath = displayPath
                    player.ready = false
                    // Once the file is ready, the chart takes its length, the view scrolls back to
                    // the start and the current zoomScale is reapplied as playback speed.
                    player.onPrepared = {
                        rmp.durationTime = player.duration
                        scrollPosition = 0f
                        setSpeed(zoomScale)
                    }
                    player.prepareAsync()
                } catch (e: Exception) {
                    logError(e)
                }
            } else {
                // When the file is missing, the player is left as it was.
                displayPath = activity.getString(R.string.music_choose_file)
            }
            field = displayPath
        }
    var pendingLevel = 0
    val rmp = Rmp()
    /**
     * These defaults match 120 BPM with four cells per beat until tempoValue or the cell seek bar
     * changes them.
     */
    var beatMs = 500.0
    var cellsPerBeat = 4
    var cellMs = 125.0
    var followPlayback = true
    var zoom = 1.0
    var zoomScale = 1.0f
    /**
     * This is read once at construction, so later changes to the preference are not seen by this
     * instance.
     */
    val pressTypeEnabled = prefs.getBoolean("rmpMakerPressType", false)
    var selectedIndex = -1
    /**
     * The set keeps notes in selection order and ignores adding the same note twice.
     */
    val selectedNotes = LinkedHashSet<Note>()
    var clipboardNotes: List<Note> = emptyList()
    val undoStack = ArrayDeque<ArrayList<Track>>()
    val redoStack = ArrayDeque<ArrayList<Track>>()

    val editFields: (String, String, Int, String, Double, Int, String, String) -> Unit
    val alertDialog: AlertDialog
    val trackFilterButton: Button

    init {
        val idx = level / 5
        val layout = LayoutInflater.from(context).inflate(R.layout.layout_rmpmaker_config_dialog, null, false)
        val rg1 = layout.findViewById<RadioGroup>(R.id.rc_keynum)
        rg1.setOnCheckedChangeListener(MakerSelectionListener(this, 0))
        val rg2 = layout.findViewById<RadioGroup>(R.id.rc_diff)
        rg2.setOnCheckedChangeListener(MakerSelectionListener(this, 1))
        // Index 0 checks 4 keys, 1 checks 5 and any other value checks 6.
        rg1.check(if (idx != 0) (if (idx != 1) R.id.rc_keynum_6 else R.id.rc_keynum_5) else R.id.rc_keynum_4)
        // Difficulty 0, and any value outside 1-4, selects the easiest button.
        rg2.check(when (difficultyIndex) {
            1 -> R.id.rc_diff_nm
            2 -> R.id.rc_diff_hd
            3 -> R.id.rc_diff_mx
            4 -> R.id.rc_diff_sp
            else -> R.id.rc_diff_ez
        })
        val idField = layout.findViewById<EditText>(R.id.rc_song_id)
        idField.addTextChangedListener(InputTextWatcher(this, 0))
        val nameField = layout.findViewById<EditText>(R.id.rc_name)
        nameField.addTextChangedListener(InputTextWatcher(this, 1))
        val artistField = layout.findViewById<EditText>(R.id.rc_artist)
        artistField.addTextChangedListener(InputTextWatcher(this, 2))
        val pathEdit = layout.findViewById<EditText>(R.id.rc_path)
        pathEdit.addTextChangedListener(InputTextWatcher(this, 3))
        val bpmEdit = layout.findViewById<EditText>(R.id.rc_bpm)
        // Unlike the other text watchers, the tempo watcher is given the field itself rather than
        // a code.
        bpmEdit.addTextChangedListener(InputTextWatcher(this, bpmEdit))
        val levelField = layout.findViewById<EditText>(R.id.rc_song_level)
        levelField.addTextChangedListener(InputTextWatcher(this, 4))
        layout.findViewById<Button>(R.id.rc_auto_level).setOnClickListener(MakerButtonClickListener(this, levelField, 0))
        val musicEdit = layout.findViewById<TextView>(R.id.rc_music)
        musicEdit.addTextChangedListener(EditorTextWatcher(this, musicEdit, 0))
        musicEdit.setOnClickListener(FilePickClickListener(this, musicEdit, 0))
        val bgEdit = layout.findViewById<TextView>(R.id.rc_bg)
        bgEdit.addTextChangedListener(EditorTextWatcher(this, bgEdit, 1))
        bgEdit.setOnClickListener(FilePickClickListener(this, bgEdit, 1))
        editFields = RmpMakerFillFields(nameField, artistField, idField, pathEdit, bpmEdit, levelField, musicEdit, bgEdit)
        val quantizeLabel = layout.findViewById<TextView>(R.id.rc_quantize_text)
        val quantizeSeek = layout.findViewById<SeekBar>(R.id.rc_quantize_seek)
        val quantizeSetup: (SeekBarListener) -> Unit = { listener ->
            listener.onProgress = { _, progress, _ ->
                if (progress in NOTE_DIVISIONS.indices) {
                    quantize = NOTE_DIVISIONS[progress]
                    quantizeLabel.text = NOTE_LABELS[progress]
                }
            }
        }
        val quantizeListener = SeekBarListener()
        quantizeSetup.invoke(quantizeListener)
        quantizeListener.onStopTrackingTouch = RmpMakerQuantizeSaved(this)
        quantizeSeek.setOnSeekBarChangeListener(quantizeListener)
        // A SeekBar does not report an unchanged value. Setting 1 first means a saved 0 still
        // counts as a change, so the listener runs and sets both quantize and the label.
        quantizeSeek.progress = 1
        val savedQuantize = prefs.getInt("rmpmakerQuantize", 0)
        // Saved values above the last index (11) are capped.
        quantizeSeek.progress = if (savedQuantize > NOTE_DIVISIONS.size - 1) NOTE_DIVISIONS.size - 1 else savedQuantize
        val cellLabel = layout.findViewById<TextView>(R.id.rc_cell_text)
        cellLabel.setOnClickListener(MakerActionClickListener(this, 14))
        val cellSeek = layout.findViewById<SeekBar>(R.id.rc_cell_seek)
        val cellSetup: (SeekBarListener) -> Unit = { listener ->
            listener.onProgress = { _, progress, _ ->
                // At least one cell per beat; the cell length follows the new count.
                cellsPerBeat = Math.max(1, progress)
                cellMs = beatMs / cellsPerBeat
                cellLabel.text = progress.toString()
            }
        }
        val cellListener = SeekBarListener()
        cellSetup.invoke(cellListener)
        cellListener.onStopTrackingTouch = RmpMakerBeatCellSaved(this)
        cellSeek.setOnSeekBarChangeListener(cellListener)
        // This uses the same step as the quantize bar: it sets 2 first, then the saved count
        // (default 4), so the callback runs even when the layout already held the saved value.
        cellSeek.progress = 2
        cellSeek.progress = prefs.getInt("rmpmakerBeatCell", 4)
        val toggleListener = MakerToggleListener(this, 0)
        val swVertical = layout.findViewById<CheckBox>(R.id.rc_vertical_scale)
        val swDelay = layout.findViewById<CheckBox>(R.id.rc_adjust_delay_line)
        val swSpeed = layout.findViewById<CheckBox>(R.id.rc_adjust_speed)
        val swTouch = layout.findViewById<CheckBox>(R.id.rc_touch_note)
        // One listener serves all four boxes. Setting isChecked afterwards feeds restored
        // preferences through it whenever they differ from the layout's starting state.
        swVertical.setOnCheckedChangeListener(toggleListener)
        swDelay.setOnCheckedChangeListener(toggleListener)
        swSpeed.setOnCheckedChangeListener(toggleListener)
        swTouch.setOnCheckedChangeListener(toggleListener)
        swVertical.isChecked = prefs.getBoolean("rmpmakerVerticalScale", true)
        swDelay.isChecked = prefs.getBoolean("rmpmakerDelayLine", false)
        swSpeed.isChecked = prefs.getBoolean("rmpmakerAdjustSpeed", false)
        swTouch.isChecked = prefs.getBoolean("rmpmakerTouch2Note", false)
        // OK sends code 0 and Exit sends code 1 to the same listener class, while cancelling goes
        // to a separate listener.
        alertDialog = AlertDialog.Builder(context).setTitle(R.string.rc_config_set).setView(layout)
            .setPositiveButton(R.string.ok, MakerDialogClickListener(this, 0))
            .setNegativeButton(R.string.exit, MakerDialogClickListener(this, 1))
            .setOnCancelListener(MakerCancelListener(this))
            .create()
        // The window resizes when the keyboard opens, so the lower fields stay reachable.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        layout.findViewById<TextView>(R.id.rc_wav).setOnClickListener(MakerActionClickListener(this, 0))
        layout.findViewById<TextView>(R.id.rc_thumb).setOnClickListener(MakerActionClickListener(this, 15))
        val checkAll = layout.findViewById<CheckBox>(R.id.rc_edit_all)
        val editFrom = layout.findViewById<EditText>(R.id.rc_edit_from)
        val editTo = layout.findViewById<EditText>(R.id.rc_edit_to)
        val timeUnitCheck = layout.findViewById<CheckBox>(R.id.rc_edit_ms)
        val editStep = layout.findViewById<EditText>(R.id.rc_edit_step)
        val trackButton = layout.findViewById<Button>(R.id.rc_edit_track)
        timeUnitCheck.text = context.getString(R.string.maker_beat)
        timeUnitCheck.setOnCheckedChangeListener(MakerToggleListener(this, 1))
        // The listener is attached first so that checking the box can update the range fields.
        // Visibility is also set directly, because setChecked reports nothing if the box was
        // already checked.
        checkAll.setOnCheckedChangeListener(CheckEnableListener(checkAll, editFrom, editTo, timeUnitCheck))
        checkAll.isChecked = true
        var rangeVis = View.VISIBLE
        if (checkAll.isChecked) rangeVis = View.GONE
        editFrom.visibility = rangeVis
        editTo.visibility = rangeVis
        timeUnitCheck.visibility = rangeVis
        trackButton.text = context.getString(R.string.maker_track_all)
        trackFilterButton = trackButton
        trackFilterButton.setOnClickListener(MakerButtonClickListener(this, trackFilterButton, 1))
        trackFilterButton.setOnLongClickListener(MakerTrackLongClickListener(this))
        // The range-aware actions share the same five views and differ only by code. Actions that
        // need no range use MakerActionClickListener, which has its own separate code numbers.
        layout.findViewById<Button>(R.id.rc_edit_select_all).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 10))
        layout.findViewById<Button>(R.id.rc_edit_invert).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 0))
        layout.findViewById<Button>(R.id.rc_edit_unselect).setOnClickListener(MakerActionClickListener(this, 6))
        layout.findViewById<Button>(R.id.rc_edit_prev).setOnClickListener(MakerActionClickListener(this, 7))
        layout.findViewById<Button>(R.id.rc_edit_next).setOnClickListener(MakerActionClickListener(this, 8))
        layout.findViewById<Button>(R.id.rc_edit_goto).setOnClickListener(MakerActionClickListener(this, 9))
        layout.findViewById<Button>(R.id.rc_edit_copy).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 1))
        layout.findViewById<Button>(R.id.rc_edit_paste).setOnClickListener(MakerActionClickListener(this, 10))
        layout.findViewById<Button>(R.id.rc_edit_cut).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 2))
        layout.findViewById<Button>(R.id.rc_edit_mirror).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 3))
        layout.findViewById<Button>(R.id.rc_edit_delete).setOnClickListener(MakerActionClickListener(this, 11))
        layout.findViewById<Button>(R.id.rc_edit_batch).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 4))
        layout.findViewById<Button>(R.id.rc_edit_quantize).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 5))
        layout.findViewById<Button>(R.id.rc_edit_clear).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 6))
        layout.findViewById<Button>(R.id.rc_edit_fill).setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 7))
        layout.findViewById<Button>(R.id.rc_edit_undo).setOnClickListener(MakerActionClickListener(this, 12))
        layout.findViewById<Button>(R.id.rc_edit_redo).setOnClickListener(MakerActionClickListener(this, 13))
        val btnNudgeLeft = layout.findViewById<Button>(R.id.rc_edit_nudge_left)
        val btnNudgeRight = layout.findViewById<Button>(R.id.rc_edit_nudge_right)
        // Here rmp is newly created, so unless Rmp starts with a positive tempo this uses 125,
        // giving rint(1250 / 125) = 10 ticks. At 2000 BPM the 0.625 would round to 0, and the
        // floor of 1 raises it to 1. The tooltip is set only once and does not follow later tempo
        // changes.
        val bpm2 = if (rmp.tempo > 0.0) rmp.tempo else 125.0
        val nudgeTicks = Math.max(1, Math.rint(1250.0 / bpm2).toInt())
        btnNudgeLeft.tooltipText = context.getString(R.string.maker_nudge_tick, nudgeTicks)
        btnNudgeRight.tooltipText = context.getString(R.string.maker_nudge_tick, nudgeTicks)
        btnNudgeLeft.setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 8))
        btnNudgeRight.setOnClickListener(EditorButtonClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 9))
        // Long presses on the nudge buttons pass codes 0 and 1 to a separate listener that uses
        // the same range views.
        btnNudgeLeft.setOnLongClickListener(MakerLongClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 0))
        btnNudgeRight.setOnLongClickListener(MakerLongClickListener(this, checkAll, timeUnitCheck, editFrom, editTo, editStep, 1))
        layout.findViewById<TextView>(R.id.rc_test).setOnClickListener(MakerActionClickListener(this, 1))
        layout.findViewById<TextView>(R.id.rc_test_current).setOnClickListener(MakerActionClickListener(this, 2))
        layout.findViewById<TextView>(R.id.rc_save).setOnClickListener(MakerActionClickListener(this, 3))
        layout.findViewById<TextView>(R.id.rc_save_local).setOnClickListener(MakerActionClickListener(this, 4))
        layout.findViewById<TextView>(R.id.rc_share).setOnClickListener(MakerActionClickListener(this, 5))
    }

    /**
     * Math.rint rounds halves to even, so 1.001 beats at beatMs 500 gives 500.5, which becomes
     * 500.
     */
    fun beatToTime(beats: Double): Int {
        // The offset is truncated to whole ticks before it is added. 2 beats at beatMs 500
        // with offset 30.7 gives 1030.
        return Math.rint(beats * beatMs + offsetTicks.toInt()).toInt()
    }

    val isPlaying: Boolean
        get() {
            // Reading the player state can throw IllegalStateException, and that case is reported
            // as not playing.
            return try {
                player.playing
            } catch (e: IllegalStateException) {
                false
            }
        }

    // Rounds a time to the nearest quantize grid line, counted from the offset.
    fun snapToGrid(tick: Int): Int {
        var result = tick
        val division = quantize
        // Quantize 0, the first table entry, returns the time unchanged.
        if (division != 0.0) {
            // The offset is truncated to whole ticks on both sides, so grid lines fall at the
            // whole-tick offset plus multiples of the grid.
            val grid = cellMs * division
            val ref = offsetTicks
            // With cellMs 125 and quantize 0.25 the grid is 31.25. Tick 100 at offset 0 gives
            // (15.625 + 100) / 31.25 = 3.7, truncated to 3, so 93.75, which rounds to 94.
            result = Math.rint(((grid / 2 + (tick - ref.toInt())) / grid).toInt() * grid + ref.toInt()).toInt()
        }
        return result
    }

    // Rounds the value to two decimals below 1 and to one decimal above.
    fun setSpeed(speedIndex: Float) {
        val scaled: Float
        val divisor: Float
        // This truncates rather than rounds: 0.456 gives 45 / 100 = 0.45, and 1.57 gives 15 / 10 =
        // 1.5.
        if (speedIndex < 1.0f) {
            scaled = (speedIndex * 100).toInt().toFloat()
            divisor = 100.0f
        } else {
            scaled = (speedIndex * 10).toInt().toFloat()
            divisor = 10.0f
        }
        val value = scaled / divisor
        // The same value sets both speed and pitch, playback then pauses, and any exception from
        // the player is ignored.
        try {
            player.setSpeedPitch(value, value)
            player.pause()
        } catch (e: Exception) {
        }
    }

    // Back with unsaved edits asks before Exit discards them.
    val discard = DiscardConfirm(this)

    /**
     * With 4 lanes across 1080 pixels, x 300 gives 1200 / 1080 = 1. An x of 1080 gives 4, which is
     * clamped to the last lane 3, and a negative x clamps to 0.
     */
    fun getLane(x: Int): Int {
        return Math.max(0, Math.min(lanes - 1, (x * lanes) / viewWidth))
    }

    /**
     * The row at baseHeight maps to the scroll position, and rows above it give later times. With
     * scroll 1000, zoom 1 and baseHeight 1440, y 440 gives 2000, while rows below baseHeight give
     * earlier times.
     */
    fun getTick(y: Int): Int {
        return scrollPosition.toInt() + ((baseHeight - y) / zoom).toInt()
    }

    companion object {
        /**
         * These are fractions of cellMs, index-aligned with NOTE_LABELS. Index 0 turns
         * snapping off.
         */
        @JvmField
        val NOTE_DIVISIONS = arrayOf(
            0.0, 0.08333333333333333, 0.1, 0.125, 0.16666666666666666,
            0.2, 0.25, 0.3333333333333333, 0.5, 1.0, 2.0, 4.0
        )

        /**
         * The twelve entries match NOTE_DIVISIONS by index and are shown next to the quantize bar.
         */
        @JvmField
        val NOTE_LABELS = arrayOf(
            "关", "1/12", "1/10", "1/8", "1/6",
            "1/5", "1/4", "1/3", "1/2", "1", "2", "4"
        )

        /**
         * This reads the five range views at call time and passes the texts on as raw strings,
         * without parsing them.
         */
        @JvmStatic
        fun collectEditorValues(checkAll: CheckBox, timeUnitCheck: CheckBox, editFrom: EditText, editTo: EditText, editStep: EditText): VisibilityToggler {
            return VisibilityToggler(checkAll.isChecked, timeUnitCheck.isChecked, editFrom.text.toString(), editTo.text.toString(),
                editStep.text.toString())
        }
    }
}
