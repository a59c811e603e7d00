package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * The view binder of one order-entry field (see OrderEntryBase): the row views of
 * OrderParamEditor plus the life-cycle calls the field makes on its binder.
 */
public class OrderEntryView extends OrderParamEditor {

    public OrderEntryView(OrderEntryBase host, OrderViewBuilder builder) {
        super(host, builder);
    }

    /**
     * Creates the popup controller, then wires the row listeners. Runs from
     * OrderEntryBase.attachBinder, after the binder subclass is fully constructed.
     */
    public void initViews() {
        initPopup();
        getHost();
    }

    /**
     * Wires the row's listeners: the edit view opens the field's popup (a spinner, e.g. the
     * account picker's AccountChoicerView, opens its own list and takes no click listener).
     */
    public void getHost() {
        View edit = getEditView();
        BaseFieldController controller = getPopup();
        if (edit != null && controller != null && !(edit instanceof android.widget.AdapterView)) {
            controller.attachClickListener(edit);
        }
    }

    public void populate(Activity activity, List items) {
        bindItems(activity, items);
    }

    /** The row's main (root) view. */
    public View getMainView() {
        return refresh();
    }

    /**
     * Stops any press-and-hold repeat of the row. A plain row has no repeat buttons; rows with
     * +/- buttons override this.
     */
    public void stopRepeat() {
    }

    /** Returns the row to its idle state: no repeat running, no popup open. */
    public void reset() {
        stopRepeat();
        BaseFieldController controller = getPopup();
        if (controller != null) {
            controller.dismissPopup();
        }
    }
}
