/*
 * Activities implementing this receive the intent from openScreen instead of a new activity.
 */
package sab.gt.shared.orderstrades;

import android.content.Intent;

import androidx.annotation.NonNull;

public interface OrdersTradesReconfigurable {

    void onReconfigure(@NonNull Intent intent);
}
