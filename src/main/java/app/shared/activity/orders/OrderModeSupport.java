/*
 * Reports whether manual order time is supported and whether the order is new.
 */
package app.shared.activity.orders;

public interface OrderModeSupport {
    public boolean isManualOrderTimeSupported ();
    public boolean isNewOrder ();
}
