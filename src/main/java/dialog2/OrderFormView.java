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
 * the lists backing the pickers (the order editor bottom sheet reads and drives the form through it).
 */
public interface OrderFormView {

	SecurityEventType getSide();

	String getContractDescription();

	Record record();

	SecType getSecType();

	OrderRulesResponse getOrderRules();

	List<Oe2EditorType> getVisibleEditors();

	/**
	 * Raw lists; element types are set by the implementation.
	 */

	List getOrderTypeOptions();

	OrderType getSelectedOrderType();

	void onOrderTypeSelected(OrderType type);

	List getMarketHoursOptions();

	MarketHours getSelectedMarketHours();

	void onMarketHoursSelected(MarketHours hours);

	List getTifOptions();

	RoutingSpec getSelectedTif();

	void onTifSelected(RoutingSpec tif);

	EditText getLimitPriceInput();

	EditText getStopPriceInput();

	EditText getQuantityInput();

	EditText getAmountInput();

	/**
	 * Primitive double, so an empty field has to map to some number rather than null.
	 */
	double getLimitPrice();

	double getStopPrice();

	double getQuantity();

	String getQuantityLabel();

	boolean isQuantityEditable();

	boolean isFractionalQuantity();

	/** The quantity stepper (its ladder backs the quantity wheel). */
	PriceLadder getStepper();

	void setAmountMode(boolean enabled);

	boolean isBusy();

	boolean isEditAllowed();

	String getTooltip();

	String getPreviewText();

	/** Moves the focus to the row of the given editor. */
	void selectEditor(Oe2EditorType editorType);

	void onEditorClosed();

	/** Sends the order (the last editor was confirmed). */
	void transmit();

	/** The quantity/amount tab of the mode not in use is hidden (only the active mode is offered). */
	boolean isTabHidden();

	/** The quantity/amount tab row is shown at all. */
	boolean isTabsVisible();

	/** The contract's unit label shown beside its maximum (amount mode). */
	String contractLabel();

	/** The entered quantity or amount as shown in the editor rows. */
	String amountText();
}
