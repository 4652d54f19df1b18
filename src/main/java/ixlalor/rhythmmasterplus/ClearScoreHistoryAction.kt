/*
 * Deletes every row of scoreHistory through the song info dialog's database helper.
 */
package ixlalor.rhythmmasterplus

class ClearScoreHistoryAction(private val activity: MainActivity) :
    () -> Unit
{
  override fun invoke() {
    val dbHelper = activity.songInfoDialog.sqLiteOpenHelper
    dbHelper.writableDatabase.delete("scoreHistory", null, null)
  }
}
