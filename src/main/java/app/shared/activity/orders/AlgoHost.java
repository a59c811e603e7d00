package app.shared.activity.orders;

import java.util.List;

/**
 * Host of the algo parameter fields (AlgoAttributes): the order-entry callbacks plus the selected
 * algo and the algo presets it is looked up in.
 */
public interface AlgoHost extends OrderEntryCallbacks, OrderModeSupport, OrderEntryView2 {

    /** Name of the selected algo; blank when none is selected. */
    String getSelectedAlgo();

    /** The algo presets (AlgoConfig.Algo) of the order. */
    List getPresets();
}
