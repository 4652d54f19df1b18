/*
 * Backs the main song list with three source lists (songs, levels and courses) and picks one by
 * mode. filterAndSort turns a caller's list into searchResult, an ordered list of indices into
 * that list. getCount, getItem and getView all read through searchResult, so the list shows
 * nothing until filterAndSort has run, and it must run again when filters or sources change.
 * bindSongRow fills the parts of a row that every mode shares, decoding thumbnails off the UI
 * thread through ThumbCache or downloading missing ones, and getView adds the texts for each mode.
 * readJsonFromZip is a separate helper that decrypts and parses one JSON entry from a zip stream.
 */
package ixlalor.rhythmmasterplus

import android.graphics.BitmapFactory
import ixlalor.rhythmmasterplus.util.logError
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ixlalor.rhythmmasterplus.codec.RmpCodec
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.util.CallbackHolder
import ixlalor.rhythmmasterplus.util.RmpUtil
import ixlalor.rhythmmasterplus.util.ThumbCache
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.text.Collator
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class SongsAdapter(val activity: MainActivity) : BaseAdapter() {
    /**
     * Selects the backing list in both getItem and getView: 1 reads levelInfoList, 2 reads
     * courseInfoList, and any other value reads songInfoList.
     */
    var mode: Int = 0
    var refreshPending: Boolean = false
    val songInfoList: MutableList<Song> = ArrayList()
    /**
     * Each entry is (level, song, text shown on the artist line); the level drives the difficulty
     * badge, the score filter and the difficulty sorts.
     */
    val levelInfoList: MutableList<Triple<Int, Song, String>> = ArrayList()
    /**
     * Each entry is ((title, subtitle), level, song); the title is put in front of the song name
     * in getView.
     */
    val courseInfoList: MutableList<Triple<Pair<String, CharSequence>, Int, Song>> = ArrayList()
    /**
     * Indices into the list last passed to filterAndSort, in display order; row position n shows
     * the item at searchResult[n].
     */
    val searchResult: MutableList<Int> = ArrayList()
    /**
     * Thumbnail paths whose download has already started, so each missing file is requested once;
     * a failed download removes its path so a later bind retries it.
     */
    val requestedThumbPaths: MutableSet<String> = HashSet()

    // best rank, combo and score per "songId|path"
    var scoreCache: HashMap<String, IntTriple>? = null
    /**
     * Run on the UI thread after a thumbnail download succeeds.
     */
    val changeNotifier: UiTaskRunnable = UiTaskRunnable(this, 6)

    /**
     * Paths of every entry in songInfoList; songs with the same path count once.
     */
    public val songPathSet: Set<String>
        get() {
            val paths = ArrayList<String>(songInfoList.size)
            for (song in songInfoList) {
                paths.add(song.songPath)
            }
            return paths.toSet()
        }

    /**
     * Maps the display position through searchResult and then reads the list chosen by mode, so
     * filterAndSort must have been given the list that mode selects.
     */
    public override fun getItem(position: Int): Song {
        return when (mode) {
            1 -> {
                levelInfoList[toSearchPosition(position)].second
            }

            2 -> {
                courseInfoList[toSearchPosition(position)].third
            }

            else -> {
                songInfoList[toSearchPosition(position)]
            }
        }
    }

    /**
     * Filters the given list by type, style, score and search text, in that order, then sorts or
     * shuffles what is left and stores the source indices in searchResult. songGetter and
     * levelGetter pull the Song and level out of each item, so the same code serves plain songs,
     * level triples and course triples. A filter value of -1 skips that filter.
     */
    public fun filterAndSort(
        shuffleSeed: Int,
        searchQuery: String,
        sortMode: Int,
        typeFilter: Int,
        styleFilter: Int,
        scoreFilter: Int,
        songInfoList: List<Any?>,
        songGetter: (Any?) -> Song,
        levelGetter: (Any?) -> Int
    ) {
        var result = songInfoList
        // Type bits are 2 official, 4 legacy and 8 ixlalor, any of which may match, and bit 1 adds
        // a bookmark condition.
        if (typeFilter != -1) {
            result = result.filter { item ->
                val song = songGetter(item)
                var matched = (typeFilter and 2) > 0 && song.isOfficial ||
                        (typeFilter and 4) > 0 && song.isLegacy ||
                        (typeFilter and 8) > 0 && song.isIxlalor
                if ((typeFilter and 1) > 0) {
                    // Legacy songs are bookmarked under their negated ID, so a legacy song with ID
                    // 5 matches bookmark -5.
                    val bookmarked = activity.bookmarks.contains(if (song.isLegacy) -song.ID else song.ID)
                    // Bit 1 alone (typeFilter 1) keeps only bookmarked songs; combined with type
                    // bits it narrows them, so typeFilter 3 keeps bookmarked official songs.
                    matched = if ((typeFilter and 14) == 0) bookmarked else matched && bookmarked
                }
                matched
            }
        }
        if (styleFilter != -1) {
            result = result.filter { item ->
                val song = songGetter(item)
                // Region and style values 13..43 map to bits 0..30, and a match on either field is
                // enough; a song with region 15 passes when bit 2 (value 4) is set.
                song.region - 13 in 0..30 && (styleFilter and (1 shl (song.region - 13))) != 0 || song.style - 13 in 0..30 && (styleFilter and (1 shl (song.style - 13))) != 0
            }
        }

        if (scoreFilter != -1) {
            // The map covers every scoreHistory row; if there is no database or the query fails,
            // the map stays empty and that empty map is cached too.
            val scoreMap = scoreCache ?: run {
                val scoreMap = HashMap<String, IntTriple>()
                val scoreDialog = activity.songInfoDialog
                if (scoreDialog.sqLiteOpenHelper != null) {
                    try {
                        scoreDialog.sqLiteOpenHelper.readableDatabase.query(
                            "scoreHistory",
                            arrayOf("song_id", "path", "judgment", "combo", "score"),
                            null,
                            null,
                            null,
                            null,
                            null
                        ).use { cur ->
                            val colSongId = cur.getColumnIndex("song_id")
                            val colPath = cur.getColumnIndex("path")
                            val colJudgment = cur.getColumnIndex("judgment")
                            val colCombo = cur.getColumnIndex("combo")
                            val colScore = cur.getColumnIndex("score")
                            while (cur.moveToNext()) {
                                val songId = cur.getInt(colSongId)
                                val path = cur.getString(colPath) ?: ""
                                // A row with a null path gets the key songId| and so matches a
                                // song whose songPath is empty.
                                val key = "$songId|$path"
                                // first starts at -1 so that a row with an unrecognised judgment
                                // (rank 0) still sets it.
                                val triple = scoreMap.getOrPut(key) { IntTriple().apply { first = -1 } }
                                val judgment = cur.getString(colJudgment)
                                val rank = when (judgment) {
                                    "SSS" -> 6; "SS" -> 5; "S" -> 4; "A" -> 3; "B" -> 2; "C" -> 1; else -> 0
                                }
                                // Each column keeps its own maximum, so the best rank, combo and
                                // score may come from different rows.
                                if (rank > triple.first) triple.first = rank
                                val combo = cur.getInt(colCombo)
                                if (combo > triple.second) triple.second = combo
                                val score = cur.getInt(colScore)
                                if (score > triple.third) triple.third = score
                            }
                        }
                    } catch (e: Exception) {
                        logError(e)
                    }
                }
                scoreCache = scoreMap
                scoreMap
            }
            // The selected conditions are ORed: bit 1 is a full combo (best combo reaches a
            // positive getAllCombo), 2 is a full combo with rank 6 (SSS), 4 is rank 6, 8 is
            // getHard <= 0, 16 is getHard > 0, 32 is no score record and 64 is any record.
            result = result.filter { item ->
                val song = songGetter(item)
                val level = levelGetter(item)
                val key = song.ID.toString() + "|" + song.songPath
                val scoreInfo = scoreMap[key]
                val allCombo = song.getAllCombo(level)
                val perfect = scoreInfo != null && allCombo > 0 && scoreInfo.second >= allCombo
                val hasS = scoreInfo != null && scoreInfo.first >= 6
                (scoreFilter and 1) > 0 && perfect || (scoreFilter and 2) > 0 && hasS && perfect || (scoreFilter and 4) > 0 && hasS || (scoreFilter and 8) > 0 && song.getHard(
                    level
                ) <= 0 || (scoreFilter and 16) > 0 && song.getHard(level) > 0 || (scoreFilter and 32) > 0 && scoreInfo == null || (scoreFilter and 64) > 0 && scoreInfo != null
            }
        }
        // Case-insensitive substring match on name, artist, path or the digits of the ID; an empty
        // query keeps every item.
        if (searchQuery.length != 0) {
            result = result.filter { item ->
                val song = songGetter(item)
                song.name.contains(searchQuery, true) || song.songArtist.contains(
                    searchQuery,
                    true
                ) || song.songPath.contains(searchQuery, true) || song.ID.toString()
                    .contains(searchQuery, true)
            }
        }
        // Text sorts use a Chinese-locale collator. Modes 1 and 13 both sort by ID, 6 and 14 by
        // artist, 4 and 12 break ties by time, and 8 reverses the filtered order. Every sort is
        // ascending except 15, and 0 or an unknown mode keeps the filtered order.
        val collator = Collator.getInstance(Locale.CHINA)
        when (sortMode) {
            1 -> result = result.sortedBy { songGetter(it).ID }
            2 -> result = result.sortedWith(Comparator { a, b -> collator.compare(songGetter(a).name, songGetter(b).name) })
            3 -> result = result.sortedBy { songGetter(it).getHard(levelGetter(it)) }
            4 -> result = result.sortedWith(
                compareBy<Any?>(
                    { songGetter(it).getHard(levelGetter(it)) },
                    { songGetter(it).time })
            )

            5 -> result =
                result.sortedBy { songGetter(it).time }

            6 -> result = result.sortedWith(
                Comparator { a, b -> collator.compare(songGetter(a).songArtist, songGetter(b).songArtist) }
            )

            7 -> result = result.sortedBy { songGetter(it).bpt }
            8 -> result = result.asReversed().toList()
            9 -> result =
                result.sortedBy { songGetter(it).songBpm }

            10 -> result = result.sortedWith(Comparator { a, b -> collator.compare(songGetter(a).songPath, songGetter(b).songPath) })
            11 -> result = result.sortedBy { songGetter(it).getAllCombo(levelGetter(it)) }
            12 -> result = result.sortedWith(
                compareBy<Any?>(
                    { songGetter(it).getAllCombo(levelGetter(it)) },
                    { songGetter(it).time }))
            13 -> result = result.sortedBy { songGetter(it).ID }
            14 -> result =
                result.sortedWith(Comparator { a, b -> collator.compare(songGetter(a).songArtist, songGetter(b).songArtist) })
            15 -> result = result.sortedByDescending { songGetter(it).ID }
        }

        // A seed of 0 or more replaces the sort with an order by hashCode xor seed, so the same
        // seed gives the same order each call; sort modes whose low three bits equal 1 (such as 1
        // and 9) are left unshuffled.
        if (shuffleSeed >= 0 && (sortMode and 7) != 1) {
            result = result.sortedWith(Comparator { a, b ->
                compareValues(a.hashCode() xor shuffleSeed, b.hashCode() xor shuffleSeed)
            })
        }

        // Each item maps to its first index, so equal items in the source all resolve to that same
        // index.
        val listIndexMap = HashMap<Any?, Int>(songInfoList.size * 2)
        for (j in songInfoList.indices) {
            val item = songInfoList[j]
            if (!listIndexMap.containsKey(item)) listIndexMap[item] = j
        }
        searchResult.clear()
        for (sorted in result) {
            searchResult.add(listIndexMap[sorted] ?: -1)
        }
    }

    public override fun getCount(): Int = searchResult.size

    /**
     * The position must be below searchResult.size, or the list lookup throws.
     */
    public fun toSearchPosition(position: Int): Int {
        return searchResult[position]
    }

    public override fun getItemId(position: Int): Long {
        // The id comes from the Song's hashCode, so rows holding the same Song object share an id.
        return getItem(position).hashCode().toLong()
    }

    /**
     * Fills the thumbnail, the new-song dot, the difficulty badge and the click handlers that
     * every mode shares; gameMode picks the badge and the difficulty text.
     */
    fun bindSongRow(view: View, position: Int, gameMode: Int) {
        val item: Song = getItem(position)
        val file: File = item.getFile(activity, "_thumb.jpg")
        val songThumb: ImageView = view.findViewById(R.id.song_thumb)
        if (file.isFile) {
            // The key includes the modification time, so a rewritten thumbnail gets a new cache
            // entry instead of the old bitmap.
            val key = file.path + ":" + file.lastModified()
            // The tag lets the async load skip views that were reused for another row before the
            // bitmap was ready.
            songThumb.tag = key
            val cached = ThumbCache.bitmaps[key]
            if (cached != null && !cached.isRecycled) {
                songThumb.setImageBitmap(cached)
            } else {
                songThumb.setImageResource(R.drawable.rm_no_cover)
                // only the first waiting view starts a load for this key
                val alreadyLoading = synchronized(ThumbCache.pendingViews) {
                    val waiting = ThumbCache.pendingViews[key]
                    if (waiting != null) {
                        waiting.add(songThumb)
                        true
                    } else {
                        ThumbCache.pendingViews[key] = arrayListOf(songThumb)
                        false
                    }
                }
                if (!alreadyLoading) {
                    ThumbCache.executor.execute {
                        // Decoding runs on the executor, and the result is posted back through the
                        // handler so views are only touched there.
                        val bitmap = BitmapFactory.decodeFile(file.path)
                        ThumbCache.handler.post {
                            val views = synchronized(ThumbCache.pendingViews) {
                                // The key is removed whether or not decoding worked, so a failed
                                // decode is tried again on the next bind.
                                ThumbCache.pendingViews.remove(key)
                            }
                            if (bitmap != null) {
                                ThumbCache.bitmaps.put(key, bitmap)
                                views?.forEach { if (it.tag == key) it.setImageBitmap(bitmap) }
                            }
                        }
                    }
                }
            }
        } else {
            songThumb.tag = null
            songThumb.setImageResource(R.drawable.rm_no_cover)

            // add returns false for a path that was already requested, so each missing thumbnail
            // starts at most one download.
            if (requestedThumbPaths.add(file.path)) {
                if (item.isIxlalor) {
                    activity.downloader.downloadFile(
                        "song/" + item.songPath + "/" + file.name,
                        file.path, CallbackHolder().apply {
                            onSuccess { activity.runOnUiThread(changeNotifier) }
                            onFailure { requestedThumbPaths.remove(file.path) }
                        }
                    )
                } else {
                    activity.downloader.downloadRes(
                        item, "_thumb.jpg", "image/jpeg",
                        { success: Boolean ->
                            if (success) {
                                activity.runOnUiThread(changeNotifier)
                            } else {
                                requestedThumbPaths.remove(item.getFile(activity, "_thumb.jpg").path)
                            }
                        },
                        null
                    )
                }
            }
        }
        view.findViewById<TextView>(R.id.song_red_point)
            .setVisibility(if (item.newSong) View.VISIBLE else View.INVISIBLE)
        view.findViewById<TextView>(R.id.song_hard).setBackgroundResource(
            when (gameMode % 5) {
                1 -> R.drawable.diff_nm
                2 -> R.drawable.diff_hd
                3 -> R.drawable.diff_mx
                4 -> R.drawable.diff_sp
                else -> R.drawable.diff_ez
            }
        )
        view.findViewById<TextView>(R.id.song_hard).text = item.getHardLevel(gameMode, activity)
        view.findViewById<TextView>(R.id.song_bpt).text = item.bpt
        // bindSong clears newSong and refreshes the list, which takes the red dot away.
        view.setOnClickListener(SongClickListener(this, gameMode, item))
        // The long-press handler does not look at this row; it opens the maker cache for the
        // activity's current mode.
        view.setOnLongClickListener(SongLongClickListener(activity))
    }

    public override fun getView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        // A reused convertView still holds the old row's content, so every field set below must be
        // set on every bind.
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(R.layout.layout_song_view, parent, false)

        when (mode) {
            1 -> {
                // Level rows take their level from the triple instead of from the activity's
                // current mode.
                val level = levelInfoList[toSearchPosition(position)].first
                bindSongRow(view, position, level)
                activity.let {
                    val item = getItem(position)
                    // The shown number is the index in levelInfoList plus one, not the display
                    // position, so it stays the same under search and sort.
                    view.findViewById<TextView>(R.id.song_name).text = activity.getString(
                        R.string.level_index_title,
                        toSearchPosition(position) + 1, item.name
                    )
                    view.findViewById<TextView>(R.id.song_artist)
                        .text = levelInfoList[toSearchPosition(position)].component3()
                    view.findViewById<TextView>(R.id.song_index).text = item.ID.toString()
                    view.findViewById<TextView>(R.id.song_index).setTextColor(-8038145)
                }
            }

            2 -> {
                val item = courseInfoList[toSearchPosition(position)]
                // Course rows use the level stored with the course entry.
                bindSongRow(view, position, item.second)
                activity.let {
                    val song = getItem(position)
                    view.findViewById<TextView>(R.id.song_name).text =
                        item.first.first + ": " + song.name
                    view.findViewById<TextView>(R.id.song_artist).text =
                        item.first.second
                    view.findViewById<TextView>(R.id.song_index).text = song.ID.toString()
                    view.findViewById<TextView>(R.id.song_index).setTextColor(-8038145)
                }
            }

            else -> {
                bindSongRow(view, position, activity.currentMode)

                activity.let {
                    val song = getItem(position)
                    view.findViewById<TextView>(R.id.song_name).text = song.name
                    view.findViewById<TextView>(R.id.song_artist)
                        .text = song.songArtist
                    view.findViewById<TextView>(R.id.song_index).text = song.ID.toString()
                    view.findViewById<TextView>(R.id.song_index).setTextColor(
                        if (song.isOfficial) -8038145 else if (song.isLegacy) -1423217 else if (song.isIxlalor) -13388054 else -1
                    )
                }
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun readJsonFromZip(
            zis: ZipInputStream, key: String,
            targetEntry: String, callback: (JsonElement) -> Unit
        ) {
            var zipEntry: ZipEntry?
            while ((zis.nextEntry.also { zipEntry = it }) != null) {
                if (targetEntry == zipEntry!!.name) {
                    // Only the first line of the entry is read, and the reader is left open
                    // because closing it would also close zis.
                    val line = BufferedReader(InputStreamReader(zis)).readLine()
                    val json = RmpUtil.inflate(RmpCodec.decrypt(line, key)!!)
                    callback(JsonParser.parseReader(StringReader(json)))
                }
            }
            zis.closeEntry()
            zis.close()
        }
    }
}
