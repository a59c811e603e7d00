package res;

import sab.gt.app.R;

/**
 * This holder is abstract so it cannot be instantiated directly. It exists only to carry the
 * constant.
 */
public abstract class LayoutIds {

  /**
   * This is a compile-time constant, so callers inline its value and must be recompiled if it
   * changes.
   */
  public static final int layoutId = 2130903041;

    // ---- resources by name (generated from the R names the code uses) ----
    public static final int CONTRACT_LAYOUT = R.layout.contract_layout;
    public static final int D0 = R.layout.d0;
    public static final int EXPANDER_LAYOUT = R.layout.expander_layout;
    public static final int MONTH_LAYOUT = R.layout.month_layout;
    public static final int SECTION_LAYOUT = R.layout.section_layout;
    public static final int alert_bottom_sheet = R.layout.alert_bottom_sheet;
    public static final int fyi_disclaimer = R.layout.fyi_disclaimer;
    public static final int legRow = R.layout.legrow;
    public static final int order_conditions_input_cell = R.layout.order_conditions_input_cell;
    public static final int order_conditions_selector = R.layout.order_conditions_selector;
    public static final int scannerListFooter = R.layout.scannerlistfooter;
    public static final int scannerListRow = R.layout.scannerlistrow;
    public static final int scannerPickerHeader = R.layout.scannerpickerheader;
    public static final int sheet_tws_signup = R.layout.sheet_tws_signup;
    public static final int y0 = R.layout.y0;
    public static final int z0 = R.layout.z0;
}
