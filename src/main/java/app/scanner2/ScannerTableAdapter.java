/*
 * Base table adapter for scanner quote lists. The constructor builds the column array from
 * whichever optional columns are non-null, and keeps the trade price and size columns for
 * labelling. bindColumnLabels fills those two columns from the quote model's selection helper and
 * redraws. createModel supplies a ScannerQuoteTableModel, which the cast in getQuoteModel relies
 * on.
 */
package app.scanner2;

import android.app.Activity;

import scanner.ScannerTableModelController;

import app.shared.ui.table.AskColumn;
import app.shared.ui.table.BidColumn;
import app.shared.ui.table.Column;
import app.shared.ui.table.ErrorColumn;
import app.shared.ui.table.LastColumn;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.SimpleTextColumn;
import app.shared.ui.table.TableAdapter;
import app.shared.ui.table.TextSizeColumn;

import text.CoreUtils;

public abstract class ScannerTableAdapter extends TableAdapter {

      /**
       * Labelled with the selection helper's filter key.
       */
      public final LastColumn primaryColumn;

      /**
       * Labelled with the selection helper's filter text.
       */
      public final SimpleTextColumn secondaryColumn;

      public ScannerTableAdapter(Activity context, ScannerQuoteTableModel scanners,int layoutId, TextSizeColumn textSizeColumn,
                                    LastColumn tradePriceColumn, SimpleTextColumn sizeColumn, BidColumn bidPriceColumn,
                                    AskColumn askPriceColumn, ErrorColumn errorCell) {
        super(context, scanners, layoutId, buildColumns(textSizeColumn, tradePriceColumn, sizeColumn, bidPriceColumn, askPriceColumn, errorCell));
        this.primaryColumn = tradePriceColumn;
        this.secondaryColumn = sizeColumn;
        // Labels are bound only when a model is passed; in that case tradePriceColumn and
        // sizeColumn must be non-null, since bindColumnLabels calls setValues on both.
        if (scanners!=null)
        bindColumnLabels();
      }

     /**
      * Works in two passes: the first counts the non-null columns to size the array, and the
      * second fills it in a fixed order (text size, text, size, bid, ask, error). For example,
      * with only text and bid set the result is [text, bid], with length 2.
      */
     public static Column[] buildColumns(TextSizeColumn textSizeColumn, LastColumn text, SimpleTextColumn size,
                                             BidColumn bid, AskColumn ask, ErrorColumn errorCell) {
          int cellNumber = 0;
          if (textSizeColumn !=null) {
               cellNumber++;
          }
          if (text !=null) {
               cellNumber++;
          }
          if (size !=null) {
               cellNumber++;
          }
          if (bid !=null) {
               cellNumber++;
          }
          if (ask !=null) {
               cellNumber++;
          }
          if (errorCell !=null) {
               cellNumber++;
          }
          Column[] columns = new Column[cellNumber];
          cellNumber = 0;
          if (textSizeColumn !=null) {
               columns[cellNumber++] = textSizeColumn;
          }
          if (text !=null) {
               columns[cellNumber++] = text;
          }
          if (size !=null) {
               columns[cellNumber++] = size;
          }
          if (bid !=null) {
               columns[cellNumber++] = bid;
          }
          if (ask !=null) {
               columns[cellNumber++] = ask;
          }
          if (errorCell !=null) {
               // The last slot needs no increment, because nothing is written after it.
               columns[cellNumber] = errorCell;
          }
       return columns;
     }

       @Override
       public RecordTableModel createModel(TableAdapter adapter) {
            // Returning a ScannerQuoteTableModel here is what makes the cast in getQuoteModel
            // hold.
            return new ScannerQuoteTableModel((ScannerTableAdapter) adapter);
       }

       public ScannerQuoteTableModel getQuoteModel() {
            return (ScannerQuoteTableModel) getTableModel();
       }

       public void bindColumnLabels() {
            ScannerTableModelController helper = getQuoteModel().getSelectionHelper();

            // Each column gets a one-element array of sanitized text, and refreshTable then
            // redraws with the new labels.
            secondaryColumn.setValues(new String[] {CoreUtils.sanitize(helper.getFilterText())});
            primaryColumn.setValues(new String[] {CoreUtils.sanitize(helper.getFilterKey())});
            refreshTable();
       }

}
