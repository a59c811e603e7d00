package res;

import sab.gt.app.R;

/**
 * Cell layouts that columns inflate for each row (their action ids).
 */
public abstract class ActionIds {

    /** Cell layout of the position column. */
    public static final int POSITION_ACTION_ID = R.layout.position_cell_layout;
}
