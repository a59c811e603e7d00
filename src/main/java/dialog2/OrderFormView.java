package dialog2;

import android.widget.EditText;

import app.contract2.SecType;

import control.Record;
import control.SecurityEventType;

import java.util.List;

import orders.OrderRulesResponse;
import orders.RoutingSpec;
import orders.OrderType;

import sab.gt.shared.activity.orders.orderentry.MarketHours;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.ui.component.PriceLadder;

/**
 * View side of the order form, giving access to the entry fields, the selected order settings and
 * the lists backing the pickers.
 */
public interface OrderFormView {

	boolean isOpen();

	EditText getLimitField();

	EditText getStopField();

	EditText getQuantityField();

	void refreshLayout();

	String getCurrencyText();

	boolean isTradable();

	void reset();

	void applyEditorType(Oe2EditorType oe2EditorType);

	PriceLadder getPriceLadder();

	/**
	 * Raw lists; element types are set by the implementation.
	 */
	List getLegList();

	EditText getPriceField();

	double getStopValue();

	void setLoading(boolean loading);

	String getTimeInForce();

	SecType getSecType();

	boolean isSubmitEnabled();

	/**
	 * Primitive double, so an empty field has to map to some number rather than null.
	 */
	double getLimitValue();

	List getAccountList();

	List getSecondaryItems();

	double getQuantity();

	boolean isReadOnly();

	String getSymbol();

	SecurityEventType getSecurityEventType();

	MarketHours getMarketHours();

	void setMarketHours(MarketHours hours);

	RoutingSpec getRoutingSpec();

	void setRoutingSpec(RoutingSpec spec);

	List getTifList();

	OrderType getOrderType();

	void setOrderType(OrderType type);

	Record record();

	OrderRulesResponse getOrderRules();

	String getExchange();
}
