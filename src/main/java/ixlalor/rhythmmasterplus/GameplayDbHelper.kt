/*
 * Opens the "gameplay" SQLite database at schema version 2, which holds one scoreHistory table of
 * past play results.
 */
package ixlalor.rhythmmasterplus

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class GameplayDbHelper(activity: MainActivity) : SQLiteOpenHelper(activity, "gameplay", null, 2) {
   override fun onCreate(db: SQLiteDatabase?) {
      db?.execSQL("create table if not exists scoreHistory(id integer primary key autoincrement,song_id integer,path varchar(40),type integer,play_speed real,judgment varchar(3),score integer,combo integer,time integer)")
   }

   override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
      // Only the 1 to 2 upgrade is handled, by dropping and recreating scoreHistory, so existing
      // rows are lost.
      if (oldVersion == 1 && newVersion == 2) {
         db?.execSQL("drop table scoreHistory")
         onCreate(db)
      }
   }
}
