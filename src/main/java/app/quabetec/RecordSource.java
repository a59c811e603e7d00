/*
 * Row contract for RecentRecordDbHelper: a symbol used as the key, plus column values.
 */
package app.quabetec;

import android.content.ContentValues;

public interface RecordSource {
   String getSymbol();
   ContentValues toContentValues();
}
