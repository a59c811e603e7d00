package res;

import sab.gt.app.R;

/**
 * Integer resources of the app under the names the code uses; each field is its R field.
 */
public abstract class IntegerIds {

    public static final int GREEK_COLUMN_WIDTH = R.integer.GREEK_COLUMN_WIDTH;
}
