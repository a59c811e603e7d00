package app.config;

import android.os.Bundle;

import app.shared.ui.TwsBottomSheetDialogFragment;

/** Factory for creating bottom sheet dialog fragments */
public interface BottomSheetFactory {

    /**
     * Builds the bottom sheet fragment from the given arguments bundle.
     */
    TwsBottomSheetDialogFragment createBottomSheet(Bundle arguments);
}
