package res;

import sab.gt.app.R;

/**
 * Chart strings of the app under the names the code uses; each field is its R field.
 */
public abstract class StringRes {

    public static final int chart_title_format = R.string.chart_title_format;
    public static final int chart_y_axis_label = R.string.chart_y_axis_label;
}
