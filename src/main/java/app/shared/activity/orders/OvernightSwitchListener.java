package app.shared.activity.orders;

/**
 * Callback for a request to switch to overnight trading.
 */
public interface OvernightSwitchListener {
	/**
     * <p>Called when the user asks to switch to overnight trading
     */
	void switchToOvernightTrading();
}
