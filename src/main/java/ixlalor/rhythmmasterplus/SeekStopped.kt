package ixlalor.rhythmmasterplus

import android.widget.SeekBar

internal class SeekStopped(dialog: SongInfoDialog) : (SeekBar) -> Unit {
   private val dialog = dialog
   override fun invoke(p1: SeekBar) {
      //if startFromMusic is set, shows the pause icon and seeks to the chosen position
      if (dialog.startFromMusic) {
         dialog.pauseButton.setImageResource(R.drawable.pause)
         dialog.mediaPlayer.seekTo(p1.progress)
         // Cleared so later drags do not seek until startFromMusic is set again.
         dialog.startFromMusic = false
      }
   }
}
