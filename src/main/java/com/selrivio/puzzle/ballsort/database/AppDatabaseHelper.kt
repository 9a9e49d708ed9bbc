/*
 * Manages the app's SQLite database through one lazily created, process-wide helper built on the
 * application context. On first creation it builds three tables: one from UserPurchaseDao's SQL, a
 * puzzle table, and a per-puzzle table of win/lose counts and best move record. Callers get the
 * helper from getInstance and then open the database through it.
 */
package com.selrivio.puzzle.ballsort.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selrivio.puzzle.ballsort.SelriVioApplication

class AppDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "alignitunblockitdb"
        private const val DATABASE_VERSION = 1

        /**
         * Volatile together with the double-checked lock in getInstance means at most one helper
         * is built, even when several threads call at once.
         */
        @Volatile
        private var instance: AppDatabaseHelper? = null

        fun getInstance(): AppDatabaseHelper? {
            if (instance == null) {
                synchronized(AppDatabaseHelper::class.java) {
                    if (instance == null) {
                        // The helper is built from SelriVioApplication.instance, so callers never
                        // pass a context.
                        instance = AppDatabaseHelper(SelriVioApplication.instance)
                    }
                }
            }
            return instance
        }
    }

    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(UserPurchaseDao.createTableSql)
        // Because of UNIQUE (puzzle_id) ON CONFLICT REPLACE, inserting an existing puzzle_id
        // deletes the old row and inserts the new one, which then gets a fresh puzzle_auto_id.
        db.execSQL(
            "CREATE TABLE puzzle(puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT,puzzle_id TEXT, data TEXT, level INTEGER, best_solution INTEGER, status INTEGER, puzzle_unlocked INTEGER, is_masked INTEGER, creation_time INTEGER, last_modification_time INTEGER, UNIQUE (puzzle_id) ON CONFLICT REPLACE);"
        )
        // The same replace-on-conflict rule keeps one stats row per puzzle_id.
        db.execSQL(
            "CREATE TABLE user_puzzle_data(puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT,puzzle_id TEXT, win_count INTEGER, lose_count INTEGER, best_move_record INTEGER, upsync_pending INTEGER, last_modification_time INTEGER, UNIQUE (puzzle_id) ON CONFLICT REPLACE);"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
