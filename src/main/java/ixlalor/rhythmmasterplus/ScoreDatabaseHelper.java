/*
 * Opens the SQLite database "gameplay" at schema version 2 and makes sure its scoreHistory table
 * exists, whether the database is new or older or newer than that version. Every path runs the
 * same create-if-missing statement, so existing rows are kept.
 */
package ixlalor.rhythmmasterplus;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ixlalor.rhythmmasterplus.util.AudioUtil;

public final class ScoreDatabaseHelper
        extends SQLiteOpenHelper {
    public final SongInfoDialog songInfoDialog;

    public ScoreDatabaseHelper(final SongInfoDialog songInfoDialog, final MainActivity main) {
        // SQLiteOpenHelper compares version 2 with the stored version to choose onCreate,
        // onUpgrade or onDowngrade, and null selects the default cursor factory.
        super(main, "gameplay", null, 2);
        this.songInfoDialog = songInfoDialog;
    }

    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.execSQL("create table if not exists scoreHistory(id integer primary key autoincrement,song_id integer,path varchar(40),type integer,play_speed real,judgment varchar(3),score integer,combo integer,time integer)");
        }
    }

    @Override
    public final void onDowngrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // The log line carries the old and new version numbers.
        AudioUtil.logInfo("\u6570\u636e\u5e93\u7248\u672c\u56de\u9000 " + oldVersion + " -> " + newVersion
                + "\uff0c\u4fdd\u7559\u73b0\u6709\u6570\u636e");
        if (sqLiteDatabase != null) {
            // Overriding onDowngrade replaces SQLiteOpenHelper's default, which throws. Here a
            // newer database is kept and only a missing table is created.
            sqLiteDatabase.execSQL("create table if not exists scoreHistory(id integer primary key autoincrement,song_id integer,path varchar(40),type integer,play_speed real,judgment varchar(3),score integer,combo integer,time integer)");
        }
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        if (sqLiteDatabase == null) {
            return;
        }
        if (oldVersion < 1) {
            sqLiteDatabase.execSQL("create table if not exists scoreHistory(id integer primary key autoincrement,song_id integer,path varchar(40),type integer,play_speed real,judgment varchar(3),score integer,combo integer,time integer)");
        }
        // An upgrade from 0 runs both steps, and the second does nothing because the table already
        // exists.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("create table if not exists scoreHistory(id integer primary key autoincrement,song_id integer,path varchar(40),type integer,play_speed real,judgment varchar(3),score integer,combo integer,time integer)");
        }
    }
}
