/*
 * Stores and reads in-app purchase records in one SQLite table where each SKU may have only one
 * row, so saving a purchase for a SKU that already has a row replaces that row. Every read gets
 * the shared database from AppDatabaseHelper and turns rows into UserPurchase objects through
 * fromCursor. Each read closes its cursor in a finally block, and logs and swallows exceptions,
 * returning an empty or partial list, null, false or a partial sum instead. The table built from
 * createTableSql must exist before any query runs. insertPurchase can either join a caller's
 * transaction or run its own.
 */
package com.selrivio.puzzle.ballsort.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.selrivio.puzzle.ballsort.billing.ProductIds
import com.selrivio.puzzle.ballsort.model.UserPurchase
import com.selrivio.puzzle.ballsort.util.AppLogger

internal object UserPurchaseDao {
    private const val TABLE_NAME = "user_purchase"
    private const val COLUMN_AUTO_ID = "purchase_auto_id"
    private const val COLUMN_SKU_ID = "purchase_sku_id"
    private const val COLUMN_ORDER_ID = "purchase_order_id"
    private const val COLUMN_USER_ID = "purchase_user_id"
    private const val COLUMN_TOKEN = "purchase_token"
    private const val COLUMN_TIME = "purchase_time"
    private const val COLUMN_STATE = "purchase_state"
    private const val COLUMN_ACKNOWLEDGED = "purchase_is_acknowledged"
    private const val COLUMN_AUTO_RENEWING = "purchase_is_auto_renewing"
    private const val COLUMN_PRODUCT_UNIT = "purchase_product_unit"
    private const val COLUMN_UP_SYNC_PENDING = "purchase_up_sync_pending"

    /**
     * Because of ON CONFLICT REPLACE, a second row with the same SKU deletes the old row and
     * inserts the new one, which gets a fresh auto id. The defaults of 0 product units and sync
     * pending 1 apply only to inserts that leave those columns out; insertPurchase always sets
     * them.
     */
    private val CREATE_TABLE_SQL = "CREATE TABLE $TABLE_NAME(" +
            "$COLUMN_AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "$COLUMN_SKU_ID TEXT, " +
            "$COLUMN_ORDER_ID TEXT, " +
            "$COLUMN_USER_ID TEXT, " +
            "$COLUMN_TOKEN TEXT, " +
            "$COLUMN_TIME BIGINT, " +
            "$COLUMN_STATE INTEGER, " +
            "$COLUMN_ACKNOWLEDGED INTEGER, " +
            "$COLUMN_AUTO_RENEWING INTEGER, " +
            "$COLUMN_PRODUCT_UNIT INTEGER DEFAULT 0, " +
            "$COLUMN_UP_SYNC_PENDING INTEGER DEFAULT 1, " +
            "UNIQUE ($COLUMN_SKU_ID) ON CONFLICT REPLACE);"

    /**
     * Reads the row the cursor is already positioned on and never moves the cursor. Columns are
     * looked up by name, so the column order of SELECT * does not matter. A stored integer of
     * exactly 1 becomes true and any other value becomes false.
     */
    private fun fromCursor(cursor: Cursor): UserPurchase {
        val skuId = cursor.getString(cursor.getColumnIndex(COLUMN_SKU_ID))
        val orderId = cursor.getString(cursor.getColumnIndex(COLUMN_ORDER_ID))
        val userId = cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID))
        val purchaseToken = cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN))
        val purchaseTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME))
        val purchaseState = cursor.getInt(cursor.getColumnIndex(COLUMN_STATE))
        val isAcknowledged = cursor.getInt(cursor.getColumnIndex(COLUMN_ACKNOWLEDGED)) == 1
        val isAutoRenewing = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_RENEWING)) == 1
        val productUnit = cursor.getLong(cursor.getColumnIndex(COLUMN_PRODUCT_UNIT))
        val upSyncPending = cursor.getInt(cursor.getColumnIndex(COLUMN_UP_SYNC_PENDING)) == 1
        return UserPurchase(
            skuId,
            orderId,
            userId,
            purchaseToken,
            purchaseTime,
            purchaseState,
            isAcknowledged,
            isAutoRenewing,
            productUnit,
            upSyncPending
        )
    }

    val allPurchases: List<UserPurchase>
        get() {
            // The database is opened before the try, so a failure here reaches the caller instead
            // of being logged.
            val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
            val cursor = sqLiteDatabase.rawQuery(
                ("SELECT * FROM ${TABLE_NAME}" + " ORDER BY " + COLUMN_TIME + " DESC"),
                null
            );
            // Returns every row, newest purchase time first. If reading a row throws, the list
            // holds only the rows read before the failure.
            val userPurchaseList = ArrayList<UserPurchase>()
            try {
                // An empty table skips the loop and yields an empty list.
                if (cursor != null && cursor.count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            val userPurchase = fromCursor(cursor)
                            userPurchaseList.add(userPurchase)
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
            } finally {
                cursor?.close()
            }
            return userPurchaseList
        }

    val createTableSql: String
        get() = CREATE_TABLE_SQL

    /**
     * Matches subscription SKUs with a positive product unit and state 1 or 2. The rows are sorted
     * oldest first, and only the first one is returned, or null if none match. The SKU list is
     * spliced into the SQL as quoted literals, so the SKUs a and b become IN ('a','b').
     */
    fun findActivePurchase(): UserPurchase? {
        val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
        val cursor = sqLiteDatabase.rawQuery(
            ("SELECT * FROM $TABLE_NAME" +
                    " WHERE $COLUMN_SKU_ID IN ('${TextUtils.join("','", ProductIds.getSubscriptionSkus())}')"
                    + " AND ${COLUMN_PRODUCT_UNIT} > 0"
                    + " AND ${COLUMN_STATE} in (1,2)"
                    + " ORDER BY $COLUMN_TIME ASC"),
            null
        );
        var userPurchase: UserPurchase? = null
        try {
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                userPurchase = fromCursor(cursor)
            }
        } catch (e: Exception) {
            AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return userPurchase
    }

    /**
     * Returns the rows whose sync-pending flag is 1, newest purchase time first.
     */
    val pendingSyncPurchases: List<UserPurchase>
        get() {
            val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
            val cursor = sqLiteDatabase.rawQuery(
                ("SELECT * FROM $TABLE_NAME WHERE $COLUMN_UP_SYNC_PENDING == ${1}"
                        + " ORDER BY " + COLUMN_TIME + " DESC"),
                null
            );
            val userPurchaseList = ArrayList<UserPurchase>()
            try {
                if (cursor != null && cursor.count > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            val userPurchase = fromCursor(cursor)
                            userPurchaseList.add(userPurchase)
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
            } finally {
                cursor?.close()
            }
            return userPurchaseList
        }

    /**
     * The order id is bound as a query argument. There is no ORDER BY, so if several rows share an
     * order id, the row returned is whichever the cursor yields first.
     */
    fun findByOrderId(orderId: String): UserPurchase? {
        var userPurchase: UserPurchase? = null
        val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
        val cursor = sqLiteDatabase.rawQuery(
            "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ORDER_ID + " = ?",
            arrayOf(orderId)
        )
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    userPurchase = fromCursor(cursor)
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return userPurchase
    }

    // Opens and commits its own transaction only when no database is passed in.
    fun insertPurchase(
        database: SQLiteDatabase?,
        purchase: UserPurchase
    ): Boolean {
        // When a database is passed in, this method never begins, marks or ends a transaction.
        // Whether the write is kept then depends on the caller's own transaction handling.
        val sqLiteDatabase = (database ?: AppDatabaseHelper.getInstance()!!.writableDatabase!!)
        val shouldManageTransaction = database == null

        if (shouldManageTransaction) {
            sqLiteDatabase.beginTransaction()
        }
        return try {
            val contentValues = ContentValues()
            contentValues.put(COLUMN_SKU_ID, purchase.skuId)
            contentValues.put(COLUMN_ORDER_ID, purchase.orderId)
            contentValues.put(COLUMN_USER_ID, purchase.userId)
            contentValues.put(COLUMN_TOKEN, purchase.purchaseToken)
            contentValues.put(COLUMN_TIME, purchase.purchaseTime)
            contentValues.put(COLUMN_AUTO_RENEWING, if (purchase.autoRenewing) 1 else 0)
            contentValues.put(COLUMN_STATE, purchase.purchaseState)
            contentValues.put(COLUMN_ACKNOWLEDGED, if (purchase.isAcknowledged) 1 else 0)
            contentValues.put(COLUMN_PRODUCT_UNIT, purchase.productUnit)
            contentValues.put(COLUMN_UP_SYNC_PENDING, if (purchase.upSyncPending) 1 else 0)
            // CONFLICT_REPLACE matches the table's unique-SKU rule: inserting a purchase for an
            // existing SKU overwrites that SKU's row. The returned row id is not checked, so the
            // result reflects only whether an exception was thrown.
            sqLiteDatabase.insertWithOnConflict(
                TABLE_NAME, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (shouldManageTransaction) {
                sqLiteDatabase.setTransactionSuccessful()
            }
            true
        } catch (e: Exception) {
            AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
            false
        } finally {
            // If an exception skipped setTransactionSuccessful, ending the transaction here rolls
            // back the insert.
            if (shouldManageTransaction) {
                sqLiteDatabase.endTransaction()
            }
        }
    }

    /**
     * True only when a row for this SKU has state exactly 1 and is acknowledged. A row in state 2
     * does not count here, unlike in hasRemoveAdsPurchase.
     */
    fun hasPurchase(skuId: String): Boolean {
        val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
        val cursor = sqLiteDatabase.rawQuery(
            ("select " + COLUMN_AUTO_ID
                    + " from " + TABLE_NAME
                    + " where " + COLUMN_SKU_ID + " = ?"
                    + " and " + COLUMN_STATE + " = 1"
                    + " and " + COLUMN_ACKNOWLEDGED + " = 1"),
            arrayOf(skuId)
        );
        return try {
            // The count is read before the finally block closes the cursor.
            cursor != null && cursor.count > 0
        } catch (e: Exception) {
            AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
            false
        } finally {
            cursor?.close();
        }
    }

    /**
     * Checks the fixed remove_ads SKU. A row in state 1 or 2 counts, and acknowledgement is
     * ignored.
     */
    fun hasRemoveAdsPurchase(): Boolean {
        val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
        val cursor = sqLiteDatabase.rawQuery(
            "SELECT $COLUMN_AUTO_ID"
                    + " FROM $TABLE_NAME"
                    + " WHERE $COLUMN_SKU_ID = 'remove_ads'"
                    + " AND $COLUMN_STATE in (1,2)",
            null
        )

        return try {
            cursor != null && cursor.count > 0
        } catch (e: Exception) {
            AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Uses the same filter as findActivePurchase but without ordering, and adds up the product
     * units of every matching row. For example, rows with 3 and 5 units give 8, and no matching
     * rows give 0.
     */
    fun sumProductUnits(): Int {
        var totalCount = 0
        val sqLiteDatabase = AppDatabaseHelper.getInstance()!!.writableDatabase!!
        val cursor = sqLiteDatabase.rawQuery(
            ("select * from " + TABLE_NAME
                    + " where $COLUMN_SKU_ID IN ('${TextUtils.join("','", ProductIds.getSubscriptionSkus())}')"
                    + " AND $COLUMN_PRODUCT_UNIT > 0"
                    + " AND ${COLUMN_STATE} in (1,2)"
                    ),
            null
        )
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Reads the column as an Int, while fromCursor reads the same column as a
                        // Long. If an exception stops the loop, the total reached so far is
                        // returned.
                        totalCount += cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_UNIT))
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(UserPurchaseDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return totalCount
    }
}
