/*
 * Reads and writes puzzles and per-puzzle user results in the SQLite tables puzzle and
 * user_puzzle_data, using the database from the AppDatabaseHelper singleton. Each read runs a raw
 * query and turns rows into objects with cursorToPuzzle or cursorToUserPuzzleData. Each read logs
 * any exception through AppLogger, closes its cursor in finally, and falls back to null, 0, an
 * empty collection or a default object. Writes go through insertPuzzle and insertUserPuzzleData,
 * which replace existing rows and either join a transaction passed in by the caller or run their
 * own. Navigation queries sort active puzzles by creation_time ascending, and a puzzle's place in
 * that order is its number within its level.
 */
package com.selrivio.puzzle.ballsort.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.Puzzle
import com.selrivio.puzzle.ballsort.model.PuzzleDisplayData
import com.selrivio.puzzle.ballsort.model.PuzzleStatus
import com.selrivio.puzzle.ballsort.model.UserPuzzleData
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashMap

/**
 * Keeps no state of its own; every call gets the database from AppDatabaseHelper again, so the
 * helper must already be initialised or the !! throws.
 */
object PuzzleRepository {

    /**
     * Returns the id of the earliest-created EASY puzzle, or null when there is none or the query
     * fails; unlike the other level queries it does not filter on status.
     */
    fun getOldestEasyPuzzleId(): String?{
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val selectQuery =
            "SELECT * FROM puzzle WHERE level = ${DifficultyLevel.EASY.id()} ORDER BY creation_time ASC"
        val c = db.rawQuery(selectQuery, null)
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    return c.getString(c.getColumnIndex("puzzle_id"))
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(this::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return null
    }

    /**
     * When nextLevel() yields null, returns null without querying; otherwise returns the
     * earliest-created active puzzle of the following level.
     */
    fun findNextLevelPuzzleId(puzzle: Puzzle): String? {
        val nextLevel = DifficultyLevel.valueOf(puzzle.difficultyLevelId).nextLevel() ?: return null
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val selectQuery =
            "SELECT puzzle_id FROM puzzle WHERE status = ${PuzzleStatus.ACTIVE.id()} AND level = ${nextLevel.id()} ORDER BY creation_time ASC"
        var c: Cursor = db.rawQuery(selectQuery, null)
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    return c.getString(c.getColumnIndex("puzzle_id"))
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return null
    }

    /**
     * The id is bound as a query argument; returns null when no row matches or mapping the row
     * throws.
     */
    fun findPuzzleById(puzzleId: String): Puzzle?{
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val selectQuery = "SELECT * FROM puzzle WHERE puzzle_id = ?"
        var c: Cursor = db.rawQuery(selectQuery, arrayOf(puzzleId))
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    return cursorToPuzzle(c)
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(this::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return null
    }

    /**
     * Walks the active puzzles of the puzzle's level in creation order, counting positions from 1
     * until the puzzle's id is found. For active ids A, B, C and puzzle B the result is number 2,
     * previous A, next C, total 3. For puzzle C, next comes from findNextLevelPuzzleId instead.
     */
    fun getDisplayData(puzzle: Puzzle): PuzzleDisplayData {
        val level = DifficultyLevel.valueOf(puzzle.difficultyLevelId)
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val selectQuery =
            "SELECT puzzle_id FROM puzzle WHERE status = ${PuzzleStatus.ACTIVE.id()} AND level = ${level.id()} ORDER BY creation_time ASC"
        var cursor: Cursor = db.rawQuery(selectQuery, null)
        var lastPuzzleId: String? = null
        // Both counters start at 1, so an empty result still gives puzzle 1 of 1 with no previous
        // id.
        var puzzleNumber = 1
        var totalPuzzleCount = 1
        try {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    totalPuzzleCount = cursor.count
                    do {
                        val id = cursor.getString(cursor.getColumnIndex("puzzle_id"))
                        if (id == puzzle.id) {
                            // The last row has no successor, so moving on would leave the cursor
                            // past the end and getString would throw; the next level's first
                            // puzzle is used instead.
                            if(cursor.isLast){
                                val nextPuzzleId = findNextLevelPuzzleId(puzzle)
                                return PuzzleDisplayData(puzzleNumber, nextPuzzleId, lastPuzzleId, totalPuzzleCount)
                            }
                            // The isLast check above guarantees this move lands on a row.
                            cursor.moveToNext()
                            val nextPuzzleId: String = cursor.getString(cursor.getColumnIndex("puzzle_id"))
                            return PuzzleDisplayData(puzzleNumber, nextPuzzleId, lastPuzzleId, totalPuzzleCount)
                        }
                        lastPuzzleId = id
                        puzzleNumber++
                    } while (cursor.moveToNext())
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        } finally {
            cursor.close()
        }
        // Reached when the puzzle is not among the active rows, when there are no rows, or after
        // an error. For rows A, B, C without the puzzle, this returns number 4, previous C and
        // total 3.
        val nextPuzzleId = findNextLevelPuzzleId(puzzle)
        return PuzzleDisplayData(puzzleNumber, nextPuzzleId, lastPuzzleId, totalPuzzleCount)
    }

    /**
     * count(puzzle_id) skips rows whose puzzle_id is NULL. An aggregate query returns a single
     * row, so the 0 fallback is reached only when reading fails.
     */
    fun countWonPuzzles(): Int {
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val selectQuery = "SELECT count(puzzle_id) as count FROM user_puzzle_data WHERE win_count > 0"
        var c: Cursor = db.rawQuery(selectQuery, null)
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    return c.getInt(c.getColumnIndex("count"))
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return 0
    }

    /**
     * Returns puzzles in creation order; if mapping a row throws, the list holds the rows mapped
     * before it.
     */
    fun getActivePuzzles(difficultyLevel: DifficultyLevel): ArrayList<Puzzle> {
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val puzzles: ArrayList<Puzzle> = ArrayList()
        val selectQuery =
            "SELECT * FROM puzzle WHERE status = ${PuzzleStatus.ACTIVE.id()} AND level = ${difficultyLevel.id()} ORDER BY creation_time ASC"
        var c: Cursor = db.rawQuery(selectQuery, null)
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    do {
                        puzzles.add(cursorToPuzzle(c))
                    } while (c.moveToNext())
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return puzzles
    }

    /**
     * Never returns null. Without a stored row, the result is a default object carrying only the
     * id. A null id becomes the text "null" through toString before it is bound.
     */
    fun getUserPuzzleData(id: String?): UserPuzzleData {
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val query = "select * from user_puzzle_data where puzzle_id = ?"
        var c: Cursor = db.rawQuery(query, arrayOf(id.toString()))
        var userPuzzleData = UserPuzzleData.Builder().id(id).build()
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    userPuzzleData = cursorToUserPuzzleData(c)
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return userPuzzleData
    }

    /**
     * The ids are joined inside quotes, so ["a", "b"] gives in ('a','b'). Ids without a stored row
     * are simply absent from the map, unlike getUserPuzzleData, which supplies a default.
     */
    fun getUserPuzzleDataMap(puzzleIds: ArrayList<String>): HashMap<String, UserPuzzleData>{
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val query = "select * from user_puzzle_data where puzzle_id in ('${TextUtils.join("','", puzzleIds)}')"
        var c: Cursor = db.rawQuery(query, null)
        val userPuzzleDataMap: HashMap<String, UserPuzzleData> = HashMap()
        try {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    do{
                        val userPuzzleData = cursorToUserPuzzleData(c)
                        // A row with a NULL puzzle_id makes !! throw, which ends the loop and
                        // returns the entries collected so far.
                        userPuzzleDataMap[userPuzzleData.id!!] = userPuzzleData
                    }while (c.moveToNext())
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return userPuzzleDataMap
    }

    /**
     * Inserts the whole batch inside one transaction by passing it to insertPuzzle, so no inner
     * call commits on its own.
     */
    fun insertPuzzles(puzzles: List<Puzzle>){
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        db.beginTransaction()
        try {
            var success = true
            // after the first failed insert the remaining puzzles are skipped
            puzzles.forEach { puzzle ->
                success = success && insertPuzzle(db,puzzle)
            }
            // Without this call, endTransaction rolls back every row inserted in the batch, so one
            // failed insert discards them all.
            if(success){
                db.setTransactionSuccessful()
            }
        } catch (ex: Exception) {
            AppLogger.logError(PuzzleRepository::class.java.simpleName, ex)
        }finally {
            db.endTransaction()
        }
    }

    // opens and commits its own transaction only when none is passed in
    private fun insertPuzzle(transaction: SQLiteDatabase?, puzzle: Puzzle): Boolean {
        // Whether this call owns the transaction decides both the commit and the endTransaction in
        // finally. A transaction passed in is left for the caller to commit and end.
        val isTransactionPassed = transaction != null
        val db = transaction ?: AppDatabaseHelper.getInstance()!!.writableDatabase.also { it.beginTransaction() }
        try {
            val values =
                ContentValues()
            values.put("puzzle_id", puzzle.id)
            // Stored as JSON text, which cursorToPuzzle parses back into a list of integer lists.
            values.put("data", Gson().toJson(puzzle.data))
            values.put("level", puzzle.difficultyLevelId)
            values.put("status", puzzle.statusId)
            values.put("is_masked", if (puzzle.isMasked) 1 else 0)
            // When the flag is false the column is left out of the insert, so the new row takes
            // the column's table default.
            if (puzzle.isPuzzleUnlocked)
                values.put("puzzle_unlocked", 1)
            values.put("best_solution", puzzle.bestSolution)
            values.put("creation_time", puzzle.creationTime)
            values.put("last_modification_time", puzzle.lastModificationTime)
            // CONFLICT_REPLACE deletes a clashing row and inserts this one, so the insert also
            // serves as an update, as unlockPuzzle relies on. On -1 the early return still runs
            // finally, which ends an owned transaction without committing.
            if (db.insertWithOnConflict(
                "puzzle",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) == -1L) return false
            if (!isTransactionPassed) {
                db.setTransactionSuccessful()
            }
            return true
        } catch (ex: Exception) {
            AppLogger.logError(this::class.java.simpleName, ex)
        } finally {
            if (!isTransactionPassed) {
                db.endTransaction()
            }
        }
        return false
    }

    /**
     * Follows the same transaction ownership rules as insertPuzzle. It returns true whenever no
     * exception is thrown, because the row id returned by insertWithOnConflict is not inspected.
     */
    fun insertUserPuzzleData(transaction: SQLiteDatabase?, puzzleData: UserPuzzleData): Boolean {
        val isTransactionPassed = transaction != null
        val db = transaction ?: AppDatabaseHelper.getInstance()!!.writableDatabase.also { it.beginTransaction() }
        try {
            val values = ContentValues()
            values.put("puzzle_id", puzzleData.id)
            values.put("win_count", puzzleData.winCount)
            values.put("lose_count", puzzleData.loseCount)
            values.put("best_move_record", puzzleData.bestMoveRecord)
            // The flag is stored as 1 or 0, which cursorToUserPuzzleData reads back by comparing
            // with 1.
            values.put("upsync_pending", if (puzzleData.upSyncPending) 1 else 0)
            values.put("last_modification_time", puzzleData.lastModificationTime)
            db.insertWithOnConflict(
                "user_puzzle_data",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (!isTransactionPassed) {
                db.setTransactionSuccessful()
            }
            return true
        } catch (ex: Exception) {
            AppLogger.logError(this::class.java.simpleName, ex)
        } finally {
            if (!isTransactionPassed) {
                db.endTransaction()
            }
        }
        return false
    }

    /**
     * The first row of the descending sort holds the largest value, so stored times 100, 250 and
     * 180 give 250. The result is 0 when the table is empty or the read fails.
     */
    fun getLatestModificationTime(): Long{
        val db = AppDatabaseHelper.getInstance()!!.writableDatabase
        val query =
            "select last_modification_time from puzzle order by last_modification_time desc"

        var c: Cursor = db.rawQuery(query, null)
        var timestamp = 0L
        try {
            if (c.moveToFirst()) {
                timestamp = c.getLong(c.getColumnIndex("last_modification_time"))
            }
        } catch (ex: Exception) {
            AppLogger.logError(this::class.java.simpleName, ex)
        } finally {
            c.close()
        }
        return timestamp
    }

    /**
     * Reloads the puzzle, sets the flag and writes the whole row back in its own transaction. An
     * unknown id makes !! throw here, and nothing in this method catches it.
     */
    fun unlockPuzzle(puzzleId: String){
        val puzzle = findPuzzleById(puzzleId)!!
        puzzle.isPuzzleUnlocked = true
        insertPuzzle(null, puzzle)
    }

    /**
     * Maps the row the cursor currently points at, so callers must position the cursor first. A
     * missing column makes getColumnIndex return -1, and the read then throws into the caller's
     * catch.
     */
    private fun cursorToPuzzle(c: Cursor): Puzzle {
        val puzzle = Puzzle()
        puzzle.id = c.getString(c.getColumnIndex("puzzle_id"))
        val gson = Gson()
        val json = c.getString(c.getColumnIndex("data"))
        // The anonymous TypeToken subclass keeps the generic element type that Gson needs, which a
        // plain class reference would lose to erasure.
        puzzle.data = gson.fromJson(json,
            object :
                TypeToken<ArrayList<ArrayList<Int>>?>() {}.type
        )
        puzzle.difficultyLevelId = c.getInt(c.getColumnIndex("level"))
        puzzle.bestSolution =
            c.getInt(c.getColumnIndex("best_solution"))
        puzzle.statusId = c.getInt(c.getColumnIndex("status"))
        // Any stored value other than 1 reads as false.
        puzzle.isPuzzleUnlocked =
            c.getInt(c.getColumnIndex("puzzle_unlocked")) == 1
        puzzle.isMasked =
            c.getInt(c.getColumnIndex("is_masked")) == 1
        puzzle.creationTime =
            c.getLong(c.getColumnIndex("creation_time"))
        puzzle.lastModificationTime =
            c.getLong(c.getColumnIndex("last_modification_time"))
        return puzzle
    }

    /**
     * Builds the object from the current row of a user_puzzle_data query; the caller must have
     * positioned the cursor, as with cursorToPuzzle.
     */
    private fun cursorToUserPuzzleData(c: Cursor): UserPuzzleData {
        return UserPuzzleData.Builder()
            .id(c.getString(c.getColumnIndex("puzzle_id")))
            .winCount(c.getInt(c.getColumnIndex("win_count")))
            .loseCount(c.getInt(c.getColumnIndex("lose_count")))
            .bestMoveRecord(c.getInt(c.getColumnIndex("best_move_record")))
            .upSyncPending(c.getInt(c.getColumnIndex("upsync_pending")) == 1)
            .lastModificationTime(c.getLong(c.getColumnIndex("last_modification_time")))
            .build()
    }
}
