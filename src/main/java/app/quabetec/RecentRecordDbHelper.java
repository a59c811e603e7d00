/*
 * Abstract SQLite helper for a size-bounded table of recent records. Subclasses supply the table,
 * column and index names, the row limits, the row mapping and the duplicate check. insertOrUpdate
 * matches rows by the record's symbol in the key column, and selectRecent reads the newest rows. A
 * disk I/O failure in either one calls trimToMaxRecords, which deletes the oldest rows by date.
 * Each operation opens and closes its own database connection and logs other exceptions instead of
 * throwing them.
 */
package app.quabetec;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import utils.BaseLogger;

public abstract class RecentRecordDbHelper extends SQLiteOpenHelper {

   /**
    * This initializer runs before any subclass field is set, so getDbTag must not depend on
    * subclass fields; the hashCode suffix tells helper instances apart in logs.
    */
   public final BaseLogger logger = new BaseLogger(getDbTag() + "@" + hashCode());

   public final String databaseName;

   public RecentRecordDbHelper(Context context, String name, int version) {
      super(context, name, null, version);
      this.databaseName = name;
   }

   public abstract String getDbTag();

   public BaseLogger getLogger() {
      return logger;
   }

   public abstract String getTableName();

   public abstract String getKeyColumn();

   public abstract String getKeyIndexName();

   public abstract String getDateColumn();

   public abstract String getDateIndexName();

   public abstract int getMaxRecords();

   public abstract int getSelectLimit();

   public void dropAll(SQLiteDatabase db) {
      db.execSQL("DROP INDEX IF EXISTS " + getKeyIndexName());
      db.execSQL("DROP INDEX IF EXISTS " + getDateIndexName());
      db.execSQL("DROP TABLE IF EXISTS " + getTableName());
   }

   public abstract RecordSource fromCursor(Cursor cursor);

   public abstract String[] getColumns();

   public void insertOrUpdate(RecordSource record) {
      // Fetches at most one row and only the key column, because the code only checks whether a
      // match exists.
      String[] PROJECTION = new String[] { getKeyColumn() };
      String SELECTION = getKeyColumn() + " = ?";
      String[] SELECTION_ARGS = {record.getSymbol()};
      try (SQLiteDatabase db = getWritableDatabase()) {
         try (Cursor cursor = db.query(getTableName(), PROJECTION, SELECTION, SELECTION_ARGS, null, null, null, "1")) {
            // A matching row is overwritten with all of the record's values. Otherwise hasRecord
            // can still block the insert, and a constraint failure from insertOrThrow is caught
            // and logged below.
            if (cursor.getCount() > 0) {
               db.update(getTableName(), record.toContentValues(), SELECTION, SELECTION_ARGS);
            } else if (!hasRecord(db, record)) {
               db.insertOrThrow(getTableName(), null, record.toContentValues());
            }
         }
      } catch (SQLiteDiskIOException ex) {
         // This call does not retry the write after trimming.
         trimToMaxRecords();
      } catch (Exception e) {
         String m = "Database " + databaseName + " caught exception during insertOrUpdateRecentRecord(" + record + "): ";
         getLogger().err(m, e);
      }
   }

   public abstract boolean hasRecord(SQLiteDatabase db, RecordSource record);

   public void trimToMaxRecords() {
      try (SQLiteDatabase db = getWritableDatabase()) {
         // For example, 108 rows with a limit of 100 gives 8, and deleteExcess removes the 8
         // oldest dates. With 103 rows the excess is 3, so deleteOldest removes only the oldest
         // date, and small excesses shrink over several calls.
         long count = DatabaseUtils.queryNumEntries(db, getTableName()) - getMaxRecords();
         if (count > 0) {
            if (count < 5) {
               deleteOldest(db);
            } else {
               deleteExcess(db, count);
            }
         }
      } catch (Exception e) {
         String m = "Database " + databaseName + " caught exception during maintainDb():";
         getLogger().err(m, e);
      }
   }

   /**
    * Deletes every row whose date is among the count smallest dates; all rows tied on one of those
    * dates go too, so more than count rows can be removed.
    */
   public final void deleteExcess(SQLiteDatabase db, long count) {
      String q = "delete from  "
            + getTableName()
            + " where "
            + getDateColumn()
            + " in ( select "
            + getDateColumn()
            + " from "
            + getTableName()
            + " order by "
            + getDateColumn()
            + " ASC "
            + " limit "
            + count
            + " ) ";
      db.execSQL(q);
   }

   /**
    * Deletes every row dated at or before the single oldest date, which is normally one row. The
    * break ends the loop after one pass, and an empty table deletes nothing.
    */
   public final void deleteOldest(SQLiteDatabase db) {
      String[] PROJECTION = { getDateColumn() };
      String SORT_ORDER = getDateColumn() + " ASC";
      String LIMIT = Long.toString(1l);

      try (Cursor cursor = db.query(getTableName(), PROJECTION, null, null, null, null, SORT_ORDER, LIMIT)) {
         while (cursor.moveToNext()) {
            String SELECTION = getDateColumn() + " <= ?";
            String[] SELECTION_ARGS = {Long.toString(cursor.getLong(0))};
            db.delete(getTableName(), SELECTION, SELECTION_ARGS);
            break;
         }
      }
   }

   /**
    * Returns at most getSelectLimit records, newest first. A keyFilter of "AB" becomes LIKE 'AB%',
    * so any % or _ inside the filter acts as a wildcard. On failure, the rows read so far are
    * returned, possibly none.
    */
   public ArrayList selectRecent(String keyFilter) {

      String selection = null;
      String[] selectionArgs = null;
      String[] columns = getColumns();
      if (keyFilter != null) {
         selection = getKeyColumn() + " LIKE ?";
         selectionArgs = new String[] { keyFilter + '%'};
      }
      final String orderBy = getDateColumn() + " DESC";
      final String limit   = Integer.toString(getSelectLimit());

      ArrayList<RecordSource> recordList = new ArrayList<>(getSelectLimit());
      try (SQLiteDatabase db = getReadableDatabase()) {
         try (Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
               RecordSource record = fromCursor(cursor);
               recordList.add(record);
            }
         }
      } catch (SQLiteDiskIOException ex) {
         trimToMaxRecords();
      } catch (Exception e) {
         String m = "Database " + databaseName + " caught exception during selectRecentRecords(" + keyFilter + "): ";
         getLogger().err(m, e);
      }
      return recordList;
   }

   /**
    * Passing the full row count makes deleteExcess select every date, which empties the table.
    */
   public void clear2() {
      try (SQLiteDatabase db = getWritableDatabase()) {
         long count = DatabaseUtils.queryNumEntries(db, getTableName());
         if (count > 0) {
            deleteExcess(db, count);
         }
      } catch (Exception e) {
         String m = "Database " + databaseName + " caught exception during clear():";
         getLogger().err(m, e);
      }
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // Creates only the indexes; CREATE INDEX fails unless the table already exists.
      db.execSQL("CREATE INDEX " + getKeyIndexName()  + " ON " + getTableName() + " (" + getKeyColumn() + ")");
      db.execSQL("CREATE INDEX " + getDateIndexName() + " ON " + getTableName() + " (" + getDateColumn() + ")");
   }

   @Override
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      String message = "Database " + getTableName() + " is downgraded from version " + oldVersion + " to " + newVersion;
      getLogger().log(message, true);
      dropAll(db);
      onCreate(db);
   }
}
