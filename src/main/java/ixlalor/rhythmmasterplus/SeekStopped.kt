package ixlalor.rhythmmasterplus

import android.widget.SeekBar

internal class SeekStopped(dialog: SongInfoDialog) : (SeekBar) -> Unit {
   private val dialog = dialog
   override fun invoke(p1: SeekBar) {
      //if the user dragged the bar, shows the pause icon and seeks to the chosen position
      if (dialog.seeking) {
         dialog.pauseButton.setImageResource(R.drawable.pause)
         dialog.mediaPlayer.seekTo(p1.progress)
         // Cleared so the progress updates move the bar again.
         dialog.seeking = false
      }
   }
}
