package app.quabetec

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.contract2.ContractDescriptor

/**
 * Database with ConId exchange to a Stock symbol mappings, plus date of when record was used (or added).
 */
abstract class ConidExRecordDatabase(context: Context, dbName: String, version: Int)
    : RecentRecordDbHelper(context, dbName, version) {

    companion object {}
    final override fun getKeyIndexName(): String = "conidexIndex"

    override fun hasRecord(db: SQLiteDatabase, record: RecordSource): Boolean {
        return existsInDatabase(db, record as RecentRecord)
    }

    open fun createRecord(symbol: String, conidEx: String, date: Long): RecentRecord {
        return RecentRecord(symbol, conidEx, date)
    }

    override fun fromCursor(cursor: Cursor): RecentRecord {
        // Rows read from a cursor carry -1 as the date, so callers cannot rely on it for ordering.
        return RecentRecord(cursor.getString(0), cursor.getString(1), -1)
    }

    // Used to rebuild tables on version changes.
    fun selectUniqueRecords(db: SQLiteDatabase): List<RecentRecord> {
        // Grouping by conidex keeps one row per conidex, dropping duplicates with different
        // symbols or dates.
        val query = "SELECT * FROM $tableName group by conidex"
        val result = ArrayList<RecentRecord>()
        val cursor = db.rawQuery(query, null)
        if (cursor.count > 0) {
            val symbolIndex = cursor.getColumnIndex("symbol")
            val conidexIndex = cursor.getColumnIndex("conidex")
            val dateIndex = cursor.getColumnIndex(dateColumn)
            // If any expected column is missing, an empty list is returned and the upgrade
            // proceeds with no records; the cursor is closed before this early return.
            if (conidexIndex == -1 || symbolIndex == -1 || dateIndex == -1) {
                logger.err(".getFilteredRecordList can't find column in $tableName symbol: $symbolIndex conidex: $conidexIndex $dateColumn: $dateIndex")
                cursor.close()
                return result
            }
            while (cursor.moveToNext()) {
                // Stored conidex values are normalised through ContractDescriptor so rebuilt rows
                // share one conidex form.
                val item = createRecord(cursor.getString(symbolIndex)!!, ContractDescriptor(cursor.getString(conidexIndex)).conIdExchange(), cursor.getLong(dateIndex))
                result.add(item)
            }
        }
        cursor.close()
        return result
    }

    public open fun existsInDatabase(db: SQLiteDatabase, record: RecentRecord): Boolean {
        val sql = "SELECT * FROM $tableName WHERE conidex = ?"
        var cursor: Cursor? = null
        var result = false
        try {
            cursor = db.rawQuery(sql, arrayOf("${record.conidex}"))
            result = cursor.count > 0
        } finally {
            cursor?.close()
        }
        return result
    }

    open fun getRecentRecords(): List<RecentRecord> {
        // An empty selection string is passed, an empty key prefix that selectRecent matches against every row.
        @Suppress("UNCHECKED_CAST")
        return selectRecent("") as List<RecentRecord>
    }

    override fun getColumns() = arrayOf("symbol", "conidex")

    final override fun getDateColumn(): String = "date"

    final override fun getDateIndexName(): String = "dateIndex"

    final override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $tableName (symbol TEXT NOT NULL,conidex TEXT NOT NULL,$dateColumn INTEGER NOT NULL)")
        super.onCreate(db)
    }

    /**
     * Upgrade keeps data by reading unique records first, then dropping and recreating the tables,
     * then reinserting; reading must happen before dropAll or the rows are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        logger.log("Database $tableName is upgraded from version $oldVersion to $newVersion", true)
        val list = selectUniqueRecords(db)
        dropAll(db)
        onCreate(db)
        for (record in list) {
            db.insert(tableName, null, record.toContentValues())
        }
    }
}
