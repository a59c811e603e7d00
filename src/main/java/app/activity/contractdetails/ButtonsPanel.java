package app.activity.contractdetails;

import android.view.View;

/**
 * The trade buttons panel at the bottom of a contract details screen.
 */
public interface ButtonsPanel {
    /** The panel's view (null when the screen has no panel). */
    View view();

    /** Shows, hides and enables the buttons for the current record. */
    void refresh();

    boolean isShown();
}
