/*
 * Parses the received file as JSON into UpdateInfo and posts the result to the activity's handler
 * as task 1.
 */
package ixlalor.rhythmmasterplus

import com.google.gson.Gson
import ixlalor.rhythmmasterplus.data.UpdateInfo
import ixlalor.rhythmmasterplus.util.logError
import java.io.File
import java.io.FileReader

class ParseUpdateInfoCallback(private val activity: MainActivity) :
    (File) -> Boolean
{
  override fun invoke(tempFile: File): Boolean {
    val updateInfo = try {
      FileReader(tempFile).use { r ->
        Gson().fromJson(r, UpdateInfo::class.java)
      }
    } catch (ex: Exception) {
      // Unreadable or malformed input posts null, so the task is still posted.
      logError(ex)
      null
    }
    activity.handler.post(MainActivityTask(
      activity, updateInfo, 1))
    // Returns false whatever the outcome.
    return false
  }
}
