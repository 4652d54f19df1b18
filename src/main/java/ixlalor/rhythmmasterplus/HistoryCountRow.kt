/*
 * Returns the row count of the scoreHistory table as text, using the dialog's open helper when
 * there is one and otherwise opening the gameplay database file read-only; any exception is logged
 * and shown as "--".
 */
package ixlalor.rhythmmasterplus

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import ixlalor.rhythmmasterplus.util.logError
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class HistoryCountRow(private val activity: MainActivity) : Lambda<String>(0), Function0<String> {
    override fun invoke(): String = with(activity) {
        try {
            if (songInfoDialog.sqLiteOpenHelper != null) {
                return@with DatabaseUtils.queryNumEntries(songInfoDialog.sqLiteOpenHelper.readableDatabase, "scoreHistory").toString()
            }
            // No helper open yet: read the database file directly, read-only
            val file = getDatabasePath("gameplay")
            // A database file that was never created counts as zero history rows, not as an error.
            if (!file.exists()) return@with "0"
            // use closes this temporary read-only connection even when the count returns early or
            // throws.
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use {
                return@with DatabaseUtils.queryNumEntries(it, "scoreHistory").toString()
            }
        } catch (e: Exception) {
            logError(e)
        }
        return@with "--"
    }
}
