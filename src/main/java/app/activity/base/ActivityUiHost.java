package app.activity.base;

import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import java.util.function.BiConsumer;

import app.notify2.ActionSet;

/**
 * Contract for activities exposing bottom sheet and snackbar presentation APIs.
 */
public interface ActivityUiHost {

    /**
     * Checks whether the host can present the requested bottom sheet.
     *
     * @param actionSet payload describing the sheet
     * @return {@code true} when the sheet can be shown
     */
    default boolean allowToShowBottomSheet(ActionSet actionSet) {
        // The default allows every sheet; hosts override it to refuse some.
        return true;
    }

    /**
     * Presents a bottom sheet for the supplied action model.
     *
     * @param actionSet payload describing the sheet
     */
    void showBottomSheet(ActionSet actionSet);

    /**
     * Displays a snack bar without a callback.
     *
     * @param text snack bar text
     */
    default void showSnackBar(String text, String value, Pair<String, BiConsumer<Snackbar, View>> markerColor) {
        // Delegates with a null callback and id 0.
        showSnackBar(text, value, markerColor, null, 0);
    }

    /**
     * Displays a snack bar with an optional callback.
     *
     * @param text snack bar text
     * @param resId callback, may be {@code null}
     */
    void showSnackBar(String text, String value, Pair<String, BiConsumer<Snackbar, View>> markerColor, Runnable resId, int id);
}
