package res;

import sab.gt.app.R;

/**
 * Default layouts of a table column: the cell layout a column inflates for each row (its action
 * id) and the header cell layout (its default index).
 */
public abstract class AppLimits {

    /** Cell layout of a plain column. */
    public static final int DEFAULT_ACTION_ID = R.layout.table_cell;

    /** Cell layout of a detail column. */
    public static final int DETAIL_ACTION_ID = R.layout.detail_cell;

    /** Header cell layout of a column. */
    public static final int DEFAULT_INDEX = R.layout.table_header_cell;
}
