/*
 * Runnable whose constructor picks one of four jobs. Type 3 runs work, records failure in a
 * BooleanRef and posts a type 2 task to the host handler. That type 2 task dismisses the dialog,
 * toasts on failure and runs the callback only on success. Type 0 runs an action with a label
 * updater, then posts the dialog's dismissal to the activity handler. Type 1 applies an APK check
 * result. The four fields are reused with different meanings per type, so each branch must cast
 * them to what its constructor stored.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.util.logError
import java.io.File
import kotlin.jvm.internal.Ref

class UiTask : Runnable {
	/* type:
	 * 0 执行 action，结束后关闭对话框
	 * 1 处理安装包校验结果
	 * 2 忙碌任务结束后的界面处理
	 * 3 执行忙碌任务 */
	private val type: Int
	private val owner: Any?
	private val payload: Any?
	private val subject: Any?
	private val extra: Any?

	constructor(dialog: AlertDialog, ok: Ref.BooleanRef, host: RmpMakerConfigDialog, callback: (() -> Unit)?) {
		type = 2
		extra = dialog
		payload = ok
		subject = host
		owner = callback
	}

	constructor(activity: MainActivity, error: String?, file: File, warning: String?) {
		type = 1
		owner = activity
		payload = error
		subject = file
		extra = warning
	}

	constructor(work: () -> Unit, host: RmpMakerConfigDialog, dialog: AlertDialog, callback: (() -> Unit)?) {
		type = 3
		payload = work
		subject = host
		extra = dialog
		owner = callback
	}

	constructor(action: ((String) -> Unit) -> Unit, updateLabel: (String) -> Unit, activity: MainActivity, dialog: AlertDialog) {
		type = 0
		payload = action
		subject = updateLabel
		owner = activity
		extra = dialog
	}

	@Suppress("UNCHECKED_CAST")
	override fun run() {
		when(type) {
			0 -> {
				val dialog = extra as AlertDialog
				val action = payload as ((String) -> Unit) -> Unit
				val updateLabel = subject as (String) -> Unit
				val activity = owner as MainActivity
			    // The finally block posts the dismissal even when the action throws, so a failing
			    // action still closes the dialog.
			    try {
    			    action(updateLabel)
    			    Thread.sleep(200) // 短暂延时
			    } catch(e: Exception) { logError(e) }
			    finally {
			        // 交给 handler 关闭对话框
			        activity.handler.post(MainActivityTask(0, dialog, activity))
			    }
			}
			1 -> {
				val activity = owner as MainActivity
				val file = subject as File
				activity.findViewById<View>(ViewIds.version_progress).visibility = View.GONE
				val error = payload as String?
				if(error!=null) {
					file.delete()
					activity.showVersionStatus(0xFFFF6B6B.toInt(), error)
					activity.resetDownloadState()
				}
				else {
					val warning = extra as String?
					if(warning!=null) {
						activity.pendingApkFile=file
						activity.showVersionStatus(0xFFFFCC66.toInt(), activity.getString(StringIds.apk_confirm_install, warning))
						activity.findViewById<View>(ViewIds.version_confirm_row).visibility = View.VISIBLE
						activity.resetDownloadState()
					}
					else {
						activity.showVersionStatus(0xFF9FD8C5.toInt(), activity.getString(StringIds.version_verified))
						activity.installApk(file)
						activity.resetDownloadState()
					}
				}
			}
			2 -> {
				val ok = payload as Ref.BooleanRef
				val host = subject as RmpMakerConfigDialog
				val dialog = extra as AlertDialog
				if(dialog.isShowing) {
					dialog.dismiss()
				}
				
				if(!ok.element) {
				    Toast.makeText(host.activity, StringIds.illegal_argument, Toast.LENGTH_SHORT).show()
				}
					
				// The callback follows a successful save only.
				val callback = owner as (() -> Unit)?
				if(callback!=null && ok.element) {
					callback()
				}
			}
			else -> {
				val work = payload as () -> Unit
				val host = subject as RmpMakerConfigDialog
				val ok = Ref.BooleanRef()
				// Starts as true so that only an exception thrown by work marks the save as
				// failed.
				ok.element = true
				try {
					work()
				} catch(e: Exception) {
					ok.element = false
					logError(e)
				}
				host.handler.post(UiTask(extra as AlertDialog, ok, host, owner as (() -> Unit)?))
			}
		}
	}
}
