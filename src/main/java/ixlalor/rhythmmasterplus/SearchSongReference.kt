package ixlalor.rhythmmasterplus

import com.google.android.material.internal.h0_2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 6 must match the six parameters in the signature string.
 */
class SearchSongReference(receiver: Any?) :
    FunctionReferenceImpl(6, receiver, MainActivity::class.java,
    "searchSong", "searchSong(Ljava/lang/String;IIIIZ)V", 0),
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
        { s -> s.songIndex }, { s -> s.difficulty })
      2 -> adapter.filterAndSort(-1, filter,
        minLvl, maxLvl, minBpm, maxBpm,
        adapter.courseInfoList,
        { c -> c.courseId }, { c -> c.courseIndex })
      else -> adapter.filterAndSort(curDiff, filter,
        minLvl, maxLvl, minBpm, maxBpm,
        adapter.songInfoList,
        { s -> s.songIndex}, { s -> s.modeIndex })
    }
    activity.handler.post(h0_2(activity,
      shouldShowResult, 1))
  }
}
