/*
 * Receives activity results in one of two modes. Mode 0 takes a play result for MainActivity. It
 * formats the judgment and counts into the song info dialog's result text, checks and stores the
 * score history, and makes the dialog cancelable again. Any other mode takes a picked file Uri for
 * RmpMakerActivity and imports it through a MakerDialogTask.
 */
package ixlalor.rhythmmasterplus

import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import tasks.MakerDialogTask

class ActivityResultHandler(
    private val activity: AppCompatActivity,
    private val mode: Int
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(output: Any?) {
        when (mode) {
            0 -> {
                val result = output as ActivityResult
                val mainActivity = activity as MainActivity
                val dialog = mainActivity.songInfoDialog
                
                if (result.data != null) {
                    // Missing extras read as 0, and a missing judgment reads as "D". The "good"
                    // extra fills the great slot.
                    val sPerfect = result.data?.getIntExtra("sPerfect", 0) ?: 0
                    val perfect = result.data!!.getIntExtra("perfect", 0)
                    val great = result.data!!.getIntExtra("good", 0)
                    val miss = result.data!!.getIntExtra("miss", 0)
                    val score = result.data!!.getIntExtra("score", 0)
                    val maxCombo = result.data!!.getIntExtra("maxCombo", 0)
                    val judgment = result.data!!.getStringExtra("judgment") ?: "D"
                    
                    val view = dialog.resultText
                    val context = dialog.context
                    val resultDetail = StringIds.result_detail
                    // This order must match the placeholders in result_detail: judgment, score and
                    // max combo, then the four hit counts.
                    val formatArgs = arrayOf<Any>(judgment, score, maxCombo, sPerfect, perfect, great, miss)
                    view.text = context.getString(resultDetail, *formatArgs)
                    
                    // A score of 0 is neither compared nor stored.
                    if (score > 0) {
                        // The best stored score of these settings, if any, is beaten: a new record.
                        dialog.queryHistory({}, { _, maxScore, _, _ ->
                            if (score > maxScore) {
                                Toast.makeText(dialog.context, StringIds.song_info_new_record, Toast.LENGTH_SHORT).show()
                            }
                        })
                        dialog.insertHistory(judgment, score, maxCombo)
                    }
                    
                    dialog.loadingDone = false
                }
                // This runs whether or not data came back, so a play with no result also leaves
                // the dialog cancelable.
                dialog.loadingDone = false
                dialog.dialog?.setCancelable(true)
            }
            else -> {
                val uri = output as Uri?
                val rmpMakerActivity = activity as RmpMakerActivity
                val rmpMaker = rmpMakerActivity.rmpMaker
                
                // A null Uri means no file was picked, and the user only gets a toast.
                if (uri == null) {
                    Toast.makeText(rmpMaker.activity, StringIds.pick_file_failed, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(rmpMaker.activity, StringIds.importing_file, Toast.LENGTH_SHORT).show()
                    // The import runs on a new thread, not on the callback's thread.
                    Thread(MakerDialogTask(10, rmpMaker, uri)).start()
                }
            }
        }
    }
}
