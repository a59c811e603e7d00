package sab.gt.activity.orders.oca;

import java.util.Collections;
import java.util.List;

/**
 * The order descriptions of an OCA (one-cancels-another) group preview, parsed by Gson from the
 * preview's info text: one description per order, each followed by the descriptions bracketed to it.
 */
public class OneCancelAnotherOrdersPreview {

    private List<OneCancelsAnotherOrderDescription> descriptions;

    /** The descriptions in the order the preview lists them; empty when the preview has none. */
    public List<OneCancelsAnotherOrderDescription> getDescriptions() {
        return descriptions != null ? descriptions : Collections.emptyList();
    }

    public List<OneCancelsAnotherOrderDescription> descriptions() {
        return getDescriptions();
    }
}
