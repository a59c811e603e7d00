/*
 * Host hooks OrderEntryScreen uses for views, inflation, status-bar color and transmit.
 */
package app.alrafen.ui;

import android.view.LayoutInflater;
import android.view.View;

public interface OrderEntryHost {
    View contentView();
    LayoutInflater getLayoutInflater();
    int statusBarColor();
    void doTransmit(int orderTypeId);
}
