package app.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import control.Record;
import messages.InvalidDataException;
import orders.Order;

/**
 * What an order ticket offers the controllers inside it (conditions, preview, presenter): its
 * activity, its record, the order it builds and the dialogs it shows.
 */
public interface OrderEditProvider {

    Activity getActivity();

    Order createOrderRequest(boolean handleIntent, boolean preview) throws InvalidDataException;

    /**
     * The record of the ticket's contract, or its snapshot while no live record is there.
     */
    default Record getRecordOrSnapshot() {
        return null;
    }

    /**
     * Registers a launcher for a screen whose result comes back to the ticket. By default the
     * ticket's activity registers it.
     */
    default ActivityResultLauncher<Intent> registerForActivityResult(ActivityResultCallback callback) {
        return ((ComponentActivity) getActivity()).registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), callback);
    }

    default void showOrderConditionsRemoveDialog() {
    }

    default void showAccountNotSelectedDialog() {
    }

    default void onOvernightScheduleMissing() {
    }
}
