package app.shared.ui.table;

import android.view.View;

import app.tablemodel.ListItem;

/**
 * Column whose cells are SimpleCellHolder instances that wrap the row view and ignore value
 * updates.
 */
public class PhoneListCallback extends  Column {

    @Override
    public ColumnBase createCell(View convertView) {
        return new SimpleCellHolder(convertView);
    }


    public static class SimpleCellHolder extends ColumnBase {


        public SimpleCellHolder(View convertView) {
            super(convertView);
        }




        /**
         * Leaving this empty keeps the row view exactly as inflated.
         */
        @Override
        public void updateValue(ListItem value) {

        }
    }
}
