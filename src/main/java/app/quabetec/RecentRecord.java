/*
 * Immutable row of the recent-records table holding a symbol, a conidex and a long date, which
 * toContentValues turns into a column map for insert or update.
 */
package app.quabetec;

import android.content.ContentValues;

public class RecentRecord implements RecordSource {
   public final String symbol;
   public final String conidex;
   public final long   date;
   public RecentRecord(String symbol, String conidex, long date) {
      this.symbol = symbol;
      this.conidex = conidex;
      this.date = date;
   }

   public String getConidex() {
      return conidex;
   }

   @Override
   public String getSymbol() {
      return symbol;
   }

   @Override
   public ContentValues toContentValues() {
      ContentValues values  = new ContentValues();
      values.put("conidex", conidex);
      values.put("symbol", symbol);
      values.put("date", date);
      return values;
   }
   /**
    * Prints only the conidex, so a log message that concatenates this record shows just that
    * value.
    */
   @Override public String toString() { return conidex; }
}
