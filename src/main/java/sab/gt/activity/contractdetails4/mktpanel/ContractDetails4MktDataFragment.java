/*
 * Shows a contract's market data as a horizontal grid of columns, with a second tab for the
 * underlying contract's price panel and its own grid. onViewCreatedGuarded builds the main grid,
 * labels the first tab and wires the tab listener. Each record update through updateFromRecordUi
 * refreshes the grid and, once the record has an underlying conid, lazily creates
 * MainContractPanel and the subscription's sectionLogic. That controller listens to the underlying
 * record and routes its updates back through pushRecordToUnderLying into the panel. The selected
 * tab is kept both in the saved-instance bundle and in user persistent settings.
 */
package sab.gt.activity.contractdetails4.mktpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import column.WebAppColumnsDescriptorWrapper;

import app.columnadapter.ColumnAdapter;
import app.columnadapter.SpacingItemDecoration;

import com.google.android.material.tabs.TabLayout;

import app.compat.AndroidResources;

import app.config.AppServices;

import app.contract2.ContractDescription2;
import app.contract2.ContractDetails;
import app.contract2.SecType;

import control.Control;
import control.MarketDataChanges;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.List;

import org.json.JSONException;

import app.contract.state.ContractSelectedParcelable;

import portfolio.TagSet;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment;
import sab.gt.activity.contractdetails4.ContractDetails4Fragment;
import sab.gt.activity.contractdetails4.RecordFragmentController;
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.RecordTextBinder;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import app.contractdetails.section.ContractDetails4Subscription;

import text.CoreUtils;

import utils.MessageUtils;

import app.watchlist.QuotePersistentItem;

public class ContractDetails4MktDataFragment extends ContractDetails4BaseFragment<ContractDetails4MktDataFragment.MktDataSubscription> {

   /**
    * Key for the selected tab position; written in onSaveInstanceGuarded and read back in
    * onViewCreatedGuarded.
    */
   private static final String BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION = "BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION";

   private TabLayout m_underLyingTabLayout;
   /**
    * Null when the sec type has no market data columns, so every use checks for null first.
    */
   private ColumnAdapter m_mktDataAdapter;
   /**
    * Created on the first update whose record has an underlying conid; cleared in
    * onDestroyViewGuarded so the next view builds a fresh panel.
    */
   private MainContractPanel m_mainContractController;
   private RecyclerView m_mktGridRecyclerView;
   private View m_underLyingContainer;
   /**
    * Read by the adapter's lambda at click time, so it may be registered after the adapter exists;
    * null means expander clicks do nothing.
    */
   private Runnable m_expanderClickListener;

   @Override
   public MktDataSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic p_searchFragLogic, ContractDetailsState p_searchState, Object...p_args) {
      // The section descriptor comes from the fragment logic; the extra varargs are not used.
      return new MktDataSubscription(subscriptionKey, p_searchFragLogic, p_searchState, p_searchFragLogic.getSectionDescriptor() );
   }

   @Override
   public String loggerName() {
      return "ContractDetails4MktDataFragment";
   }

   // view + listeners

   @Override
   public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // setup view
      return inflater.inflate(R.layout.contract_details_4_mkt_data_panel, container, false);
   }

   @Override
   public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
      super.onViewCreatedGuarded(view, savedInstanceState);

      // market data panel
      m_underLyingTabLayout = view.findViewById(R.id.under_lying_tab_layout);
      SecType secType = fragmentLogic().getRecord().secTypeObj();
      // Tab 0 shows the spreads string for BAG records and the sec type's own label otherwise; tab
      // 1 is the underlying tab.
      String tabName = secType == SecType.BAG ? AndroidResources.getString(R.string.SPREADS) : secType.resolveLabel();
      m_underLyingTabLayout.getTabAt(0).setText(tabName);

      // prepare market data panel adapter
      if (WebAppColumnsDescriptorWrapper.hasMdColumns(secType)) {
         // The lambda reads m_expanderClickListener when invoked rather than capturing it now.
         m_mktDataAdapter = new ColumnAdapter(requireActivity(), fragmentLogic().getRecord(), () -> {
            if (m_expanderClickListener != null) {
               m_expanderClickListener.run();
            }
         });
      }

      m_mktGridRecyclerView = view.findViewById(R.id.market_data_list);
      // In a horizontal grid the span count is the number of rows; 4 is only a starting value that
      // initMktDataPanelDataSet replaces.
      GridLayoutManager layoutManager = new GridLayoutManager(m_mktGridRecyclerView.getContext(), 4);
      layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
         @Override
         public int getSpanSize(int position) {
            if (m_mktDataAdapter != null) {
               int itemViewType = m_mktDataAdapter.getItemViewType(position);
               // An item of view type Integer.MAX_VALUE fills every row of its column; all other
               // items take one cell.
               return itemViewType == Integer.MAX_VALUE ? layoutManager.getSpanCount() : 1;
            } else {
               return -1;
            }
         }
      });
      m_mktGridRecyclerView.setLayoutManager(layoutManager);
      if (m_mktDataAdapter != null) {  // m_mktDataAdapter will be null if secType doesn't have market data columns
         m_mktGridRecyclerView.setAdapter(m_mktDataAdapter);
      }
      m_mktGridRecyclerView.addItemDecoration(new SpacingItemDecoration());
      // Must run after setLayoutManager, because it casts the grid's layout manager to
      // GridLayoutManager to set the span count.
      initMktDataPanelDataSet();

      m_underLyingContainer = view.findViewById(R.id.under_lying_container);
      m_underLyingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            // Position 1 is the underlying tab: selecting it hides the main grid and shows the
            // underlying container, and the reverse for tab 0.
            boolean visible = tab.getPosition() == 1;
            BaseUIUtil.setVisibleOrGone(m_mktGridRecyclerView, !visible);
            BaseUIUtil.setVisibleOrGone(m_underLyingContainer, visible);

            PersistentSettingsApi ps = UserPersistentStorage.peekInstance();
            if (ps != null) {
               // Persisting the choice lets initUnderLyingPanelIfNeeded re-select the same tab on
               // later record updates.
               ps.setCdMktDataPanelUnderlyingTabSelected(visible);
            }
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {

         }


         @Override
         public void onTabReselected(TabLayout.Tab tab) {

         }
      });

      // restore last selected tab
      if (savedInstanceState != null) {
         // Restores the tab saved by onSaveInstanceGuarded; getInt returns 0 when the key was
         // never written.
         int selectedPosition = savedInstanceState.getInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION);
         TabLayout.Tab tab = m_underLyingTabLayout.getTabAt(selectedPosition);
         m_underLyingTabLayout.selectTab(tab);
      }

   }

   @Override
   public void onDestroyViewGuarded() {
      if (m_mktGridRecyclerView != null) {
         // The adapter is detached before the references are dropped, and all view fields are
         // nulled so the next onViewCreatedGuarded and update rebuild them.
         m_mktGridRecyclerView.setAdapter(null);
         m_mktGridRecyclerView = null;
      }
      m_mktDataAdapter = null;
      m_mainContractController = null;
      m_underLyingTabLayout = null;
      m_underLyingContainer = null;

      super.onDestroyViewGuarded();
   }

   @Override
   public void onSaveInstanceGuarded(Bundle outState) {
      super.onSaveInstanceGuarded(outState);

      // save currently selected tab
      if (m_underLyingTabLayout != null) {
         // The null check covers a save that happens after the view was destroyed.
         outState.putInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION, m_underLyingTabLayout.getSelectedTabPosition());
      }
   }

   @Override
   public void updateFromRecordUi(Record p_record, MarketDataChanges p_mdChanges) {
      if (m_mktDataAdapter != null) {
         // Refreshes the main grid cells, then shows the tab strip only when showUnderlyingSwitch
         // allows it before preparing the underlying panel.
         m_mktDataAdapter.refresh();
      }

      // under lying contract panel
      BaseUIUtil.setVisibleOrGone(m_underLyingTabLayout, showUnderlyingSwitch(p_record));
      initUnderLyingPanelIfNeeded(p_record);
   }

   @Override
   public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // After the column editor returns OK, both the main and underlying grid layouts are reloaded
      // and the subscription resubscribes.
      if (requestCode == RequestCodes.EDIT_COLUMNS && resultCode == Activity.RESULT_OK) {
         initMktDataPanelDataSet();
         if (m_mainContractController != null) {
            m_mainContractController.refreshGrid();
         }
         getSubscription().resubscribe();
      }
   }

   // public

   public void registerListenerForExpanderClick(Runnable p_runnable) {
      // Replaces any earlier listener; passing null turns expander clicks into no-ops.
      m_expanderClickListener = p_runnable;
   }

   // private

   private void initUnderLyingPanelIfNeeded(Record p_record) {

      // prepare under lying record features if
      // 1. conId is not empty
      // 2. under lying record is not yet initialized --> we don't need to init it again
      if (CoreUtils.isNotEmpty(underlyingConid(p_record))) {
         // Panel and section logic are built once; a later initSectionLogic call is a no-op while
         // sectionLogic already exists.
         if (m_mainContractController == null) {
            m_mainContractController = new MainContractPanel(m_underLyingContainer, getOrCreateSubscription());
            getOrCreateSubscription().initSectionLogic(p_record);
         }

         // With the switch shown, the tab follows the persisted choice (true selects index 1,
         // false index 0) and is changed only when it differs from the current one.
         if (showUnderlyingSwitch(p_record)) {
            PersistentSettingsApi ps = UserPersistentStorage.peekInstance();
            if (ps != null) {
               int idx = ps.isCdMktDataPanelUnderlyingTabSelected() ? 1 : 0;
               if (idx != m_underLyingTabLayout.getSelectedTabPosition()) {
                  TabLayout.Tab tab = m_underLyingTabLayout.getTabAt(idx);
                  m_underLyingTabLayout.selectTab(tab);
               }
            }
         } else {
            // The tab strip is hidden here, so tab 0 is forced to keep the user from being left on
            // an underlying tab they cannot leave.
            m_underLyingTabLayout.selectTab(m_underLyingTabLayout.getTabAt(0));
         }

         // Builds the underlying adapter only on the first call for this panel.
         m_mainContractController.ensureAdapter(p_record);
      }
   }

   private boolean showUnderlyingSwitch(Record p_r) {
      // True only when the record has an underlying conid and is not a CFD; a CFD with an
      // underlying conid still gets the panel, but the switch stays hidden and tab 0 is forced.
      final boolean hasUnderlying = CoreUtils.isNotEmpty(underlyingConid(p_r));

      if (hasUnderlying && SecType.fromCode(p_r.getSecType()) != SecType.CFD) {
         return true;
      } else {
         return false;
      }
   }

   private void updateUnderLyingUiFromRecord(Record p_r) {
      // Called from the underlying controller through pushRecordToUnderLying; ignored until the
      // panel exists.
      if (m_mainContractController != null) {
         m_mainContractController.updateFromRecord(p_r);
      }
   }

   private void initMktDataPanelDataSet() {

      SecType secType = fragmentLogic().getRecord().secTypeObj();
      // Does nothing when the sec type has no market data columns, since no adapter was created.
      if (m_mktDataAdapter != null) {
         ColumnLayout layout = BaseLayoutManager.getMarketDataLayout(secType.getCode());
         List fields = layout.getColumns();
         m_mktDataAdapter.updateColumns(layout);

         // Rows are ceil(fields / 4), giving about four columns: 10 fields give 2 + 1 = 3 rows, 8
         // give 2, and 16 give 4; zero or more than 16 fields fall back to 4 rows.
         if (fields.size() == 0 || fields.size() > 16) {
            ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(4);
         } else {
            int lines = fields.size() / 4 + ((fields.size() % 4 == 0) ?  0 : 1);
            ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(lines);
         }
      }
   }

   private static String underlyingConid(Record p_record) {
      // Futures options take the future-option underlying conid; every other sec type uses the
      // plain underlying conid.
      String u = SecType.fromCode(p_record.getSecType()) == SecType.FUTURES_OPTIONS ? p_record.getFutureOptionUnderlyingConid() : p_record.getUnderlyingConid();
      return u;
   }

   /**
    * Inner class so it can use the fragment's requireActivity; owns the underlying grid and price
    * panel, with underLyingAdapter left null until ensureAdapter runs.
    */
   public class MainContractPanel {
      public ColumnAdapter underLyingAdapter;
      public final RecyclerView underLyingGrid;
      public final MktDataSubscription subscription;
      public final UnderLyingPricePanel pricePanel;

      public MainContractPanel(View containerPanel, MktDataSubscription p_sub) {
         pricePanel = new UnderLyingPricePanel(containerPanel);

         underLyingGrid = containerPanel.findViewById(R.id.under_lying_mkt_data_list);
         underLyingGrid.addItemDecoration(new SpacingItemDecoration());
         // Two rows to start; refreshGrid switches between 1 and 2 rows according to the column
         // count.
         GridLayoutManager layoutManager = new GridLayoutManager(underLyingGrid.getContext(), 2);
         layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
         layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
               if (underLyingAdapter != null) {
                  int itemViewType = underLyingAdapter.getItemViewType(position);
                  return itemViewType == Integer.MAX_VALUE ? layoutManager.getSpanCount() : 1;
               } else {
                  return -1;
               }
            }
         });
         underLyingGrid.setLayoutManager(layoutManager);
         subscription = p_sub;

         // Tapping the underlying price panel opens the underlying contract's details.
         containerPanel.findViewById(R.id.under_lying_contract_sub_price_panel).setOnClickListener(v -> onSubPriceClicked(p_sub, containerPanel, v));
      }

      public final void onSubPriceClicked(MktDataSubscription p_sub, View p_controllerPanel, View view) {
         // Reads the underlying conid for the record's security type, as underlyingConid does.
         String conId = underlyingConid(subscription.contractState().getRecord());

         if (CoreUtils.isNotEmpty(conId)) {
            // Looks up the underlying record in Control; p_sub and subscription are the same
            // object when the click comes from the constructor's listener.
            Record underlyingContract = Control.getInstance().getRecordByConid(conId);

            // The runner calls openUnderlyingContract in place of the default screen start,
            // without clearing the top.
            p_sub.runForContract(underlyingContract.getConid(), underlyingContract.getSecTypeCode(), () -> openUnderlyingContract(underlyingContract, p_controllerPanel), false);
         } else {
            MessageUtils.logError("Underlying conId is null, underlying contract cannot be opened.");
         }
      }

      /**
       * Passed as the underlying adapter's expander callback, so expander clicks in that grid have
       * no effect.
       */
      public static void doNothing() {
      }

      public static void openUnderlyingContract(Record r, View v) {
         // Builds the quote item from conidEx, copies underlying and company name only when
         // contract details exist, and launches the activity class given by AppServices with the
         // item parcelled under the data extra.
         QuotePersistentItem poiForAppendIfEmptyRecord = new QuotePersistentItem(r.getConidEx());
         ContractDetails cd = r.getContractDetails();
         if (cd != null) {
            poiForAppendIfEmptyRecord.setUnderlying(cd.getUnderlying());
            poiForAppendIfEmptyRecord.setCategory(cd.getCompanyName());
         }
         poiForAppendIfEmptyRecord.setSecType(r.getSecTypeCode());

         Context c = v.getContext();
         Intent openCDIntent = new Intent(c, AppServices.instance().contractDetailsActivityClass());
         openCDIntent.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(poiForAppendIfEmptyRecord));
         c.startActivity(openCDIntent);
      }

      public void refreshGrid() {
         // The layout is chosen from the main record's sec type code, not the underlying record's,
         // and the adapter is re-set on each call.
         ColumnLayout layout = BaseLayoutManager.getLayoutForDescriptor(subscription.contractState().getRecord().secTypeObj().getCode());
         if (layout != null && underLyingAdapter != null) {
            underLyingAdapter.updateColumns(layout);
            underLyingGrid.setAdapter(underLyingAdapter);
            List fields = layout.getColumns();
            // Up to 4 fields fit in one row, more use two: 3 fields give 1 row, 6 give 2 rows of
            // 3.
            if (fields.size() <= 4) {
               ((GridLayoutManager) underLyingGrid.getLayoutManager()).setSpanCount(1);
            } else {
               ((GridLayoutManager) underLyingGrid.getLayoutManager()).setSpanCount(2);
            }
         }
      }
      /**
       * Binds a new adapter to the underlying record from Control, then applies the layout; until
       * this runs, refreshGrid does nothing.
       */
      public void ensureAdapter(Record p_r) {
         String cid = underlyingConid(p_r);
         if ( CoreUtils.isNotEmpty(cid) && underLyingAdapter == null) {
            Record ur = Control.getInstance().getRecordByConid(cid);
            underLyingAdapter = new ColumnAdapter(requireActivity(), ur, () -> doNothing());
            refreshGrid();
         }
      }

      /**
       * Refreshes the grid cells first, then the price panel texts.
       */
      public void updateFromRecord(Record p_r) {
         if (underLyingAdapter != null) {
            underLyingAdapter.refresh();
         }
         pricePanel.updateFromRecord(p_r);
      }
   }

   /**
    * Binds the underlying record's price texts; the overrides hide empty text views, and the base
    * binder treats last price, change and change percent as its value, title and detail views.
    */
   public class UnderLyingPricePanel extends RecordTextBinder {

      public final TextView lastPrice;
      public final TextView change;
      public final TextView changePercent;
      public final TextView symbol;

      public final TextView bidPrice;
      public final TextView bidVolume;
      public final TextView bidX;
      public final TextView askPrice;
      public final TextView askVolume;
      public final TextView askX;
      public final View[] priceViews;

      public UnderLyingPricePanel(View contractDetailsPanel) {
         super(contractDetailsPanel);

         lastPrice = contractDetailsPanel.findViewById(R.id.under_lying_last_price);
         change = contractDetailsPanel.findViewById(R.id.under_lying_change);
         changePercent = contractDetailsPanel.findViewById(R.id.under_lying_change_percent);

         bidPrice = contractDetailsPanel.findViewById(R.id.bidPriceS);
         bidVolume = contractDetailsPanel.findViewById(R.id.bidVolumeS);
         bidX = contractDetailsPanel.findViewById(R.id.bidXS);
         askPrice = contractDetailsPanel.findViewById(R.id.askPriceS);
         askVolume = contractDetailsPanel.findViewById(R.id.askVolumeS);
         askX = contractDetailsPanel.findViewById(R.id.askXS);

         // Groups both bid and ask rows with their labels so setPriceRowsVisibility can toggle
         // them as one unit.
         priceViews = new View[]{
                 bidPrice, bidVolume, bidX, askPrice, askVolume, askX,
                 contractDetailsPanel.findViewById(R.id.askLabelS),
                 contractDetailsPanel.findViewById(R.id.bidLabelS)
         };

         symbol = contractDetailsPanel.findViewById(R.id.under_lying_symbol);
      }

      private void updatePriceFields(Record r) {
         // When both bid and ask prices are null the rows are hidden; otherwise each side's texts
         // are set from the record at its precision.
         if (r.getBidPrice() == null && r.getAskPrice() == null)  {
            setPriceRowsVisibility(View.GONE);
         } else {
            setPriceRowsVisibility(View.VISIBLE);

            // bid
            CharSequence bidPriceText = BaseUIUtil.formatPipsPrice(r.getBidPrice(), r.getPrecision());
            String volume = r.getBidSize();

            bidPrice.setText(bidPriceText);
            bidVolume.setText(volume);

            // The bid separator keeps its space (invisible, not gone) and shows when either price
            // or size has text.
            boolean showX = CoreUtils.isNotEmpty(bidPriceText) || CoreUtils.isNotEmpty(volume);
            BaseUIUtil.setVisibleOrInvisible(bidX, showX);

            // ask
            CharSequence askPriceText = BaseUIUtil.formatPipsPrice(r.getAskPrice(), r.getPrecision());
            volume = r.getAskSize();

            askPrice.setText(askPriceText);
            askVolume.setText(volume);

            // Same rule as the bid side in negated form: hidden only when both the ask price and
            // ask size are empty.
            boolean hideAskX = !CoreUtils.isNotEmpty(askPriceText) && !CoreUtils.isNotEmpty(volume);
            this.askX.setVisibility(hideAskX ? View.INVISIBLE : View.VISIBLE);
         }
      }

      private void setPriceRowsVisibility(int v) {
         // bidPrice stands in for the whole group, which holds because the rows only change
         // together here; the early return avoids touching every view on each update.
         if (bidPrice.getVisibility() == v) {
            return;
         }

         for (View view : priceViews) {
            view.setVisibility(v);
         }
      }

      @Override
      public void setPlainText(TextView view, CharSequence sequence) {
         super.setPlainText(view, sequence);
         // Empty text collapses the view to GONE and non-empty text shows it.
         BaseUIUtil.setVisibleOrGone(view, CoreUtils.isNotEmpty(sequence));
      }

      @Override
      public void setDisplayText(TextView view, CharSequence content) {
         super.setDisplayText(view, content);
         BaseUIUtil.setVisibleOrGone(view, CoreUtils.isNotEmpty(content));
      }

      @Override
      public void applyStateText(Record record, int dirtyMask) {
         // Base state text is applied only when a last or close price exists; otherwise the last
         // price view is hidden, with visibility set only when it changes.
         if (record.getLastPrice() != null || record.getClosePrice() != null) {
            super.applyStateText(record, dirtyMask);
            if (lastPrice.getVisibility() != View.VISIBLE)
               lastPrice.setVisibility(View.VISIBLE);
         } else {
            if (lastPrice.getVisibility() != View.GONE)
               lastPrice.setVisibility(View.GONE);
         }
      }

      @Override
      public void bindTexts(Record record, int dirtyMask) {
         // Base texts are bound first, then the bid/ask rows and the symbol.
         super.bindTexts(record, dirtyMask);
         updatePriceFields(record);

         updateSymbolText(record);
      }

      @Override
      public String getLogTag() {
         return "UnderLyingPricePanel";
      }

      @Override
      public List getValueViews() {
         // Supplies last price as the base binder's value view.
         return nonNullViews(lastPrice);
      }

      @Override
      public List getTitleViews() {
         return nonNullViews(change);
      }

      @Override
      public List getDetailViews() {
         return nonNullViews(changePercent);
      }

      public final void updateSymbolText(Record r) {
         String symbolText;

         // The web-app check uses the main record, while the text comes from the underlying record
         // r.
         if (fragmentLogic().getRecord().isWebApp()) {
            symbolText = r.getSymbol();
         } else {
            symbolText = BaseUIUtil.formatCurrencySymbol(ContractDescription2.describeRecord(r), r.getSecTypeCode());
            if (CoreUtils.isNotEmpty(symbolText)) {
               // A non-empty description gets the sec type label appended after a space; an empty
               // one is passed through CoreUtils.sanitize instead.
               symbolText += " " + SecType.fromCode(r.getSecTypeCode()).resolveLabel();
            } else {
               symbolText = CoreUtils.sanitize(symbolText);
            }
         }

         symbol.setText(symbolText);
      }
   }

   /**
    * Static nested subscription; sectionLogic tracks the underlying record and is separate from
    * the presenter that createPresenter builds for the main record.
    */
   public static class MktDataSubscription extends ContractDetails4Subscription {
      public RecordFragmentController sectionLogic;

      public MktDataSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic p_webAppSection, ContractDetailsState p_state, ContractDetails4SectionDescriptor p_sectionDescriptor) {
         super(subscriptionKey, p_webAppSection, p_state, p_sectionDescriptor);
      }

      /** The contract details data of the page (the section's state). */
      public ContractDetailsState contractState() {
         return getContractDetailsData();
      }

      /**
       * Resolves the contract's record (sec type, eligibility) under a progress state, then runs the
       * action instead of the default details screen start (the base's opener call).
       */
      public void runForContract(int conid, String secType, Runnable action, boolean clearTop) {
         openContractDetails(String.valueOf(conid), secType, action, clearTop);
      }

      /** The panel's own record flags are read from its section descriptor each time they are asked for. */
      @Override
      protected RecordFragmentController createPresenter(Record p_record, final IntFlags p_initialMktDataFlags, final TagSet p_initialPortfolio) {
         return new RecordFragmentController(p_record, new RecordFragmentController.FlagProvider() {
            @Override
            public IntFlags getMktFlags() {
               return getSectionDescriptor().sectionMktDataFlags(getContractDetailsData());
            }

            @Override
            public TagSet getPortfolio() {
               return getSectionDescriptor().sectionPartitionFlags(getContractDetailsData());
            }
         });
      }

      @Override
      protected void onActivate() {
         // sectionLogic stays null until initSectionLogic, so activation before that registers
         // nothing.
         if(sectionLogic !=null) {
            sectionLogic.registerListener();
         }
      }

      @Override
      protected void onDeactivate() {
         if(sectionLogic !=null) {
            sectionLogic.unregisterListener();
         }
      }

      @Override
      public void onHostFragmentAttached(ActivityHost p_controller) {
         super.onHostFragmentAttached(p_controller);

         if (sectionLogic != null) {
            // The cast requires the host to be a ContractDetails4Fragment.
            sectionLogic.attachFragment((ContractDetails4Fragment) p_controller);

         }
      }

      @Override
      public String loggerName() {
         return "ContractDetails4MktDataFragmentSubscription";
      }

      @Override
      public void onFragmentDetached(ActivityHost p_controller) {
         // The underlying controller is detached before the base subscription handles the detach.
         if (sectionLogic != null) {
            sectionLogic.detachFragment();

         }

         super.onFragmentDetached(p_controller);
      }

      /**
       * Creates the controller once, for a non-empty underlying conid, attaches it to the
       * presenter's fragment when there is one, and registers its listener at once.
       */
      public void initSectionLogic(Record p_webAppRecord) {
         String cid = underlyingConid(p_webAppRecord);

         if (sectionLogic == null && CoreUtils.isNotEmpty(cid)) {
            sectionLogic = new RecordFragmentController(
               Control.getInstance().getRecordByConid(cid), buildMktDataFlags()
            ) {
               @Override
               public void registerListener() {
                  Record r = getRecord();
                  // A record snapshot is requested from Control only when subscribeListener
                  // returns true.
                  if (r.subscribeListener(getCallback(), true)) {
                     Control.getInstance().sendRecordSnapshot(r);
                  }
               }

               @Override
               public void updateFragmentUi(ContractDetails4Fragment p_fragment, Record p_record, MarketDataChanges p_mdChanges) {
                  // Updates are routed through the static pushRecordToUnderLying because this
                  // static class cannot call the fragment's private method directly; the cast
                  // requires the host to be this fragment.
                  pushRecordToUnderLying((ContractDetails4MktDataFragment) p_fragment, p_record);
               }
            };

            ContractDetails4Fragment f = getPresenter().getFragment();

            if (f != null) {
               sectionLogic.attachFragment(f);
            }

            sectionLogic.registerListener();
         }
      }

      public final IntFlags buildMktDataFlags() {
         // A fixed field set, extended with the pinned ids of the layout for the main record's sec
         // type when that layout exists.
         IntFlags res = new IntFlags(
            MarketDataField.FieldId0,
            MarketDataField.FieldId1,
            MarketDataField.FieldId2,
            MarketDataField.FieldId46,
            MarketDataField.FieldId4,
            MarketDataField.FieldId3,
            MarketDataField.FieldId6,
            MarketDataField.FieldId5,
            MarketDataField.FieldId14,
            MarketDataField.FieldId15,
            MarketDataField.FieldId16,
            MarketDataField.FieldId18,
            MarketDataField.FieldId51,
            MarketDataField.FieldId590
         );

         ColumnLayout layout = BaseLayoutManager.getLayoutForDescriptor(contractState().getRecord().secTypeObj().getCode());
         if (layout != null) {
            res.addAll(layout.getPinnedIds());
         }

         return res;
      }
   }

   /**
    * Static bridge from the subscription's controller to the fragment's private
    * updateUnderLyingUiFromRecord.
    */
   public static void pushRecordToUnderLying(ContractDetails4MktDataFragment fragment, Record p_record) {
      fragment.updateUnderLyingUiFromRecord(p_record);
   }

   /**
    * Static accessors expose the fragment's private view state and the conid rule; each may return
    * null once the view is destroyed.
    */
   public static ColumnAdapter getMktDataAdapter(ContractDetails4MktDataFragment frag) {
      return frag.m_mktDataAdapter;
   }

   public static RecyclerView getMktGridRecyclerView(ContractDetails4MktDataFragment frag) {
      return frag.m_mktGridRecyclerView;
   }

   public static View getUnderLyingContainer(ContractDetails4MktDataFragment frag) {
      return frag.m_underLyingContainer;
   }

   public static String underlyingConidOf(Record r) {
      return underlyingConid(r);
   }
}
