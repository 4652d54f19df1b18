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
    query: String, sortMode: Int, sourceMask: Int,
    categoryMask: Int, stateMask: Int, reset: Boolean)
  {
    val activity = receiver as MainActivity
    val adapter = activity.songsAdapter
    // Modes 1 and 2 pass -1 directly, so shuffleSeed matters only in the else branch. There, mode 3
    // or above also gets -1, and mode 0 or below uses the activity's shuffleSeed.
    val shuffleSeed = if (adapter.mode > 1) -1 else activity.shuffleSeed
    when (adapter.mode) {
      1 -> adapter.filterAndSort(-1, query,
        sortMode, sourceMask, categoryMask, stateMask,
        adapter.levelInfoList,
        { s -> (s as Triple<*, *, *>).second as Song }, { s -> (s as Triple<*, *, *>).first as Int })
      2 -> adapter.filterAndSort(-1, query,
        sortMode, sourceMask, categoryMask, stateMask,
        adapter.courseInfoList,
        { c -> (c as Triple<*, *, *>).third as Song }, { c -> (c as Triple<*, *, *>).second as Int })
      else -> adapter.filterAndSort(shuffleSeed, query,
        sortMode, sourceMask, categoryMask, stateMask,
        adapter.songInfoList,
        { s -> s as Song }, { _ -> activity.currentMode })
    }
    activity.handler.post(SearchResultTask(activity,
      reset, 1))
  }
}
