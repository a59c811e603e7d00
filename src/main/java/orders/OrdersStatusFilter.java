/*
 * Lists the order status filters, each with its string value and whether it is sent to the core;
 * NONE is the one that is not sent.
 */
package orders;

import control.AllowedFeatures;

public enum OrdersStatusFilter {
	NONE("NONE", false),
	ALL("ALL", true),
	LIVE("LIVE", true);

	private final String m_value;
	private final boolean m_shouldSend;

	OrdersStatusFilter(String value, boolean sendFilterToCore) {
		m_value = value;
		m_shouldSend = sendFilterToCore;
	}

	public boolean shouldSend() {
		return m_shouldSend;
	}

	public String value() {
		return m_value;
	}

	public static OrdersStatusFilter buildSpecificFilter() {
		// Impact-only setups get LIVE, all others get ALL.
		if (AllowedFeatures.isImpactOnly()) {
			return LIVE;
		}
		else {
			return ALL;
		}
	}

	public static boolean showAll(OrdersStatusFilter filter) {
		return filter == ALL;
	}
}
