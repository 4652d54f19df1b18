/*
 * Handles a dialog button click in one of two ways, chosen by type. Type 0 ends the game held by
 * the GameActivity and then posts a GameExitTask with argument 1 to that game's UI handler. Any
 * other type finishes the MainActivity.
 */
package ixlalor.rhythmmasterplus

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import ixlalor.rhythmmasterplus.game.GameExitTask
import ixlalor.rhythmmasterplus.game.finishGame

/** 游戏对话框按钮监听器（type 0）和主页退出确认对话框监听器（其他 type）。 */
class DialogClickListener(private val activity: AppCompatActivity, private val type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            // The casts assume type 0 was paired with a GameActivity and every other type with a
            // MainActivity; a mismatched pairing throws ClassCastException.
            0 -> {
                // 结束游戏并投递退出任务
                val game = (activity as GameActivity).rmpGame
                finishGame(game)
                game.uiHandler.post(GameExitTask(game, 1))
            }
            else -> {
                // 关闭主页
                (activity as MainActivity).finish()
            }
        }
    }
}
