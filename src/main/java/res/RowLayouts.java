package res;

import sab.gt.app.R;

/**
 * Row layouts of the app under the names the code uses; each field is its R field.
 */
public abstract class RowLayouts {

    public static final int alraFenRow = R.layout.alrafenrow;
}
