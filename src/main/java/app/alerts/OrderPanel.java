/*
 * Builds and drives the alert editing form, holding its rows as elements of this list in the order
 * addRows adds them. The constructor runs initViews, which creates the rows (initComponents),
 * fills defaults and then adds the rows, and it registers an account listener that dispose
 * removes. User edits reach rowListener, which activates and refreshes rows, keeps the header
 * label and date row in step, and asks the host to re-check its buttons. bindOrder and
 * populateFrom fill the rows from an AlertInfo or a ConditionGroup, and buildOrder reads them back
 * into a new AlertInfo.
 */
package app.alerts;

import account.Account;
import account.AccountChangeListener;
import account.AllocationDataHolder;
import alerts.AlertInfo;
import alerts.ConditionType;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import colors.ColorPalette;
import app.compat.AndroidResources;
import app.config.AppServices;
import control.Control;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import orders.TimeInForce;
import res.StringIds2;
import res.ViewIds;
import app.shared.activity.orders.AccountPickerField;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryView2;
import app.shared.activity.orders.SwitchOrderEntry;
import app.shared.activity.orders.TextOrderParamItem;
import shared.app.BaseTwsPlatform;
import sab.gt.shared.orders.OrderStatus;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;
import utils.ObjectVector;

public abstract class OrderPanel
extends ArrayList {

	/**
	 * Base for the toggle rows: each is a SwitchOrderEntry wired to rowListener, and a value
	 * update is forwarded to onToggle as a Boolean.
	 */
	public abstract class BaseRow
	extends SwitchOrderEntry {
		public BaseRow(int titleRes, OrderEntryView2 parent, int rowId, boolean showIndicator) {
			super(parent, rowId, ViewIds.switchTitle, ViewIds.switchValue, ViewIds.switchButton, rowListener);
			// The given title resource goes into the value text view, and the indicator view is
			// shown only when showIndicator is true.
			getValueText().setText(titleRes);
			BaseUIUtil.setVisibleOrGone(getButtonView().findViewById(ViewIds.rowIndicator), showIndicator);
		}

		public void onToggle(Boolean checked) {
		}

		@Override
		public int getMaxCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public void updateDisplayText(Object value) {
			onToggle((Boolean) value);
		}
	}

	/**
	 * Used for the good-after row; it binds the alert's repeatable flag.
	 */
	public class AccountRow
	extends BaseRow {
		public AccountRow(int titleRes, OrderEntryView2 parent, int rowId, boolean showIndicator) {
			super(titleRes, parent, rowId, showIndicator);
		}

		@Override
		public void applyValue(Object value) {
			bindAccountRow((AlertInfo) value, this);
		}

		@Override
		public void reset() {
			// Becomes read-only whenever the condition list has conditions, which buildOrder
			// requires before it sets repeatable.
			setReadOnly(orderList.hasConditions());
		}
	}

	/**
	 * Used for the expiry row; checked when the alert's time in force is GTD.
	 */
	public class CheckBoxRow
	extends BaseRow {
		public CheckBoxRow(int titleRes, OrderEntryView2 parent, int rowId, boolean showIndicator) {
			super(titleRes, parent, rowId, showIndicator);
		}

		@Override
		public void applyValue(Object value) {
			bindSide((AlertInfo) value, this);
		}
	}

	/**
	 * Used for the all-or-none row; it binds the alert's outside-regular-hours flag.
	 */
	public class LimitRow
			extends BaseRow {
		public LimitRow(int titleRes, OrderEntryView2 host, int linearId, boolean requireConfirm) {
			super(titleRes, host, linearId, requireConfirm);
		}

		@Override
		public void applyValue(Object value) {
			OrderPanel.bindField((AlertInfo) value, this);
		}
	}
	/**
	 * True while bindOrder pushes values into rows, so rowListener does not activate rows during
	 * binding.
	 */
	public boolean updating;
	public boolean saveEnabled;
	public final Activity activity;
	public final OrderScreen host;
	/**
	 * Set by lockEditing; updateAccount then keeps the account selector in edit mode.
	 */
	public boolean locked;
	/**
	 * Resets each row, which for the date row reruns toggleDateRow, then invalidates the scroll
	 * view so it redraws.
	 */
	public final Runnable refreshRunnable = new Runnable() {
		public void run() {
			Iterator it = OrderPanel.this.iterator();
			while (it.hasNext()) {
				((OrderEntryBase) it.next()).reset();
			}
			OrderPanel.this.scrollView.invalidate();
		}
	};
	public final ScrollView scrollView;
	public final AccountChangeListener accountListener = new AccountChangeListener() {
		@Override
		public void onRefresh() {
			// The refresh is re-posted to the main thread before it touches the account selector.
			BaseTwsPlatform.runOnMainThread(new Runnable() {
				public void run() {
					OrderPanel.this.updateAccount();
				}
			});
		}
	};
	public TextConditionAdapter header;
	public AccountPickerField accountSelector;
	public TextOrderParamItem statusRow;
	public ConditionListAdapter orderList;
	public ChoiceRow choiceRow;
	public OrderEntryBase allOrNoneFlag;
	public OrderEntryBase goodAfterFlag;
	public OrderEntryBase expiryFlag;
	public DateTimeEditor dateRow;
	public final OrderEntryBase.ValueChangeListener rowListener = new OrderEntryBase.ValueChangeListener() {
		@Override
		public void onValueChange(Object source, Object payload) {
			// A row that is inactive, or the condition list on any change, is refreshed; it is
			// made active only when no bind is in progress.
			if (source instanceof OrderEntryBase) {
				OrderEntryBase entry = (OrderEntryBase) source;
				if (!entry.isActive() || (source instanceof ConditionListAdapter)) {
					if (!OrderPanel.this.updating) {
						entry.setActive(true);
					}
					entry.onRefresh();
				}
			}
			// For the condition list the payload must be an Integer row index, or the cast below
			// throws.
			if (source == OrderPanel.this.orderList) {
				// The header takes the first condition's description only when it is empty and not
				// in edit mode.
				if (CoreUtils.isEmpty(OrderPanel.this.header.getSelectedValue())) {
					if (!OrderPanel.this.header.isEditMode()) {
						OrderPanel.this.header.setValue(OrderPanel.this.getFirstOrderLabel());
					}
				}
				OrderPanel.this.onRowChanged((Integer) payload);
			}
			if (source == OrderPanel.this.expiryFlag || source == OrderPanel.this.orderList) {
				OrderPanel.this.postRefresh();
			}
			if (source == OrderPanel.this.expiryFlag) {
				if (((Boolean) OrderPanel.this.expiryFlag.getSelectedValue()).booleanValue() && OrderPanel.this.expiryFlag.isActive()) {
					Handler uiHandler = OrderPanel.this.scrollView.getHandler();
					// Scroll to the bottom so the date row becomes visible
					Runnable scrollTask = new Runnable() {
						public void run() {
							// 10000 is a scroll target well past the usual form height, meant to
							// reach the bottom where the date row sits.
							OrderPanel.this.scrollView.smoothScrollTo(0, 10000);
						}
					};
					// Without a handler the view is not attached, so the scroll runs at once;
					// otherwise it waits one second (1000 ms).
					if (uiHandler != null) {
						uiHandler.postDelayed(scrollTask, 1000L);
					} else {
						scrollTask.run();
					}
				}
				if (OrderPanel.this.expiryFlag.isActive()) {
					OrderPanel.this.dateRow.setActive(true);
					OrderPanel.this.dateRow.onRefresh();
				}
			}
			// Runs for every change, whatever the source.
			OrderPanel.this.host.checkButtons();
		}
	};

	public OrderPanel(OrderScreen column_) {
		host = column_;
		activity = host.getActivity();
		// scrollView must be set before initViews, since the rows and postRefresh use it.
		scrollView = (ScrollView) host.findViewById(ViewIds.alertScroll);
		initViews(host);
		// Registered after the views exist so a refresh callback always finds the account
		// selector; dispose removes it.
		Control.getInstance().addAccountListener(accountListener);
	}

	public final String getFirstOrderLabel() {
		ObjectVector orders = orderList.getConditionData();
		if (orders != null && !orders.isEmpty()) {
			// Returns "" when the list has no condition data, which keeps the header blank.
			return AlertInfo.describeCondition((AlertInfo.Condition) orders.get(0), true);
		}
		return "";
	}

	public abstract String getSymbol();

	public abstract String getMessage();

	public void initViews(OrderScreen column_) {
		// The order matters: rows are created, then given defaults, then added to this list, so
		// during setDefaults the list is still empty.
		initComponents(column_, activity);
		setDefaults();
		addRows();
		getTitleView().setText(AndroidResources.getString(StringIds2.alertTitle));
		getHintView().setText(AndroidResources.getString(StringIds2.alertHint));
	}

	/**
	 * True as soon as one row is active; false for an empty list.
	 */
	public boolean hasAnySelected() {
		Iterator it = iterator();
		while (it.hasNext()) {
			if (((OrderEntryBase) it.next()).isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the alert may be saved at all: off while the panel is being (re)bound, on once the
	 * alert's data is in (AlertActivityBase.refreshAlert). The host re-checks its buttons.
	 */
	public void setSaveEnabled(boolean enabled) {
		saveEnabled = enabled;
		host.checkButtons();
	}

	public boolean isSaveEnabled() {
		return saveEnabled;
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public abstract ChoiceRow createChoiceRow(OrderScreen column);

	/**
	 * The account selector is read-only outside live mode; the choice row starts with only button
	 * A because no conditions exist yet.
	 */
	public void setDefaults() {
		updateAccount();
		accountSelector.setReadOnly(!AppServices.getInstance().isLiveMode());
		choiceRow.setItems(new ArrayList(Arrays.asList(ConditionType.getAll())));
		choiceRow.setShowOnlyA(true);
		statusRow.setReadOnly(false);
		expiryFlag.setValue(Boolean.FALSE);
		allOrNoneFlag.setValue(Boolean.FALSE);
		goodAfterFlag.setValue(Boolean.FALSE);
		// The default expiry is one day ahead; Calendar.add rolls month and year, so Dec 31
		// becomes Jan 1.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		dateRow.setValue(calendar);
	}

	public void selectIndex(int index) {
		// Removes the condition at this index from the condition list.
		orderList.removeCondition(index);
	}

	public void clearSelections() {
		Iterator it = iterator();
		while (it.hasNext()) {
			OrderEntryBase entry = (OrderEntryBase) it.next();
			entry.setActive(false);
			entry.onRefresh();
		}
	}

	/**
	 * The pending subscription is bound first, then each row's active flag is restored by index,
	 * so the flags array must hold at least size() entries in addRows order, as getSelectionStates
	 * produces.
	 */
	public void restoreState(SubscriptionModel subscriptionModel_) {
		bindOrder(subscriptionModel_.getPendingSubscription());
		boolean[] selectionStates = subscriptionModel_.getSelectedFlags();
		if (selectionStates != null) {
			for (int i = 0; i < size(); i++) {
				OrderEntryBase entry = (OrderEntryBase) get(i);
				entry.setActive(selectionStates[i]);
				entry.onRefresh();
			}
		}
		List selectedConditions = subscriptionModel_.getConditions();
		if (selectedConditions != null) {
			orderList.setSelected(selectedConditions);
			orderList.onRefresh();
		}
		subscriptionModel_.refresh();
	}

	public void populateFrom(ConditionGroup group) {
		header.setValue(group.getLabel());
		List conditionHolders = group.getConditions();
		for (int i = 0; i < conditionHolders.size(); i++) {
			ConditionHolder holder = (ConditionHolder) conditionHolders.get(i);
			// The operator is read before the last condition's bind is cleared, so the last holder
			// is still added with its own bind; for binds "and","or","and" the third holder ends
			// with "" but is added with "and".
			String operator = holder.getCondition().getLogicBind();
			// The last condition has no following logic bind
			if (i == conditionHolders.size() - 1) {
				holder.getCondition().setLogicBind("");
			}
			orderList.addCondition(holder, operator);
		}
		// Group flags map onto rows: enabled to all-or-none, locked to good-after, and a non-null
		// summary checks expiry and is parsed into the date row.
		allOrNoneFlag.setValue(group.isEnabled());
		if (group.getSummary() != null) {
			expiryFlag.setValue(Boolean.TRUE);
			dateRow.setValue(dateRow.parseValue(group.getSummary()));
		} else {
			expiryFlag.setValue(Boolean.FALSE);
		}
		goodAfterFlag.setValue(group.isLocked());
	}

	public View getContainer() {
		return scrollView;
	}

	public void setAccount(Account account_) {
		accountSelector.selectAccount(account_);
	}

	public void setOrder(AlertInfo alertInfo_) {
		// Every row goes into edit mode and is made inactive, so bindOrder below fills all rows.
		Iterator it = iterator();
		while (it.hasNext()) {
			((OrderEntryBase) it.next()).setEditMode(true);
		}
		clearSelections();
		bindOrder(alertInfo_);
	}

	public void lockEditing() {
		// Every row is marked selected; the choice row stays editable so conditions can still be
		// picked.
		locked = true;
		Iterator it = iterator();
		while (it.hasNext()) {
			((OrderEntryBase) it.next()).markSelected(true);
		}
		header.setEditMode(true);
		accountSelector.setEditMode(true);
		statusRow.setReadOnly(true);
		choiceRow.setReadOnly(false);
		allOrNoneFlag.setEditMode(true);
		goodAfterFlag.setEditMode(true);
	}

	public abstract void showMessage(String title, String message, boolean flag);

	public void setVisible(boolean visible_) {
		int visibility = View.GONE;
		ScrollView scrollView_ = scrollView;
		if (visible_) {
			visibility = View.VISIBLE;
		}
		scrollView_.setVisibility(visibility);
	}

	public abstract TextView getHintView();

	public void onRowChanged(Integer row) {
	}

	/**
	 * Starts from the selector's account, or the current account when none is chosen or it is a
	 * placeholder.
	 */
	public final void updateAccount() {
		Account selectedAccount = (Account) accountSelector.getSelectedValue();
		if (selectedAccount == null || selectedAccount.isPlaceholder()) {
			selectedAccount = Control.getInstance().getCurrentAccount();
		}
		// The selector stays in edit mode with its current items when the primary chooser is off
		// or the panel is locked.
		if (!Control.getInstance().isPrimaryChooserEnabled() || this.locked) {
			accountSelector.setEditMode(true);
		} else {
			accountSelector.setEditMode(false);
			List allocations = AllocationDataHolder.getAllocations(20L);
			accountSelector.refreshItems(new ArrayList(allocations));
			// Prefer an allowed account with the same name
			if (!(MessageUtils.isEmptyCollection(allocations) || allocations.contains(selectedAccount) || selectedAccount == null)) {
				Iterator it = allocations.iterator();
				while (it.hasNext()) {
					Account candidate = (Account) it.next();
					if (CoreUtils.stringsEqual(candidate.getName(), selectedAccount.getName())) {
						selectedAccount = candidate;
						break;
					}
				}
			}
			// Otherwise fall back to the first allowed account
			if (!(MessageUtils.isEmptyCollection(allocations) ||
					allocations.contains(selectedAccount))) {
				Object[] formatArgs = new Object[]{selectedAccount, allocations.get(0)};
				selectedAccount = (Account) allocations.get(0);
				MessageUtils.logWithFlag(String.format("AlertEntryDataHolder: selected account '%s' isn't allowed for Alerts, using '%s' as selected.", formatArgs), true);
			}
		}
		accountSelector.selectAccount(selectedAccount);
	}

	/**
	 * A null alert only shows the panel. Only inactive rows and the condition list receive values,
	 * so rows the user made active keep theirs; the updating flag stops rowListener from
	 * activating rows while this runs.
	 */
	public void bindOrder(AlertInfo alert) {
		if (alert != null) {
			updating = true;
			Iterator it = iterator();
			while (it.hasNext()) {
				OrderEntryBase entry = (OrderEntryBase) it.next();
				if (!entry.isActive() || entry == orderList) {
					entry.applyValue(alert);
				}
			}
			updating = false;
		}
		setVisible(true);
	}

	public void updateItem(ConditionHolder item_, String logicBind_) {
		orderList.addCondition(item_, logicBind_);
	}

	/**
	 * This order sets each row's index, which getSelectionStates and restoreState depend on.
	 */
	public void addRows() {
		add(header);
		add(accountSelector);
		add(statusRow);
		add(orderList);
		add(choiceRow);
		add(allOrNoneFlag);
		add(goodAfterFlag);
		add(expiryFlag);
		add(dateRow);
	}

	public static void bindField(AlertInfo alert, OrderEntryBase row) {
		row.setValue(alert.getOutsideRth());
	}

	public void bindSide(AlertInfo alert, OrderEntryBase row) {
		// Checked when the time in force equals GTD, the value buildOrder writes back for a
		// checked expiry row.
		row.setValue(alert.getTif().equals(TimeInForce.GTD.getValue()));
	}

	public void bindAccountRow(AlertInfo alert, OrderEntryBase row) {
		row.setValue(alert.getRepeatable());
	}

	public void insertItem(int index_, ConditionHolder item_) {
		orderList.selectCondition(index_, item_);
	}

	/**
	 * The date row goes into edit mode when expiry is unchecked and then shows the placeholder
	 * text.
	 */
	public void toggleDateRow() {
		boolean enabled_ = !((Boolean) expiryFlag.getSelectedValue()).booleanValue();
		dateRow.setEditMode(enabled_);
		if (enabled_) {
			dateRow.setDisplayString(AndroidResources.getString(StringIds2.expiryPlaceholder));
		}
	}

	public void refreshRow() {
		// Only button A is shown while the condition list is empty, and all three once it has a
		// condition.
		choiceRow.setShowOnlyA(orderList.getCount() == 0);
		postRefresh();
	}

	/**
	 * Posted to the view's handler when attached, otherwise run inline.
	 */
	public void postRefresh() {
		Handler uiHandler = scrollView.getHandler();
		if (uiHandler != null) {
			uiHandler.post(refreshRunnable);
		} else {
			refreshRunnable.run();
		}
	}

	public abstract TextView getTitleView();

	public ConditionListAdapter createOrderList(Activity host) {
		return new ConditionListAdapter(host, new ArrayList(), host.findViewById(ViewIds.conditionsList), ViewIds.conditionsList, rowListener, this);
	}

	public OrderEntryBase createExpiryRow(OrderScreen host) {
		return new CheckBoxRow(StringIds2.expiryRowTitle, host, ViewIds.expiryRow, false);
	}

	public abstract TextConditionAdapter createHeader(OrderScreen column_);

	public OrderEntryBase createAllOrNoneRow(OrderScreen host) {
		return new LimitRow(StringIds2.allOrNoneRowTitle, host, ViewIds.allOrNoneRow, true);
	}

	public void initComponents(OrderScreen host, Activity activity) {
		header = createHeader(host);
		accountSelector = AccountPickerField.create(activity, new ArrayList(), (LinearLayout) host.findViewById(ViewIds.accountSelector));
		statusRow = new TextOrderParamItem(activity, host.findViewById(ViewIds.statusRow), ViewIds.statusRow) {
			@Override
			public void applyValue(Object value) {
				AlertInfo alertInfo_ = (AlertInfo) value;
				// Colours are applied only when present. Text priority: cancelled or pending
				// cancel, then triggered, then active or inactive; with none of these the text is
				// left as it was.
				if (alertInfo_.getFgColor() != null) {
					getValueText().setTextColor(ColorPalette.parseColor(alertInfo_.getFgColor()));
				}
				if (alertInfo_.getBgColor() != null) {
					getValueText().setBackgroundColor(ColorPalette.parseColor(alertInfo_.getBgColor()));
				}
				if (alertInfo_.getAlertStatus() != null && (alertInfo_.getAlertStatus().equals(OrderStatus.CANCELLED.getId()) || alertInfo_.getAlertStatus().equals(OrderStatus.PENDING_CANCEL.getId()))) {
					getValueText().setText(AndroidResources.getString(StringIds2.statusCancelled));
				} else if (alertInfo_.isTriggered()) {
					getValueText().setText(AndroidResources.getString(StringIds2.statusTriggered));
				} else if (alertInfo_.getActivated() != null) {
					getValueText().setText(AndroidResources.getString(alertInfo_.getActivated().booleanValue() ? StringIds2.statusActive : StringIds2.statusInactive));
				}
			}
		};
		orderList = createOrderList(activity);
		choiceRow = createChoiceRow(host);
		allOrNoneFlag = createAllOrNoneRow(host);
		goodAfterFlag = createGoodAfterRow(host);
		expiryFlag = createExpiryRow(host);
		// Its reset is overridden so each refreshRunnable pass reruns toggleDateRow.
		dateRow = new DateTimeEditor(activity, host.findViewById(ViewIds.dateRow), ViewIds.dateLabel, ViewIds.dateValue, ViewIds.dateButton, rowListener) {
			@Override
			public void reset() {
				OrderPanel.this.toggleDateRow();
			}
		};
	}

	public OrderEntryBase createGoodAfterRow(OrderScreen host) {
		return new AccountRow(StringIds2.goodAfterRowTitle, host, ViewIds.goodAfterRow, true);
	}

	/**
	 * Must be called to undo the listener registration made by the constructor.
	 */
	public void dispose() {
		if (dateRow != null) {
			dateRow.release();
		}
		Control.getInstance().removeAccountListener(accountListener);
	}

	public boolean[] getSelectionStates() {
		// One entry per row, in addRows order, for restoreState to read back.
		boolean[] states = new boolean[size()];
		for (int i = 0; i < size(); i++) {
			states[i] = ((OrderEntryBase) get(i)).isActive();
		}
		return states;
	}

	public AlertInfo buildOrder() {
		AlertInfo order = new AlertInfo();
		order.setAccount(accountSelector.getValueString());
		order.setConditions(orderList.getConditionData());
		String symbol = getSymbol();
		order.setSendMessage(symbol);
		// The send-message flag is true only when the symbol is not blank.
		order.setSendMessageFlag(CoreUtils.isNotBlank(symbol));
		order.setExpireTime(dateRow.getValueString());
		String message = getMessage();
		if (CoreUtils.isEmpty(message)) {
			// An empty message is replaced by this literal placeholder.
			message = "$MESSAGE$";
		}
		order.setMessage(message);
		order.setAlertName(header.getValueString());
		order.setOutsideRth((Boolean) allOrNoneFlag.getSelectedValue());
		// Repeatable is true only when the good-after row is read-only, which AccountRow.reset
		// sets when conditions exist, and checked.
		order.setRepeatable(goodAfterFlag.isReadOnly() && ((Boolean) goodAfterFlag.getSelectedValue()).booleanValue());
		// A checked expiry row gives GTD, otherwise GTC, matching what bindSide reads.
		order.setTif((((Boolean) expiryFlag.getSelectedValue()).booleanValue() ? TimeInForce.GTD : TimeInForce.GTC).getValue());
		order.setShowPopup(Boolean.FALSE);
		order.setPlayAudio("");
		order.setNotEditable(Boolean.FALSE);
		return order;
	}

	public List getOrders() {
		return orderList.getSelected();
	}
}
