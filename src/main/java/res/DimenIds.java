package res;

import sab.gt.app.R;

/**
 * Dimensions of the app under the names the code uses; each field is its R field.
 */
public abstract class DimenIds {

    public static final int defaultDimension = R.dimen.defaultDimension;
}
