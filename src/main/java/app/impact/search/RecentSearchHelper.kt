/*
 * Stores recent searches in SQLite through ConidExRecordDatabase, in one shared database plus one
 * database per search key. recordSearch writes a record to the shared database and, when a key is
 * given, also to that key's database, then trims and closes each helper. The overrides supply the
 * table, key column, tag and the record limits.
 */
package app.impact.search

import android.content.Context
import app.quabetec.ConidExRecordDatabase
import app.quabetec.RecentRecord
import app.contract2.ContractDescriptor

class RecentSearchHelper(context: Context, databaseName: String, version: Int): ConidExRecordDatabase(context, databaseName, version)
{
    companion object
    {
        fun forSearchKey(context: Context, searchKey: String?): RecentSearchHelper
        {
            // For example, key "stocks" gives "impactRecentSearch_stocks" and a null key gives
            // "impactRecentSearch"; both open with version 4.
            val dbName = if(searchKey != null) "impactRecentSearch_" + searchKey else "impactRecentSearch"
            return RecentSearchHelper(context, dbName, 4)
        }

        fun recordSearch(context: Context, symbol: String, conidEx: ContractDescriptor, searchKey: String?)
        {
            // A conId of -1 is skipped, so neither database is written.
            if(conidEx.conId == -1) return // Nothing to do.
            // Holds the shared helper first and then the key's helper, so each search lands in
            // both.
            val allSearchKeys = mutableListOf<RecentSearchHelper>()
            allSearchKeys.add(forSearchKey(context.applicationContext, null)) // The global db.
            searchKey?.also { allSearchKeys.add(forSearchKey(context.applicationContext, it)) } // The key-specific db.
            for(dbHelper in allSearchKeys)
            {
                // Each helper is used once here and closed after trimToMaxRecords so no database stays
                // open between searches.
                dbHelper.insertOrUpdate(RecentRecord(symbol, conidEx.conId.toString(), System.currentTimeMillis()))
                dbHelper.trimToMaxRecords()
                dbHelper.close()
            }
        }
    }

    /**
     * Ten records per database, the same number as getSelectLimit.
     */
    override fun getMaxRecords(): Int = 10

    override fun getDbTag(): String = "RecentSearchHelper"

    override fun getTableName(): String = "recentSearch"

    override fun getKeyColumn(): String = "symbol"

    override fun getSelectLimit(): Int = 10
}
