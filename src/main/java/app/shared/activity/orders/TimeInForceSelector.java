/*
 * Abstract drop-down entry for a time-in-force route (RoutingSpec), with two optional switch rows,
 * ORTH and use-algo, backed by the tri-state flags firstFlag and secondFlag. applyValue loads both
 * flags and the route from an OrderDisplayModel, searching the item list and then the rules
 * response. The nested adapter renders the switch rows and the route rows. TimeInForceController
 * handles a toggle by setting the flag, notifying the value listener and refreshing the indicator
 * rows. Overridable methods that return false here decide whether each switch exists or is
 * enabled, and the membership sync adds or removes the synthetic items to match.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import api.LinkType;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.activity.base.ActivityStateHost;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import res.Drawables;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import shared.app.HostCallbacks;

import java.util.ArrayList;
import java.util.List;

import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.RoutingSpec;
import orders.TimeInForce;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class TimeInForceSelector extends DropDownOrderEntry {
	
	/**
	 * Chooses the row by view type: the ORTH switch, the use-algo switch, or an ordinary route row
	 * with an info icon shown only for PAX.
	 */
	public static class TimeInForceAdapter extends DropDownItem.DropDownAdapter {
		/**
		 * Returns true for every touch, so touches on a switch row that no child view handles stop
		 * at the row view.
		 */
		public static final View.OnTouchListener touchConsumer = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		
		public TimeInForceAdapter(Activity activity, int rowId, 
				List items, DropDownItem host) {
			super(activity, rowId, items, host);
		}

		/**
		 * Static bridge to openTifLearnMore.
		 */
		public static void openTifLearnMoreStatic(TimeInForceAdapter adapter) {
			adapter.openTifLearnMore();
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == DropDownRowType.TIF_ORTH.id()) {
				// A layout is inflated only when convertView is null, so a recycled view is
				// assumed to already carry the layout for this row type.
				if (convertView == null) {
					convertView = getInflater().inflate(
							LayoutIds.tif_switch_row, null);
				}
				
				ImageView iconView = (ImageView) convertView.findViewById(ViewIds.row_icon);
				iconView.setImageDrawable(AndroidResources.getDrawable(Drawables.ic_tif_orth));
				
				View infoView = convertView.findViewById(ViewIds.row_learn_more);
				// The ORTH row hides its learn-more icon, whereas the use-algo row shows one.
				infoView.setVisibility(View.GONE);
				
				TextView valueText = (TextView) convertView.findViewById(ViewIds.row_label);
				valueText.setText(StringIds.tif_orth);
				
				SwitchCompat orthSwitch = (SwitchCompat)convertView.findViewById(ViewIds.row_switch);
				// The host is the TimeInForceController and its host ref the TimeInForceViewState,
				// as built by createSelectionDropDown and createHostController; these casts depend
				// on those factories.
				TimeInForceController tifCtrl = (TimeInForceController)this.getHost();
				TimeInForceViewState controllerState = (TimeInForceViewState)tifCtrl.getHostRef();
				// On a freshly inflated row no listener is attached yet when the checked state is
				// set, so that restore does not call onOrthToggled.
				orthSwitch.setChecked(controllerState.getOrthChecked());
				final TimeInForceController orthController = tifCtrl;
				orthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// The controller records the flag, notifies the form listener and
						// refreshes the indicator rows.
						orthController.onOrthToggled(isChecked);
					}
				});
				// The enabled state is the inverse of "locked", and isOrthLocked returns the
				// inverse of isOrthSwitchEnabled. With the base values the switch stays disabled.
				orthSwitch.setEnabled(!controllerState.isOrthLocked());
				convertView.setOnTouchListener(touchConsumer);
				return convertView;
			} else if(type == DropDownRowType.TIF_USE_ALGO.id()) {
				if (convertView == null) {
					convertView = getInflater().inflate(
							LayoutIds.tif_switch_row, null);
				}
				
				ImageView iconView = (ImageView) convertView.findViewById(ViewIds.row_icon);
				iconView.setImageDrawable(AndroidResources.getDrawable(Drawables.ic_tif_use_algo));
				
				View infoView = convertView.findViewById(ViewIds.row_learn_more);
				infoView.setVisibility(View.VISIBLE);
				infoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openTifLearnMore();
					}
				});
				
				TextView valueText = (TextView) convertView.findViewById(ViewIds.row_label);
				valueText.setText(StringIds.tif_use_algo);
				
				SwitchCompat algoSwitch = (SwitchCompat)convertView.findViewById(ViewIds.row_switch);
				TimeInForceController tifCtrl = (TimeInForceController)this.getHost();
				TimeInForceViewState controllerState = (TimeInForceViewState)tifCtrl.getHostRef();
				algoSwitch.setChecked(controllerState.getUseAlgoChecked());
				algoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					        boolean isChecked) {
						tifCtrl.onUseAlgoToggled(isChecked);
					}
				});
				// Enabled comes from isUseAlgoSwitchEnabled through isUseAlgoLocked; the base
				// returns false, so a subclass must override it for the switch to accept input.
				algoSwitch.setEnabled(!controllerState.isUseAlgoLocked());
				convertView.setOnTouchListener(touchConsumer);
				return convertView;
			}
			
			// Route rows: the item is formatted by the host ref, and the info icon is shown and
			// made clickable only for the PAX route.
			RoutingSpec rowItem = (RoutingSpec)getItem(position);
			String tranItem = getHost().getHostRef().formatItem(rowItem);
			if (convertView == null) {
				convertView = getInflater().inflate(
						LayoutIds.tif_row, null);
			}
			TextView valueText = (TextView) convertView.findViewById(ViewIds.row_value);
			valueText.setText(tranItem);
			
			boolean paxSelected = rowItem != null && TimeInForce.PAX.equals(rowItem.getRoute());
			
			View infoView = convertView.findViewById(ViewIds.row_info);
			if (paxSelected) {
				infoView.setVisibility(View.VISIBLE);
				// The handler is attached subject to LinksUtils.loggedOutPredicate and opens the
				// buy-limit FAQ.
				LinksUtils.setClickIfAllowed(infoView, 
					LinksUtils.loggedOutPredicate, TimeInForceAdapter::onInfoIconClicked);
			} else {
				infoView.setVisibility(View.GONE);
				// The listener is cleared for non-PAX routes because a recycled row may still
				// carry one from a PAX row.
				infoView.setOnClickListener(null);
			}
			highlightRow(position, convertView, true);
			return convertView;
		}
		
		@Override
		public float measureRow(TextPaint paint, int rowIdx) {
			int type = getItemViewType(rowIdx);
			if (type == DropDownRowType.TIF_ORTH.id() ||
					type == DropDownRowType.TIF_USE_ALGO.id()) {
				float dp = 200;
				float factor =  
						getContext().getResources().getDisplayMetrics().density;
				return (int) (dp * factor + 0.5f);
			}
			return super.measureRow(paint, rowIdx);
		}
		
		private static void onInfoIconClicked(View view) {
			TimeInForceSelector.showBuyLimitInfo();
		}
		
		/**
		 * Does nothing unless the current host is an ActivityStateHost; otherwise it requests the
		 * price-management link with the account-form URL and opens the returned String through
		 * openUrl, passing true as the flag.
		 */
		public final void openTifLearnMore() {
			HostCallbacks host = AppServices.instance().currentHost();
			if (!(host instanceof ActivityStateHost)) {
				return;
			}
			ActivityStateHost ash = (ActivityStateHost)host;
			ash.requestLink(LinkType.priceMgmtInfo, LinksUtils.getAccountFormUrl(), new LinksUtils.ResultCallback() {
				@Override
				public void onResult(Object link) {
					openLink((String) link);
				}
				
				public void openLink(String link) {
					ash.openUrl(link, true, null);
				}
			});
		}
	}
	
	/**
	 * Selection logic for the drop-down: choosing an item re-syncs the synthetic switch items, and
	 * each text update also refreshes the three indicator rows.
	 */
	public class TimeInForceController extends SelectionDropDown {
		public TimeInForceController(DropDownHost host) {
			super(host);
		}
		
		public static void onInfoRowClicked(View view) {
			TimeInForceSelector.showBuyLimitInfo();
		}
		
		@Override
		public void setSelected(Object item) {
			onItemChosen((RoutingSpec)item);
		}
		
		@Override
		public void applyTextView() {
			// Row click listeners are re-attached each time the text view is applied.
			super.applyTextView();
			setRowListeners(true);
		}
		
		@Override
		public void updateText() {
			TextView textView = getHostRef().getTextView();
			// Without a host text view nothing is refreshed, including the indicator rows and the
			// selector's visibility.
			if (textView == null) {
				return;
			}
			String tranItem = getHostRef().formatItem((RoutingSpec)getSelected());
			textView.setText(tranItem);
			TimeInForceSelector.this.getValueText().setText(tranItem);
			updateTopRowVisibility();
			updateBottomRowVisibility();
			updateInfoRowVisibility();
			TimeInForceSelector.this.updateVisibility();
		}
		
		public final void updateTopRowVisibility() {
			if (getTopRowView(TimeInForceSelector.this) == null) {
				return;
			}
			// The ORTH row shows only when the value is valid, the ORTH option is visible and
			// firstFlag is non-null, and then only while checked, so FALSE hides it just as null
			// does.
			if (!TimeInForceSelector.this.isValueValid() || !TimeInForceSelector.this.isOrthVisible() || getFirstFlag(TimeInForceSelector.this) == null) {
				getTopRowView(TimeInForceSelector.this).setVisibility(View.GONE);	
			} else {
				BaseUIUtil.setVisibleOrGone(getTopRowView(TimeInForceSelector.this),
						TimeInForceSelector.this.isOrthChecked());					
			}
		}
		
		public final void updateInfoRowVisibility() {
			if (getInfoView(TimeInForceSelector.this) == null) {
				return;
			}
			RoutingSpec value = (RoutingSpec)TimeInForceSelector.this.getSelectedValue();
			// The info row exists only for the PAX route, matching the PAX icon in the adapter's
			// route rows.
			if (value == null || !TimeInForce.PAX.equals(value.getRoute())) {
				getInfoView(TimeInForceSelector.this).setVisibility(View.GONE);	
			} else {
				getInfoView(TimeInForceSelector.this).setVisibility(View.VISIBLE);	
				LinksUtils.setClickIfAllowed(getInfoView(TimeInForceSelector.this), LinksUtils.loggedOutPredicate, 
						TimeInForceController::onInfoRowClicked);
			}
		}
		
		public final void updateBottomRowVisibility() {
			if (getBottomRowView(TimeInForceSelector.this) == null) {
				return;
			}
			// Same rule as the top row, using secondFlag and the use-algo checks.
			if (!TimeInForceSelector.this.isValueValid() || !TimeInForceSelector.this.isUseAlgoVisible() || getSecondFlag(TimeInForceSelector.this) == null) {
				getBottomRowView(TimeInForceSelector.this).setVisibility(View.GONE);	
			} else {
				BaseUIUtil.setVisibleOrGone(getBottomRowView(TimeInForceSelector.this),
						TimeInForceSelector.this.isUseAlgoChecked());
			}

		}
		
		/**
		 * Called after a flag toggle, when the route itself has not changed, so the extended
		 * listener gets the same item passed twice; updateText then refreshes the rows.
		 */
		public final void notifySelectionChanged() {
			OrderEntryBase.ValueChangeListener listener = TimeInForceSelector.this.getListener();
			RoutingSpec item = (RoutingSpec)TimeInForceSelector.this.getSelectedValue();
			if (listener instanceof OrderEntryBase.ExtendedValueChangeListener) {
				OrderEntryBase.ExtendedValueChangeListener el = (OrderEntryBase.ExtendedValueChangeListener)listener;
				el.onValueChangeDetailed(TimeInForceSelector.this,
						item, item);
			} else {
				listener.onValueChange(
						TimeInForceSelector.this, item);
			}
			updateText();
		}
		
		public void onOrthToggled(boolean toggledValue) {
			// The entry is marked active before the flag is stored; setFirstFlag also runs
			// refreshSelection before the listener is notified.
			TimeInForceSelector.this.setActive(true);
			TimeInForceSelector.this.setFirstFlag(toggledValue);
			notifySelectionChanged();
		}
		
		public void onUseAlgoToggled(boolean toggledValue) {
			TimeInForceSelector.this.setActive(true);
			TimeInForceSelector.this.setSecondFlag(toggledValue);
			notifySelectionChanged();
		}
		
		public final void setRowListeners(boolean enable) {
			// All three indicator views must exist, otherwise nothing is attached or cleared.
			if (getTopRowView(TimeInForceSelector.this) == null || getBottomRowView(TimeInForceSelector.this) == null || getInfoView(TimeInForceSelector.this) == null) {
				return;
			}
			if (enable) {
				attachClickListener(getTopRowView(TimeInForceSelector.this));
				attachClickListener(getBottomRowView(TimeInForceSelector.this));
				// The info view's listener depends on the current route through bindInfoClick,
				// unlike the two rows, which always get one.
				TimeInForceSelector.applyItemToggle(TimeInForceSelector.this, (RoutingSpec)TimeInForceSelector.this.getSelectedValue());
			} else {
				getTopRowView(TimeInForceSelector.this).setOnClickListener(null);
				getBottomRowView(TimeInForceSelector.this).setOnClickListener(null);
				getInfoView(TimeInForceSelector.this).setOnClickListener(null);
			}
		}
		
		public void onItemChosen(RoutingSpec item) {
			super.setSelected(item);
			// After the base selection, both synthetic items are added or removed to match
			// isOrthVisible and isUseAlgoVisible.
			syncOrthStatic(TimeInForceSelector.this);
			syncUseAlgoStatic(TimeInForceSelector.this);
		}
		
		@Override
		public void setHidden(boolean hidden) {
			// Hiding detaches the row listeners; showing re-attaches them.
			super.setHidden(hidden);
			setRowListeners(!hidden);
		}
	}
	
	/**
	 * When false, unknown route strings never become ad hoc items and applyValue does not refresh
	 * the item list.
	 */
	public boolean isAlwaysSelectable() {
		return false;
	}
	
	/**
	 * Host ref read by the adapter's switch rows; each getter forwards to the selector, so
	 * subclass overrides apply.
	 */
	public class TimeInForceViewState extends DropDownHost {
		public TimeInForceViewState(OrderEntryView view) {
			super(view);
		}
		
		public boolean isOrthLocked() {
			return !TimeInForceSelector.this.isOrthSwitchEnabled();
		}
		
		public boolean isUseAlgoLocked() {
			return !TimeInForceSelector.this.isUseAlgoSwitchEnabled();
		}
		
		public boolean getOrthChecked() {
			return TimeInForceSelector.this.isOrthChecked();
		}
		
		public boolean getUseAlgoChecked() {
			return TimeInForceSelector.this.isUseAlgoChecked();
		}
	}
	
	public static void syncOrthStatic(TimeInForceSelector timeInForceSelector) {
		timeInForceSelector.syncOrthMembership();
	}
	
	public static void syncUseAlgoStatic(TimeInForceSelector timeInForceSelector) {
		timeInForceSelector.syncUseAlgoMembership();
	}
	
	/**
	 * Static accessors used by the inner controller; the parameter shares the class name, so each
	 * body reads the argument's field.
	 */
	public static View getTopRowView(TimeInForceSelector TimeInForceSelector) {
		return TimeInForceSelector.topRowView;
	}
	
	public static View getBottomRowView(TimeInForceSelector TimeInForceSelector) {
		return TimeInForceSelector.bottomRowView;
	}
	
	public static View getInfoView(TimeInForceSelector TimeInForceSelector) {
		return TimeInForceSelector.infoView;
	}
	
	public static Boolean getFirstFlag(TimeInForceSelector TimeInForceSelector) {
		return TimeInForceSelector.firstFlag;
	}
	
	public static Boolean getSecondFlag(TimeInForceSelector TimeInForceSelector) {
		return TimeInForceSelector.secondFlag;
	}
	
	public static void applyItemToggle(TimeInForceSelector TimeInForceSelector, RoutingSpec item) {
		TimeInForceSelector.bindInfoClick(item);
	}
	
	/**
	 * Every info-click path ends here, opening the crypto_buy_limit_info FAQ at index 0.
	 */
	public static void showBuyLimitInfo() {
		LinksUtils.openFaqByIndex("crypto_buy_limit_info", 0);
	}
	
	/**
	 * Used only in the error log when applyValue cannot recognise a route.
	 */
	public final String tifName;
	/**
	 * Synthetic items for the two switch rows; the membership sync adds them to or removes them
	 * from the adapter, apart from the given item list.
	 */
	public RoutingSpec orthItem = new RoutingSpec(TimeInForce.ORTH.getValue(), 98);
	public RoutingSpec useAlgoItem = new RoutingSpec(TimeInForce.USE_ALGO.getValue(), 99);
	public View topRowView;
	public View bottomRowView;
	public View infoView;
	
	/**
	 * Tri-state: null means the model gave no value and hides the matching indicator row; the
	 * checked getters treat null as false.
	 */
	public Boolean firstFlag;
	public Boolean secondFlag;
	
	/**
	 * Uses the default label, text and arrow view ids.
	 */
	public TimeInForceSelector(OrderViewHost operationHost,  
			ArrayList items, View parent,
			OrderEntryBase.ValueChangeListener listener, String tifName) {
		this(operationHost, items, parent, 
				ViewIds.tif_label, ViewIds.tif_text, ViewIds.tif_arrow, listener, tifName);
	}
	
	public TimeInForceSelector(OrderViewHost operationHost,  
			ArrayList items, View parent, int labelId, int textId, int arrowId,
			OrderEntryBase.ValueChangeListener listener, String tifName) {
		super(operationHost, items, parent, 
				labelId, textId, arrowId, listener);
		this.tifName = tifName;
	}
	
	@Override
	public RoutingSpec parseValue(String value) {
		List<RoutingSpec> items = getItems();
		for (RoutingSpec item : items) {
			if (MessageUtils.equalsIgnoreCaseSafe(
					item.getRoute().getDisplayName(), value)) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public String formatValue(Object title) {
		return getItemLabel((RoutingSpec)title);
	}
	
	/**
	 * The base hides both switch options and keeps them disabled; subclasses override these to
	 * offer them.
	 */
	public boolean isOrthVisible() {
		return false;
	}
	
	public boolean isOrthChecked() {
		return MessageUtils.boolOrDefault(firstFlag, false);
	}
	
	public boolean isOrthSwitchEnabled() {
		return false;
	}
	
	public boolean isUseAlgoVisible() {
		return false;
	}
	
	public boolean isUseAlgoChecked() {
		return MessageUtils.boolOrDefault(secondFlag, false);
	}
	
	public boolean isUseAlgoSwitchEnabled() {
		return false;
	}
	
	/**
	 * The base supplies no flag values, so applyValue sets both flags to null.
	 */
	public Object readOrthValue(OrderDisplayModel model) {
		return null;
	}
	
	public Object readUseAlgoValue(OrderDisplayModel model) {
		return null;
	}
	
	public TimeInForceAdapter getAdapter() {
		return (TimeInForceAdapter)super.getAdapterField();
	}
	
	/**
	 * A null item formats as an empty string.
	 */
	public String getItemLabel(RoutingSpec item) {
		return item != null ?
				item.getRoute().getDisplayName() : "";
	}

	@Override
	public RoutingSpec findItemByName(String value) {
		// Returns a fresh default for any name; no lookup by name happens here.
		return RoutingSpec.createDefault();
	}

	@Override
	public int getLayoutResId() {
		return ViewIds.expandable_content;
	}

	/**
	 * Source of the route string in applyValue; the base reads the model's size text, which is
	 * stringified before lookup.
	 */
	public Object readRawValue(OrderDisplayModel model) {
		return model.getSizeText();
	}

	@Override
	public TimeInForceViewState createHostController(OrderEntryView parent) {
		return new TimeInForceViewState(parent);
	}

	@Override
	public DropDownItem createSelectionDropDown(DropDownHost host) {
		return new TimeInForceController(host);
	}
	
	public boolean isSelectableItem(RoutingSpec item) {
		// super.isNewValue is the base method, not the override below, so this does not recurse;
		// null items and DAY_DEFAULT are never selectable.
		return super.isNewValue(item) && item != null && 
				!CoreUtils.objectsEqual(item.getRoute(), TimeInForce.DAY_DEFAULT);
	}
	
	public void setFirstFlag(Boolean flag) {
		// refreshSelection runs on every flag change so the drop-down reflects the new flag.
		this.firstFlag = flag;
		refreshSelection();
	}
	
	public void setSecondFlag(Boolean flag) {
		this.secondFlag = flag;
		refreshSelection();
	}
	
	@Override
	public void onInit() {
		// Any of these views may be missing; the controller's visibility and listener methods
		// check for null.
		View parent = getContentView();
		this.topRowView = parent.findViewById(ViewIds.tif_orth_indicator);
		this.bottomRowView = parent.findViewById(ViewIds.tif_use_algo_indicator);
		this.infoView = parent.findViewById(ViewIds.tif_info);
	}
	
	@Override
	public void applyValue(Object model) {
		OrderDisplayModel dismod = (OrderDisplayModel)model;
		// Both flags are loaded first, then the route string is resolved.
		applyOrthFlag(dismod);
		applyUseAlgoFlag(dismod);
		Object value = readRawValue(dismod);
		String strVal = value != null ? value.toString() :
			"";
		RoutingSpec timeInForce = null;
		List<?> items = getItems();
		// A single space counts as no value and skips lookup; an empty string, which a null raw
		// value becomes, is still looked up.
		if (!CoreUtils.stringsEqual(" ", strVal)) {
			timeInForce = (RoutingSpec)OrderUtils.wrapAndFindParamHolder((List) items, strVal).getValue();
			// When the item list gives an unresolved result, the TIF list of the rules response is
			// searched; with no rules that search gets a null list.
			if (RoutingSpec.isUnresolved(timeInForce)) {
				OrderRulesResponse rulesRsp =  getRules();
				List<?> rslItems = rulesRsp != null ? 
						rulesRsp.getTifs() : null;
				timeInForce = (RoutingSpec)OrderUtils.wrapAndFindParamHolder((List) rslItems,
				strVal).getValue();
			}
		}
		boolean selectable = isAlwaysSelectable();
		// Only when isAlwaysSelectable is true does an unresolved non-blank string s become an ad
		// hoc new RoutingSpec(s, -1, true).
		if ((timeInForce == null || RoutingSpec.isUnresolved(timeInForce)) && selectable
				&& CoreUtils.isNotBlank(strVal)) {
			timeInForce = new RoutingSpec(strVal, -1, true);
		}
		// The value is never set to null: a missing route falls back to
		// RoutingSpec.createDefault(), but onItemSelected fires only for a found or ad hoc item.
		setValue(timeInForce != null ? timeInForce : RoutingSpec.createDefault());
		if (timeInForce != null) {
			onItemSelected(timeInForce, selectable);
		} else if (model instanceof OrderDisplayModel.OrderDisplayAdapter &&
				items != null && items.size() > 0 && CoreUtils.isNotBlank(strVal)) {
			// Logged only for display-adapter models with a non-empty item list and a non-blank
			// value, so an empty form does not log.
			MessageUtils.logError(String.format(
					"Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s", 
					tifName, strVal, items));
		}

		if (selectable) {
			// With ad hoc items allowed, the item list is refreshed once the value is set.
			setItemsAndRefresh(null);
		}
	}
	
	/**
	 * Hook for subclasses; the base does nothing.
	 */
	public void onItemSelected(RoutingSpec item, boolean selectable) {
		
	}
	
	/**
	 * infoView must be non-null here; setRowListeners checks for null before calling this.
	 */
	public final void bindInfoClick(RoutingSpec item) {
		if (item != null && TimeInForce.PAX.equals(item.getRoute())) {
			LinksUtils.setClickIfAllowed(infoView, 
				LinksUtils.loggedOutPredicate, 
				TimeInForceSelector::onInfoClicked);
		} else {
			this.infoView.setOnClickListener(null);
		}
	}
	
	@Override
	public DropDownItem.DropDownAdapter createDropDownAdapter(Activity activity, 
			List items, DropDownItem host) {
		// Rows of the adapter use the tif_dropdown_list layout id.
		int rowId = LayoutIds.tif_dropdown_list;
		return new TimeInForceAdapter(activity, rowId, items, 
				host);			
	}
	
	public static void onInfoRequested() {
		showBuyLimitInfo();
	}
	
	public static void onInfoClicked(View view) {
		showBuyLimitInfo();
	}
	
	@Override
	public void reset() {
		// Reset only re-syncs the two synthetic items with the current visibility settings.
		syncOrthMembership();
		syncUseAlgoMembership();
	}
	
	@Override
	public boolean isNewValue(Object value) {
		return isSelectableItem((RoutingSpec)value);
	}
	
	public final void syncOrthMembership() {
		TimeInForceAdapter adapter = getAdapter();
		// A position above -1 counts as present; with isOrthVisible false in the base, an ORTH
		// item already present is removed.
		boolean inItems = adapter.getPosition(orthItem) > -1;
		boolean isVisible = isOrthVisible();
		updateItemMembership(orthItem, isVisible, inItems);
	}
	
	public final void updateItemMembership(RoutingSpec item, 
			boolean shouldContain, boolean contains) {
		
		// Adds the item and re-sorts by RoutingSpec.PRIORITY_ORDER when it is wanted but missing,
		// and removes it when it is present but unwanted; refreshSelection runs in every case,
		// even when the list is unchanged.
		if (shouldContain && !contains) {
			getAdapter().add(item);
			getAdapter().sort(RoutingSpec.PRIORITY_ORDER);
			refreshView();
		} else if (!shouldContain && contains) {
			getAdapter().remove(item);
			refreshView();
		}
		refreshSelection();
	}
	
	public final void applyOrthFlag(OrderDisplayModel dismod) {
		Object value = readOrthValue(dismod);
		// Boolean values are used directly; strings go through Boolean.parseBoolean, so only
		// "true" in any letter case gives true and "yes" or "1" give false; any other value, null
		// included, sets the flag to null.
		boolean success = value instanceof Boolean;
		if (success) {
			setFirstFlag((Boolean)value);
		} else if(value instanceof String) {
			String strVal = value.toString();
			boolean active = Boolean.parseBoolean(strVal);
			setFirstFlag(active);
		} else setFirstFlag(null);
	}
	
	public final void syncUseAlgoMembership() {
		TimeInForceAdapter adapter = getAdapter();
		boolean inItems = adapter.getPosition(useAlgoItem) > -1;
		boolean isVisible = isUseAlgoVisible();
		updateItemMembership(useAlgoItem, isVisible, inItems);
	}
	
	public final void applyUseAlgoFlag(OrderDisplayModel dismod) {
		Object value = readUseAlgoValue(dismod);
		// Same conversion as applyOrthFlag, storing into secondFlag.
		boolean success = value instanceof Boolean;
		if (success) {
			setSecondFlag((Boolean)value);
		} else if(value instanceof String) {
			String strVal = value.toString();
			boolean strictTrue = Boolean.parseBoolean(strVal);
			setSecondFlag(strictTrue);
		} else setSecondFlag(null);
	}
}
