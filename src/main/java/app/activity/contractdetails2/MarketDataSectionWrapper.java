/*
 * Shows a contract's market data in a section whose fields depend on its security type: a top
 * value in the header and, when expanded, further fields in a MarginAndMarketSection panel.
 * onPermissionsChanged records the type, picks the field lists in configureFlags, activates the
 * section subscription and hides the section for forex. While the section is hidden,
 * onRecordChanged resolves the type through a live record, subscribing a MarketDataListener if the
 * type is still unknown. The listener unsubscribes itself once the type arrives and shows the
 * section on the UI thread. getRecordState asks for the top fields or the full set, depending on
 * whether the section is expanded.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.ControlProvider;
import control.MarketDataChanges;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import sab.gt.app.R;
import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;

public class MarketDataSectionWrapper extends BaseCdSectionWrapper {

    public static CdSectionWrapperId SECTION = CdSectionWrapperId.MKT_DATA;

    /**
     * flagList holds every field for the type and topFlagList the header fields; flagListCopy is
     * the first minus the second, for the expanded panel.
     */
    public List flagList;
    public List topFlagList;
    public List flagListCopy;
    /**
     * Flag sets built from the lists by createFlags; getRecordState returns one of them.
     */
    public IntFlags flagSet;
    public IntFlags topFlagSet;
    /**
     * Security type the lists were built for; it is null until the first onPermissionsChanged.
     */
    public SecType currentMarket;

    public MarketFlagView topPanel;

    public MarginAndMarketSection flagsPanel;
    /**
     * Live record used only to learn the type while the section is hidden; it is set at most once,
     * since the lookup runs only while it is null.
     */
    public Record marketRecord;
    /**
     * Listener subscribed to marketRecord while the type is unknown; clearListeners removes it.
     */
    public ControlProvider flagsListener;

    public MarketDataSectionWrapper(ViewGroup container, ContractDetailsHost host, ContractDescription2 data) {
        super(SECTION.getSectionId(), container, host, data, R.layout.contract_details_section_mkt_data, SECTION.getCaptionResId());


        // A known type configures the flags and subscription at once; a null or unknown type
        // leaves the lists unset.
        final SecType securityType = SecType.fromCode(host.record().getTypeCode());

        if (!SecType.isNullOrUnknown(securityType)) {
            onPermissionsChanged(securityType);
        }
    }

    @Override
    public void onRecordChanged(Record record) {

        Record currentRecord = record;
        final String state = currentRecord.getStatusKey();
        // The status color code drives the top value's background and text colors in
        // MarketFlagView.applyColors.
        int statusColorCode = BaseUIUtil.getOrderStatusCode(record, state, false);
        if (isShown()) {
            if (topPanel != null) {
                topPanel.updateValues(currentRecord, statusColorCode);
            }

            // The expanded panel is refreshed only while expanded, matching the larger field set
            // getRecordState then asks for.
            if (isExpanded()) {
                if (flagsPanel != null) {
                    flagsPanel.update(currentRecord, statusColorCode);
                }
            }

        } else {
            // resolve the contract's type to decide whether the section is shown
            final String conid = currentRecord.getConidText();

            // The lookup runs once, for a non-empty conid, while marketRecord is still null.
            if (CoreUtils.isNotEmpty(conid) && (marketRecord == null)) {
                marketRecord  = Control.getInstance().ensureLiveRecords().getOrCreate(
                        new ContractDescriptor(conid), null, null);
                final SecType type = SecType.fromCode(marketRecord.getTypeCode());
                
                // An unknown type means the type field hasn't arrived, so a listener waits for it.
                // A known type sets visibility at once, hiding the section for forex.
                if (type == SecType.UNKNOWN) {
                	flagsListener =  new MarketDataListener();
                    marketRecord.subscribe(flagsListener);
                } else {
                	 setRootVisible(type !=  SecType.FOREX); 
                }

            }

        }
    }

    public class MarketDataListener implements ControlProvider {

		@Override
		public void onRecordChange(Record rec, MarketDataChanges changes) {
        	 // Null or empty changes count as no change; only an update carrying FieldId18 can
        	 // resolve the type.
        	 Object field = MessageUtils.isEmptyCollection(changes) ? null : changes.findChange(MarketDataField.FieldId18);
            if (field != null) {
            	final var type = SecType.fromCode(rec.getTypeCode());
            	if (type != SecType.UNKNOWN) {
            		// Unsubscribing once the type is known stops further callbacks; for forex the
            		// section simply stays hidden.
            		rec.unsubscribe(this);
            		if (type != SecType.FOREX) {
            			Activity activity = getHost().activity();
                        if (activity != null) {
                             // The visibility change is posted to the UI thread, since views are
                             // changed there; a null activity skips it.
                             activity.runOnUiThread(() -> {
                                refreshMarket();
                            });
                        }
            		}
            	}
            }
		}

		public final void refreshMarket() {
			setRootVisible(true);
		}

		@Override
		public IntFlags getConnection() {
            // The listener asks only for the field it waits on.
            return new IntFlags(MarketDataField.FieldId18);
		}
        
    }

    @Override
    public void onPermissionsChanged(SecType newQuoteRequestType) {
        // Only a changed type reconfigures. The first call passes because currentMarket is null
        // and equals(null) is false; repeating the same type does nothing.
        if (!newQuoteRequestType.equals(currentMarket)) {
            super.onPermissionsChanged(newQuoteRequestType);
            currentMarket = newQuoteRequestType;
            configureFlags();

            // subscribe
            SectionSubscription subscription = getOrCreateSubscription();
            subscription.setContractType(currentMarket);
            subscription.setActive(true);

            // Forex contracts keep the section hidden.
            setRootVisible(currentMarket != SecType.FOREX);
        }
    }
    
    /**
     * Builds the field flags for a list; for CFD contracts FieldId135 is added on top of the
     * listed fields.
     */
    public final IntFlags createFlags(List list) {
		IntFlags intFlags = ContractDetailsMarketField.createFlagsList(list);
		if (currentMarket == SecType.CFD) {
			intFlags.add(MarketDataField.FieldId135);
		}
		return intFlags;
	}

    /**
     * Picks the full and header field lists for currentMarket, which must be set first. A type
     * outside the listed ones gets empty lists and a hidden root. Each call replaces topPanel and
     * flagsPanel with new objects built from the chosen lists.
     */
    public void configureFlags() {
        if (currentMarket.equals(SecType.STOCK)) {
            flagList = ContractDetailsMarketField.STK_FLAGS;
            topFlagList =  ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (currentMarket.equals(SecType.CFD)) {
            flagList =  ContractDetailsMarketField.CFD_FLAGS;
            topFlagList = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (currentMarket.equals(SecType.FUTURES)) {
            flagList = ContractDetailsMarketField.FUT_FLAGS;
            topFlagList = ContractDetailsMarketField.FUT_TOP_FLAG;
        } else if (currentMarket.equals(SecType.FUTURES_OPTIONS) || currentMarket.equals(SecType.BAG)) {             
            flagList = ContractDetailsMarketField.FOP_BAG_FLAGS;
            topFlagList = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (currentMarket.equals(SecType.OPTIONS)) {
            flagList = ContractDetailsMarketField.OPT;
            topFlagList = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (currentMarket.equals(SecType.INDEX)) {
            flagList = ContractDetailsMarketField.IND_FLAGS;
            topFlagList =  ContractDetailsMarketField.IND_TOP_FLAG;
        } else if (currentMarket.equals(SecType.WARRANT) || currentMarket.equals(SecType.IOPT)) {
            flagList = ContractDetailsMarketField.WAR_IOPT_FLAGS;
            topFlagList = ContractDetailsMarketField.WAR_IOPT_TOP_FLAG;
        } else if (currentMarket.equals(SecType.FOREX) || currentMarket.equals(SecType.COMMODITY)) {
            flagList = ContractDetailsMarketField.CASH_CMDY_FLAGS;
            topFlagList = ContractDetailsMarketField.CASH_CMDY_TOP_FLAG;
        } else {
            flagList = new ArrayList();
            topFlagList = new ArrayList();
            getRootView().setVisibility(View.GONE);
        }

        // Copying before removeAll leaves the shared static list unchanged. For stocks, the
        // STK_FLAGS entries not in STK_CFD_TOP_FLAG go to the expanded panel, so the header field
        // isn't listed there too.
        flagListCopy = new ArrayList(flagList);
        flagListCopy.removeAll(topFlagList);
        flagSet = createFlags(flagList);
        topFlagSet = createFlags(topFlagList);
        topPanel = new MarketFlagView(getRootView(), topFlagList);
        flagsPanel = new MarginAndMarketSection(getHost(),getData(), flagListCopy, getContainer());
    }

    @Override
    public void clearListeners() {
        if (marketRecord != null && flagsListener != null) {
            marketRecord.unsubscribe(flagsListener);
        }

        super.clearListeners();
    }

    @Override
    public IntFlags getRecordState() {
        // A collapsed section asks only for the header fields.
        return isExpanded() ? flagSet : topFlagSet;
    }

    @Override
    public void bindContent(Object object) {
    }

    @Override
	public View setTitle(String text) {
		View view = super.setTitle(text);
        ViewGroup valueView = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
		inflater.inflate(R.layout.contract_details_section_mkt_data_value, valueView);
		return view;
	}

	@Override
    public void onContentInflated() {
        // Starts hidden; setRootVisible shows it once a non-forex type is known.
        BaseUIUtil.setVisible(getRootView(), false);
    }

    /**
     * Header label and value for the first field of the top list, colored by record status.
     */
    public static class MarketFlagView {

		public final TextView valueView;
		public final TextView labelView;
		public ContractDetailsMarketField topField;
        public final int haltedBackground;
        public final int delayedBackground;
        public final int primaryTextColor;
        public final int haltedForeground;
        public final int frozenForeground;

        public MarketFlagView(View parent, List topFlagList) {
            valueView = (TextView) parent.findViewById(R.id.value);
            labelView = (TextView) parent.findViewById(R.id.label);

            if (topFlagList.size() > 0) {
                // Only the first entry is used; an empty list leaves topField null and the value
                // empty.
                topField = (ContractDetailsMarketField) topFlagList.get(0);
                labelView.setText(topField.labelResourceId());
            }

            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);

            Context context = parent.getContext();
            haltedBackground = BaseUIUtil.getThemeColor(context, R.attr.halted_bg);
            delayedBackground = BaseUIUtil.getThemeColor(context, R.attr.delayed_bg);
            primaryTextColor = BaseUIUtil.getThemeColor(context, R.attr.primary_text);
            haltedForeground = BaseUIUtil.getThemeColor(context, R.attr.halted_fg);
            frozenForeground = BaseUIUtil.getThemeColor(context, R.attr.frozen_fg);
        }

        public void updateValues(Record rec, int statusColorCode) {
            String value = "";
            
            if (topField != null) {
                value = topField.recordValue(rec);
            }
            
            // Label and value appear once a non-empty value arrives, and later empty values don't
            // hide them again.
            if (CoreUtils.isNotEmpty(value)) {
            	valueView.setVisibility(View.VISIBLE);
            	labelView.setVisibility(View.VISIBLE);
            }

            valueView.setText(value);
            applyColors(valueView, statusColorCode);
        }

        /**
         * Code 1 gives the delayed background. Code 5 counts as halted only when the cache manager
         * disallows live data, giving halted background and text. Code 6 gives the frozen text
         * color, and anything else a transparent background with primary text. So code 5 with live
         * data allowed shows a transparent background and primary text.
         */
        public final void applyColors(TextView view, int statusColorCode) {
            final boolean frozen = statusColorCode == 6;
            final boolean halted = (statusColorCode == 5) && !Control.getInstance().getCacheManager().isLiveAllowed();

            view.setBackgroundColor(statusColorCode == 1
                    ? delayedBackground
                    : (halted ? haltedBackground : AndroidResources.getColor(R.color.transparent_black)));
            view.setTextColor(halted ? haltedForeground : (frozen ? frozenForeground : primaryTextColor));
        }
    }

	
}
