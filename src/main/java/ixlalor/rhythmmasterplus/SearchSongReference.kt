package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.data.Song

/**
 * The search of the song list, as the search dialog calls it: query, sort, source, category,
 * state and reset.
 */
class SearchSongReference(val receiver: Any?) :
    (String, Int, Int, Int, Int, Boolean) -> Unit
{
  override fun invoke(
    filter: String, minLvl: Int, maxLvl: Int,
    minBpm: Int, maxBpm: Int, shouldShowResult: Boolean)
  {
    val activity = receiver as MainActivity
    val adapter = activity.songsAdapter
    val progress = adapter.mode > 1
    // Modes 1 and 2 pass -1 directly, so curDiff matters only in the else branch. There, mode 3 or
    // above also gets -1, and mode 0 or below uses currentDifficulty.
    val curDiff = if (progress) -1 else activity.currentDifficulty
    when (adapter.mode) {
      1 -> adapter.filterAndSort(-1, filter,
        minLvl, maxLvl, minBpm, maxBpm,
        adapter.levelInfoList,
        { s -> (s as Triple<*, *, *>).second as Song }, { s -> (s as Triple<*, *, *>).first as Int })
      2 -> adapter.filterAndSort(-1, filter,
        minLvl, maxLvl, minBpm, maxBpm,
        adapter.courseInfoList,
        { c -> (c as Triple<*, *, *>).third as Song }, { c -> (c as Triple<*, *, *>).second as Int })
      else -> adapter.filterAndSort(curDiff, filter,
        minLvl, maxLvl, minBpm, maxBpm,
        adapter.songInfoList,
        { s -> s as Song }, { _ -> activity.currentMode })
    }
    activity.handler.post(SearchResultTask(activity,
      shouldShowResult, 1))
  }
}
