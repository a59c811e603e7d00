/*
 * Table column whose cells are OrderRowHolder instances, one created for each row view passed to
 * createCell.
 */
package app.orders.row;

import android.view.View;

import app.options.capabilities.OrderRowHolder;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;

public class OrderRowViewHolderFactory extends Column {

  public OrderRowViewHolderFactory() {
    super(100, 3, -1, new String[]{""} );
  }

  @Override
  public ColumnBase createCell(View v) {
    return new OrderRowHolder(v);
  }
}
