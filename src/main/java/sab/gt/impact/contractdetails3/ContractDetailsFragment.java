/*
 * Shows the details screen for one contract. The view is assembled in a fixed order: a top panel,
 * an optional chart, child section fragments, a buttons panel and a bottom sheet. All of them read
 * one lazily built ContractDetailsState, which comes from the fragment arguments. Market data
 * comes through MainRecordListenable, whose field set is rebuilt from static flag groups plus each
 * section's and the bottom sheet's flags. Each update moves to the UI thread and, while the
 * fragment is resumed, refreshes the header, chart, buttons, logo and section visibility. An
 * optional underlying record is bound once and fans out through UnderlyingRecordListenable.
 */
package sab.gt.impact.contractdetails3;

import app.client.Client;
import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.contract.state.ContractSelectedParcelable;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.impact2.ImpactButtonsPanel;
import app.impact2.ImpactContractDetailsSubscription;
import app.impact2.SectionHost;
import app.orders.ui.OrderRow;
import app.options.capabilities.ContractDetailsBottomSheetHolder;
import app.options.capabilities.ContractSectionListener;
import app.watchlist.QuotePersistentItem;
import app.recent.RecentVisitedStore;
import app.records.RecordBinding;
import records.RecordHolderListener;
import app.config.AppServices;
import app.study.ChartType;
import app.study.TimeSeriesKey;
import app.ui.TopPanelHolder;
import app.root.UiHelper;
import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.contract2.SecType;
import app.user.WatchlistUtils;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.OrderTicket;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;

import portfolio.PortfolioPosition;
import portfolio.PositionUtils;
import portfolio.TagSet;

import ixrivik.IxriVik;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragment;
import app.activity.contractdetails.ContractButtonsPanel;
import app.activity.contractdetails.ContractDetailsActUtils;
import app.activity.contractdetails.ContractDetailsHost;
import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails.SsoTradingUtils;
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionBottomSheet;
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import app.activity.contractdetails2.ContractDetailsSubscription;
import app.activity.quotes.QuotesSubscription;
import sab.gt.app.R;
import sab.gt.impact.contractdetails3.config.ContractDetails3SectionDescriptor;
import sab.gt.impact.contractdetails3.config.ContractDetails3SectionDescriptor.SectionPosition;
import sab.gt.impact.contractdetails3.config.SectionConfig;
import sab.gt.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsSection;
import app.impact.options.ImpactOptionChainActivity;
import app.shared.account.chooser.AccountSheetController;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.quotes.QuotePageType;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.chart.BarGraphPainter;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartView;
import sab.gt.shared.logos.CompanyLogoLoader;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.orders.swap.SwapBottomSheetDialogFragment;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreBase;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.CheckableImageView;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.DirtyTrackingList;
import utils.MessageUtils;
import utils.StringCallback;

public abstract class ContractDetailsFragment extends 
		BaseFragment<ImpactContractDetailsSubscription> 
		implements ChartSubscription.ChartPaintFragment, SectionHost, 
					ContractDetailsHost {
	
	/**
	 * Fields for the details body. FIELD_MONOLITH joins only when the feature check passes in the
	 * static block, which runs once at class load.
	 */
	private static final IntFlags CD_FLAGS;
	static {
		CD_FLAGS = new IntFlags(
				MarketDataField.FIELD_STRIKE,
				MarketDataField.FIELD_RIGHT,
				MarketDataField.FIELD_EXPIRATION_DATE,
				MarketDataField.FIELD_LAST_TRADE_DATE,
				MarketDataField.FIELD_ALT_SYMBOL,
				MarketDataField.FIELD_BID_SIZE,
				MarketDataField.FIELD_PRICE,
				MarketDataField.FIELD_ASK_SIZE,
				MarketDataField.FIELD_ASK_PRICE,
				MarketDataField.FIELD_LISTING_EXCHANGE,
				MarketDataField.FIELD_VOLUME,
				MarketDataField.FIELD_SHORTABLE,
				MarketDataField.FIELD_CLOSE,
				MarketDataField.FIELD_LAST_SIZE,
				MarketDataField.FIELD_SHORTABLE_SHARES,
				MarketDataField.FIELD_FEE_RATE,
				MarketDataField.FIELD_SHORT_TERM_YIELD,
				MarketDataField.FIELD_LAST_YIELD,
				MarketDataField.FIELD_SHORTABLE_UI,
				MarketDataField.FIELD_TOTAL_DIVIDENDS,
				MarketDataField.FIELD_DIVIDEND_YIELD,
				MarketDataField.FIELD_EX_DIVIDEND_DATE,
				MarketDataField.FIELD_UNDERLYING_ASSET_CODE);
		
		// Read once when the class is initialised, so a later change to the feature does not
		// change CD_FLAGS for this process.
		if (AllowedFeatures.isMonolithWebappEnabled()) {
			CD_FLAGS.add(MarketDataField.FIELD_MONOLITH);
		}
	}//static

	/**
	 * Header fields (name, last, change, percent change), merged into MARKET_DATA_FLAGS below.
	 */
	private static final IntFlags TOP_SECTION_FLAGS;
	static {
		TOP_SECTION_FLAGS = new IntFlags(
				MarketDataField.FIELD_COMPANY_NAME,
				MarketDataField.FIELD_LAST, 
				MarketDataField.FIELD_PERCENT_CHANGE,
				MarketDataField.FIELD_CHANGE);
	}//static
	
	/**
	 * Extra fields the integrated chart reads, also part of MARKET_DATA_FLAGS.
	 */
	private static final IntFlags CHART_FLAGS;
	static {
		CHART_FLAGS = new IntFlags(
				MarketDataField.FIELD_VWAP,
				MarketDataField.FIELD_TRADING_PERIOD_CHANGE,
				MarketDataField.FIELD_TRADING_PERIOD_PERCENT_CHANGE);
	}//static
	
	/**
	 * Union of the three groups above. mktDataFlags starts each call from new
	 * IntFlags(MARKET_DATA_FLAGS) instead of merging section flags into this field.
	 */
	private static final IntFlags MARKET_DATA_FLAGS;
	static {
		MARKET_DATA_FLAGS = new IntFlags(
				CD_FLAGS,
				TOP_SECTION_FLAGS,
				CHART_FLAGS);
	}//static
	
	/**
	 * Tag codes that MainRecordListenable.getRecordSpec passes as they are into a TagSet; "dpl" is
	 * added on top only for a fully logged-in client.
	 */
	private static final String[] PARTITION_FLAGS = new String[] {
		"c",
		"cl",
		"cs",
		"fp",
		"p",
		"ap",
		"fupl",
		"rpl",
		"mv",
		"a",
		"cb",
	};//PARTITION_FLAGS
	
	/**
	 * One logo type serves both loadLogo and loadLogoWithCallback, so the image that is requested
	 * is the same type as the one that is shown.
	 */
	private static final CompanyLogoLoader.CompanyLogoType CONTRACT_DETAILS_COMPANY_LOGO_TYPE =
			CompanyLogoLoader.CompanyLogoType.MARK_SMALL; 

    /**
     * Builds only the logo callback. initCompanyLogo registers it with CompanyLogoLoader and
     * onDestroyGuarded unregisters it, so it outlives single views.
     */
    public ContractDetailsFragment() {
    	// Ignores name and value and re-reads the current record on the UI thread. After
    	// onDestroyViewGuarded clears m_topPanelHolder, setCompanyLogo returns at once.
    	m_companyLogoCallback =  (name, value) -> {
    		runOnUiThread(() -> {
    			setCompanyLogo(getOrCreateCdData().getRecord());
            });
    	};
	}//ContractDetailsFragment
    
    /**
     * Returns the shared static array itself, so callers must treat it as read-only; a write would
     * change the spec of every MainRecordListenable.
     */
    public static String[] getPartitionFlags() {
    	return PARTITION_FLAGS;
    }//partitionFlags

	/**
	 * Throws when no BaseActivity is attached. The top panel holder is created before
	 * setupPrivacyMode because that method returns early while the holder is null.
	 */
	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.contract_details_3, container, false);
		
		BaseActivity activity = getBaseActivity();
		if (activity == null) {
			throw new IllegalStateException("Activity was not found");
		}
		
		// The activity's content view must be a FrameLayout, or this cast throws
		// ClassCastException; snackbars from the top panel are hosted there.
		FrameLayout snackbarParent= (FrameLayout) activity.contentView();
		m_topPanelHolder = new TopPanelHolder(
				activity, 
				(ViewGroup) root, 
				snackbarParent, 
				getOrCreateCdData().getRestrictions());
		// record() builds m_cdData from the arguments on first use, so the arguments must already
		// be set when the view is created.
		m_quoteInfoPermissionBarLogic = new QuoteInfoPermissionView(root, record());
		setupPrivacyMode(true, activity);
		m_gfisLayout = root.findViewById(R.id.gfis_ad_container);
		// The gfis container is handed to the bottom sheet holder and also kept in m_gfisLayout;
		// updateFromRecordUi later passes both to updateGfisAdLayout.
		m_bottomSheetViewHolder = new ContractDetailsBottomSheetHolder(root.findViewById(R.id.bottom_sheet), m_gfisLayout);
		return root;
	}//onCreateViewGuarded
	
	/**
	 * The init order matters: the buttons panel and sections must exist before initRecordListener,
	 * because record updates call m_buttonsPanel.updatePanel and mktDataFlags walks
	 * m_childFragmentsList.
	 */
	@Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);
		
	    m_chartContainer = (ViewGroup) view.findViewById(R.id.chart_holder);
		
	    // When no chart is built, m_chartAdapter stays null; every chart path below (resume,
	    // pause, size, record change, getChartPaintCallback) checks for that.
	    if (showIntegratedChart()) {
			m_chartAdapter = createChart();
		} else {
			m_chartContainer.setVisibility(View.GONE);
		}
			
		initBottomButtons();
		
		// Runs before initRecordListener, so the list is filled when the listener hands out
		// mktDataFlags, which can then include each section's fields.
		initSections();

		initRecordListener();
		
		initCompanyLogo();
		
		initToolbar();
		
		// Needs m_topPanelHolder from onCreateViewGuarded and m_cdData, which record() has already
		// created by now.
		updateTitleIfNeeded();
		
		View footer = view.findViewById(R.id.footer_impact);
		initFooter(footer);
		
		BaseUIUtil.setTotalText((TextView) view.findViewById(R.id.disclaimer_link), null);
		
		// The sheet's sections are added here; a clicked order row reaches the orders section
		// through the holder (onOrderRowClicked).
		m_bottomSheetViewHolder.bindContractDetails(this, getOrCreateCdData());
	}//onViewCreatedGuarded

	public abstract void initFooter(View footer);
	
	/**
	 * Runs after view state restore so the bottom sheet can report its restored header state; it
	 * assumes onCreateViewGuarded set the holder.
	 */
	@Override public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
		m_bottomSheetViewHolder.notifyHeaderState();
	}//onViewStateRestoredGuarded

	/**
	 * Needs both the subscription and the activity, and throws without them. It builds the adapter
	 * around the subscription's ChartSubscription and adds its view to the container. It then
	 * waits through a one-shot layout listener, so the chart is sized only after the container has
	 * real dimensions.
	 */
	private ChartAdapter createChart() {
		ImpactContractDetailsSubscription subscription = getSubscription();
		if (subscription == null) {
			throw new IllegalStateException("Can't create chart. Subscription is null");
		}//if
		
		FragmentActivity activity = getActivity();
		if (activity == null) {
			throw new IllegalStateException("Can't create chart. Activity is null");
		}//if
		
	    ChartSubscription chartSubscription = subscription.getSection();
	    
		ChartAdapter adapter = new ChartAdapter(
				activity, 
				m_chartContainer, 
				false, 
				chartSubscription, 
				ChartView.Mode.impactApp,
				record()) {
			
			// Adds the chart toolbar's top margin to the base height; for example, a base of 48 px
			// with an 8 px margin gives 56. The toolbar's layout params must be MarginLayoutParams
			// for the cast.
			@Override public int getToolbarHeight() {
				ViewGroup.MarginLayoutParams params = 
						(ViewGroup.MarginLayoutParams) 
								getRootView()
									.findViewById(R.id.chart_toolbar)
										.getLayoutParams();
				int topMargin = params.topMargin;
				return super.getToolbarHeight() + topMargin;
			}//getToolbarHeight
			
		};
		
		View chartView = adapter.getRootView();
		
		m_chartContainer.addView(chartView);
		
		m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			// Removes itself first so it runs only once, and clears m_layoutListener so
			// onDestroyViewGuarded does not try to remove it again.
			@Override public void onGlobalLayout() {
				m_chartContainer.getViewTreeObserver()
					.removeOnGlobalLayoutListener(this);
				
				m_layoutListener = null;
				
				// m_chartAdapter is assigned only after createChart returns and is cleared in
				// onDestroyViewGuarded, so a null here means no live chart to size.
				if (m_chartAdapter == null) {
					return;
				}
				
			    m_chartContainer.requestLayout();
			    
			    // Posting lets the layout requested above finish before onChartReady reads the
			    // container's width and height.
			    m_chartContainer.post(() -> {
			    	onChartReady(chartSubscription);
			    });
			}//onGlobalLayout
			
		    // The posted call can run after the view is gone, so it checks the adapter and
		    // activity again. It then registers this fragment as the chart host and sets the chart
		    // to the container's size.
		    public final void onChartReady(ChartSubscription section) {
				if (m_chartAdapter == null) {
					return;
				}//if
				
				if (getActivityIfSafe() != null) {
					section.onAttachHost(ContractDetailsFragment.this);
					updateChartSize(m_chartContainer);
					m_chartAdapter.getRootView().requestLayout();
				}//if
			}//onChartReady
			
		};//OnGlobalLayoutListener
		
		// Kept in m_layoutListener so that a view destroyed before its first layout can still
		// remove the listener.
		m_chartContainer.getViewTreeObserver()
			.addOnGlobalLayoutListener(m_layoutListener);
				
		// The wrapper looks up its views under rootView(), so it is created here, after the view
		// exists.
		adapter.getChartView().balloonListener(new ChartBalloonWrapper());
		
		return adapter;
	}//createChart
	
	/**
	 * Passes the container's current pixel size; before layout this would be 0 by 0, which is why
	 * it is called from the layout callback.
	 */
	private void updateChartSize(ViewGroup container) {
		if (m_chartAdapter == null) {
			return;
		}
		int width = container.getWidth();
		int height = container.getHeight();
		m_chartAdapter.setChartSize(width, height);
	}//updateChartSize
	
	/**
	 * Caches the balloon's text views and three theme colours once. setHeaderVisible toggles the
	 * balloon, and onBarSelected fills it with the values of the selected bar.
	 */
	public class ChartBalloonWrapper implements ChartView.BalloonListener {
		
		public final View balloon;
    	public final TextView open;
    	public final TextView close;
    	public final TextView high;
    	public final TextView low;
    	public final TextView changePercent;
    	public final TextView volume;
		public final int positiveColor;
		public final int negativeColor;
		public final int secondaryTextColor;
		
		/**
		 * Throws if the root view is missing. The layout must contain R.id.balloon with the six
		 * child ids, because the fields are final and are set only here.
		 */
		public ChartBalloonWrapper() {
			View root = rootView();
			if (root == null) {
	    		throw new IllegalStateException("Can't initialize ChartBalloonWrapper. Root view was not found");
	    	}//if
			
	    	balloon = root.findViewById(R.id.balloon);
	    	open = balloon.findViewById(R.id.open);
	    	close = balloon.findViewById(R.id.close);
	    	high = balloon.findViewById(R.id.high);
	    	low = balloon.findViewById(R.id.low);
	    	changePercent = balloon.findViewById(R.id.change_percent);
	    	volume = balloon.findViewById(R.id.volume);
	    	
	    	Context context = root.getContext();
	    	
	    	positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive);
	    	negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative);
	    	secondaryTextColor = BaseUIUtil.getThemeColor(context, R.attr.secondary_text);
	    }//ChartBalloonWrapper

		/**
		 * Logs and returns when the subscription or the current TimeSeriesKey is missing.
		 */
		@Override public void setHeaderVisible(boolean visible) {
	    	ImpactContractDetailsSubscription subscription = getSubscription();
	    	if (subscription == null) {
	    		logger().err("ChartBalloonWrapper.show Failed. Subscription was not found");
	    		return;
	    	}//if
	    	
	    	TimeSeriesKey key = subscription.getSection().getCurrentKey();
	    	if (key == null) {
	    		logger().err("ChartBalloonWrapper.show Failed. TimeSeriesKey was not found");
	    		return;
	    	}//if
	    	
	    	// For LINE charts the balloon's visibility is left as it is; every other chart type
	    	// shows or hides it.
	    	if (key.getChartType() != ChartType.LINE) {
	    		UiHelper.setVisibleOrGone(balloon, visible);
	    	}//if
		 }//show

		/**
		 * A bar without values changes nothing. Otherwise the values are shown 100 ms later
		 * through the balloon's message queue.
		 */
		@Override public void onBarSelected(BarGraphPainter.BarInfo info) {
	      BarGraphPainter.BarInfo.BarValues vals = info.getValues();
	      if (vals != null) {
	        balloon.postDelayed(() -> showValues(vals), 100);
	      }
	    }//onBarSelected
		
		/**
		 * The percent change must be non-null. Its colour follows its first character: "+1.2%"
		 * uses the positive colour, "-0.5%" the negative one, and "0.00%" or any other text the
		 * secondary colour.
		 */
		public final void showValues(BarGraphPainter.BarInfo.BarValues vals) {
			String $open = vals.getOpen();
			String $close = vals.getClose();
			String $high = vals.getHigh();
			String $low = vals.getLow();
			String $changePercent = vals.getChangePercent();
			String $vol = vals.getVolume();
			
			open.setText($open);
			
			// relayout so the new text is measured
			open.requestLayout();
			// The parent is relaid out as well, because the open value's width can change the row
			// around it.
			final ViewParent parent = open.getParent();
			if (parent != null) {
				parent.requestLayout();
			}
			
			close.setText($close);
			high.setText($high);
			low.setText($low);
			volume.setText($vol);
			changePercent.setText($changePercent);
			changePercent.setTextColor(
					$changePercent.startsWith("+")
					? positiveColor
					: ($changePercent.startsWith("-")
							? negativeColor 
							: secondaryTextColor));
			// A final relayout so the balloon fits all six new values.
			balloon.requestLayout();
		}//showValues
	
	}//ChartBalloonWrapper
	
	/**
	 * The tag comes from the position and the config. An existing fragment with that tag, such as
	 * one restored after recreation, is reused so no duplicate is added. Otherwise the class is
	 * instantiated by reflection, given args, added to its container and hidden when it has a
	 * show-more link. Any failure is logged and returns null.
	 */
	private Fragment addChildFragmentIfNeeded(
			SectionConfig cfg, 
			SectionPosition position, 
			Bundle args) {
	    String name = ContractDetails3SectionDescriptor.fragmentTagName(position, cfg);
	    Class className = cfg.getFragmentClass();
		FragmentManager manager = getChildFragmentManager();
		Fragment fragment = manager.findFragmentByTag(name);
	    if (fragment == null) {
			try {
				// Needs a public no-argument constructor; any exception, including the cast, lands
				// in the catch below.
				fragment = (Fragment) className.newInstance();
			    fragment.setArguments(args);
			    FragmentTransaction transaction = manager.beginTransaction()
					.add(cfg.getSpecificContainerId().intValue(), fragment, name);
			    // Hidden sections appear later through showSection(tag) or updateChildFragments.
			    if (cfg.isShowMoreLink()) {
			    	transaction.hide(fragment);
			    }
			    // commitNow adds the fragment at once, so a later findFragmentByTag with the same
			    // name finds it instead of creating a second one.
			    transaction.commitNow();
			} catch (Exception e) {
				logger().err(".addChildFragmentIfNeeded can't instantiate fragment"
						+ " for name: " + className.getName() 
						+ "\nException: " +e.getMessage()); 
				return null;
			}
	    }
	    
	    return fragment;
	}//addChildFragmentIfNeeded
	
	/**
	 * Runs once per fragment instance: a filled m_childFragmentsList makes later calls return
	 * without rebuilding.
	 */
	private void initSections() {
		if (m_childFragmentsList != null) {
			return;
		}
		
		// The sec type code must come in the parcelable under this key; without it the method
		// throws IllegalArgumentException.
		Bundle args = getArguments();
		ContractSelectedParcelable parcelable = null;
		if (args != null) {
			parcelable = args.getParcelable("sab.gt.contractdetails.data");
		}
		if (parcelable == null) {
			throw new IllegalArgumentException("Can't initialize sections. "
					+ "Contract details parceable data was not found");
		}
		
		final Record record = record();
		final AppType appType = AppType.currentApp();
		final ContractDetailsState cdData = getOrCreateCdData();
		final SecType secDef = SecType.fromCode(parcelable.getSecTypeCode());
		
		// Walks MAIN, then MAIN_TOP, and creates or reuses one fragment per descriptor. The
		// instanceof filter drops null results and fragments that are not sections. Each kept
		// section gets this host and the current record, in that order.
		m_childFragmentsList = 
			Stream.of(
					SectionPosition.MAIN,
					SectionPosition.MAIN_TOP)
			.flatMap(position ->
				ContractDetails3SectionDescriptor
					.descriptors(appType, record, secDef, position)
					.map(cfg -> {
						Bundle bundle = ContractDetails3SectionDescriptor
								.prepareFragmentBundle(cfg, cdData);
						return addChildFragmentIfNeeded(cfg, position, bundle);
						})
			).filter(fragment -> fragment instanceof ContractDetailsSection)
			.map(f -> (ContractDetailsSection)f)
			.peek(section -> {
				section.setContainer(this);
				section.updateUiFromRecord(record);
			})
			.collect(Collectors.toList());
	}//initSections

	/**
	 * Throws when no subscription exists; otherwise it reports whether the subscription was made
	 * for the current record.
	 */
	@Override public boolean isSubscriptionValid() {
		ContractDetailsSubscription subscription = getSubscription();
		if (subscription == null) {
			throw new IllegalStateException("Subscription was not found");
		}
		Record record = record();
		return subscription.matchesRecord(record);
	}//isSubscriptionValid

	/**
	 * Does nothing after the state is saved or while the activity finishes, since a fragment
	 * transaction committed then would throw. commit() is asynchronous, and only hidden fragments
	 * are shown.
	 */
	@Override public void showSection(String tag) {
		Activity activity = getActivity();
		if (states().isStateSaved() || activity == null || activity.isFinishing()) {
			return;
		}//if
		
	    FragmentManager manager = getChildFragmentManager();
	    Fragment fragment = manager.findFragmentByTag(tag);
	    if (fragment != null && !fragment.isVisible()) {
	    	manager.beginTransaction().show(fragment).commit();
	    }//if
	}//showSection

	/**
	 * Every call goes through the lazily built state, so it returns whatever record the state
	 * holds now.
	 */
	public Record record() {
		ContractDetailsState data = getOrCreateCdData();
		return data.getRecord();
	}//record
	
	public static Control control() {
		return Control.getInstance();
	}//control
	
	public static PersistentStoreBase storage() {
		return WatchlistUtils.getUserConfig();
	}//storage

    /////////////////////////
	// lifecycle
	///////////////////////
	
	@Override public void onResumeGuarded() {
		super.onResumeGuarded();
		
		ContractDetailsSubscription subscription = getSubscription();
    	if (m_chartAdapter != null && subscription != null) {
    		Bundle savedState = subscription.getSection().getSavedState();
    		m_chartAdapter.restoreState(savedState);
    	}//if
    	
    	FragmentActivity activity = getActivity();
    	if (activity != null) {
        	m_accountSpinnerHolder = new AccountSheetController(
        			activity,
        			findViewById(R.id.bottom_sheet));
        }//if
	}//onResumeGuarded
	
	/**
	 * Saves the chart state into the same bundle that onResumeGuarded reads. m_topPanelHolder is
	 * still set here, because onDestroyViewGuarded only runs after pause.
	 */
	@Override public void onPauseGuarded() {
		super.onPauseGuarded();
		
		ContractDetailsSubscription subscription = getSubscription();
		if (m_chartAdapter != null && subscription != null) {
			Bundle savedState = subscription.getSection().getSavedState();
			m_chartAdapter.saveState(savedState);
		}//if
		
		m_topPanelHolder.dismissTooltip();
		
		destroyAccSpinnerHolder();
	}//onPauseGuarded
	
	/**
	 * Returns early without a top panel holder. Each non-null toggle is shown and wired only when
	 * AppConfig enforces privacy mode and status is true; otherwise it is hidden.
	 */
	public void setupPrivacyMode(boolean status, BaseActivity activity) {
		if (m_topPanelHolder == null) {
			return;
		}
		for (CheckableImageView toggleButton : m_topPanelHolder.getToggleButtons()) {
		    if (toggleButton == null) {
		      continue;
		    }
		    if (AppConfig.instance.shouldEnforcePrivacyMode() && status) {
		      toggleButton.setChecked(activity.privacyMode());
		      // A click reads the activity's current mode, flips it, stores it and broadcasts it,
		      // so other privacy-aware text views update.
		      toggleButton.setOnClickListener(v -> {
		        boolean switchState = !activity.privacyMode();
		        toggleButton.setChecked(switchState);
		        activity.privacyMode(switchState);
		        PrivacyModeTextView.sendBroadcast(activity);
		      });
		      toggleButton.setVisibility(View.VISIBLE);
		    } else {
		      toggleButton.setVisibility(View.GONE);
		    }
		  }
	}
	
    /**
     * Removes a layout listener that has not fired yet, resets the bottom sheet and drops view
     * references before super runs. Logo callbacks and setupPrivacyMode become no-ops once
     * m_topPanelHolder is null.
     */
    @Override public void onDestroyViewGuarded() {
    	if (m_layoutListener != null) {
	    	m_chartContainer.getViewTreeObserver()
	    			.removeOnGlobalLayoutListener(m_layoutListener);
	    }
    	m_layoutListener = null;
    	
    	m_topPanelHolder = null;
    	
    	if (m_bottomSheetViewHolder != null) {
        	m_bottomSheetViewHolder.reset();
        }
    	m_bottomSheetViewHolder = null;
    	
    	m_gfisLayout = null;
    	m_chartContainer = null;
		m_chartAdapter = null;
    	
    	super.onDestroyViewGuarded();
	}//onDestroyViewGuarded
	
	/**
	 * Pairs with the registration in initCompanyLogo. It also releases the account controller, in
	 * case no pause did.
	 */
	@Override public void onDestroyGuarded() {
		super.onDestroyGuarded();
		CompanyLogoLoader.getInstance().unregisterListener(m_companyLogoCallback);
		destroyAccSpinnerHolder();
	}//onDestroyGuarded
	
	/**
	 * Runs before any view exists: it builds the state from the arguments and creates the
	 * subscription that createChart and createSubscription rely on. It then records the visit.
	 */
	@Override public void onCreateGuarded(Bundle savedInstanceState) {
		ContractDetailsState data = getOrCreateCdData();
		logger().log(
				".onCreateGuarded Contract details open for: " + data.getContractInfo(), true);
		
		getOrCreateSubscription();
		
		updateRecentItems();
		
		setWatermark();
	}//onCreateGuarded

	/**
	 * The subscription is keyed to the current record, so the arguments must be present by this
	 * point.
	 */
	@Override public ImpactContractDetailsSubscription createSubscription(
			BaseSubscription.SubscriptionKey key, Object... args) {
		return new ImpactContractDetailsSubscription(
				key, 
				record());
	}//createSubscription
	
    /////////////////////////
	// views handling
	///////////////////////
    
	private void initBottomButtons() {
		m_buttonsPanel = new ImpactButtonsPanel(
				new ContractSectionListener() {
					
					// The panel is collapsible only while there is a position in the current
					// record.
					@Override public boolean isCollapsible() {
						return PositionUtils.hasPosition(record());
					}//
					
					@Override public View getPanelView() {
						return findViewById(R.id.buttons_panel);
					}//
					
					// Buy and sell open an order ticket with side 'B' or 'S'. Swap either sends an
					// upgrade broadcast for an inactive account or opens the swap sheet. Options
					// opens an option chain screen.
					@Override public void onButtonClicked(int id) {
						if (id == R.id.btn_buy) {
							createOrder('B', false, null);
						} else if (id == R.id.btn_sell) {
							createOrder('S', false, null);
						} else if (id == R.id.btn_swap) {
							Control control = control();
							// The upgrade path ends in the RoRwSwitchLogic from
							// createRoRwSwitchLogic, which opens the swap sheet when the base
							// logic does not take the intent.
							if (control.isAccountInactive()) {
								roRwSwitchLogic().sendUpgradeBroadcast(null);
							} else {
								onSwapClick();
							}//if
						} else if (id == R.id.btn_options) {
							ImpactContractDetailsSubscription subscription = getSubscription();
							if (subscription == null) {
								logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick"
										+ " can't process event. "
										+ "Subscription was not found");
								return;
							}//if
							
							FragmentActivity activity = getActivity();
							if (activity == null) {
								logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick"
										+ " can't process event. "
										+ "Activity was not found");
								return;
							}//if
							
							Intent intent;
							Control control = control();
							// While the features are not loaded (stale), the subscription's refresh
							// requests the options permissions and no screen is opened; the user has
							// to tap again.
							if (control.getCacheManager().isStale()) {
								subscription.refresh();
								return;
							}
							
							// With no underlying record, the chain opens for this contract through
							// AppServices. With one, ImpactOptionChainActivity opens for the
							// underlying and also receives this contract's descriptor.
							OrderTicket underlying = subscription.getUnderlyingRecord();
							if (underlying == null) {
								ContractDescriptor symbol = new ContractDescriptor(
										getOrCreateCdData().getLaunchArgs().getContractKey());
								OptionsUtils.OptionsParams params = 
										OptionsUtils.OptionsParams.forContract(
												symbol, 
												getOrCreateCdData().getOptionsArgs(), 
												false);
								intent = AppServices.instance()
										.createOptionChainIntent(
												activity, 
												params);
							} else {
								// The underlying's exchange code (the ticket's); empty when unknown.
								String exchangeCode = CoreUtils.nullToEmpty(underlying.getExchange());
								intent = ImpactOptionChainActivity.getStartActivityIntent(
										activity,
										OptionsUtils.OptionsParams.forUnderlying(
												underlying.getDescriptorInfo(),
												exchangeCode,
												new ContractDescriptor(
														getOrCreateCdData().getLaunchArgs().getContractKey())));
							}
							
							startActivity(intent);
						}//if
					}//onButtonClick
					
					@Override public Record getUnderlyingOrderRecord() {
						ImpactContractDetailsSubscription subscription = getSubscription();
						if (subscription == null) {
							logger().err(".initBottomButtons"
									+ " underlying record can't be found. "
									+ "Subscription is null");
							return null;
						}
						return subscription.getUnderlyingRecord();
					}//getUnderlyingOrderRecord
					
					// Can return null once the fragment is detached.
					@Override public FragmentActivity getActivity() {
						return ContractDetailsFragment.this.getActivity();
					}//getActivity

					@Override
					public boolean isTradingAllowed() {
						return canTrade();
					}
					
					@Override
					public boolean isHighlighted() {
						return isSwapAvailable(record());
					}//isHighlighted
					
					@Override public Record record() {
						return ContractDetailsFragment.this.record();
					}//record

					// The snapshot is the same live record that record() returns, not a separate
					// copy made here.
					@Override public Record getRecordSnapshot() {
						return ContractDetailsFragment.this.record();
					}//getRecordSnapshot
					
				});
	}//initBottomButtons

	/**
	 * Connects the subscription and the main listener to the shared state; record updates then
	 * reach MainRecordListenable.updateFromRecord.
	 */
	private void initRecordListener() {
		ContractDetailsState data = getOrCreateCdData();
		data.attachChart(getOrCreateSubscription(), m_recordListenable);
	}//initRecordListener

	private boolean canTrade() {
		ContractDetailsState data = getOrCreateCdData();
		return data.canTrade();
	}//canTrade
	
	/**
	 * Registers the loader callback, then asks for the logo at most once per fragment, and only
	 * when the record has a non-blank logo code. m_logoRequested is shared with
	 * updateFromRecordUi. setCompanyLogo then shows any logo that is already available.
	 */
	private void initCompanyLogo() {
	  	Record record = getOrCreateCdData().getRecord();
	  	
	  	CompanyLogoLoader.getInstance().registerListener(m_companyLogoCallback);
	  	
	  	if (CoreUtils.isNotBlank(record.getLogoCode()) && !m_logoRequested) {
			CompanyLogoLoader.getInstance().loadLogo(
				record, 
				CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
			m_logoRequested = true;
		}
	  	
		setCompanyLogo(record);
	}//initCompanyLogo

	/**
	 * Builds the state from the arguments on first call and returns the same instance afterwards;
	 * it throws IllegalStateException when the fragment has no arguments.
	 */
	private ContractDetailsState getOrCreateCdData() {
		if (m_cdData == null) {
			Bundle args = getArguments();
			if (args == null) {
				throw new IllegalStateException("Can't create CD data. "
						+ "Fragment has not arguments");
			}
			m_cdData = new ContractDetailsState(args);
		}// if
		return m_cdData;
	}//getOrCreateCdData

	/**
	 * Acts only on the first quote page, and only when it is a writable watchlist. Each tab view
	 * shows a checked icon when the quote is already in that page. m_addToWatchlist is set only
	 * here, and it is also the only place that wires the click leading to onAddToWatchlist.
	 */
	private void initToolbar() {
		QuotePagePersistentItem firstQuotePage = getFirstQuotePage();
	  	QuotePersistentItem quoteItem = getOrCreateCdData().getLaunchArgs().toQuoteItem();
	  	if (isQuotePageAllowed(firstQuotePage)) {
			DirtyTrackingList quotes = firstQuotePage.getQuotes();
			// An empty or missing quote list counts as not contained.
			final boolean inQuote = MessageUtils.hasItems(quotes) 
					&& WatchlistUtils.containsMatch(quoteItem, quotes);
			
			// add triggers
			m_addToWatchlist = m_topPanelHolder.getTabViews();
			for (View view : m_addToWatchlist) {
				// Every tab view must be an ImageView for this cast.
				ImageView iconAdd = (ImageView) view;
			  	iconAdd.setImageResource(inQuote
						? R.drawable.ic_select_checked
						: R.drawable.ic_select_add);
			  	view.setContentDescription(
			  			AndroidResources.getString(
			  					inQuote
			  					? R.string.REMOVE_FROM_WATCHLIST
			  					: R.string.IMPACT_ADD_TO_WATCHLIST));
			  	view.setOnClickListener(v -> onAddToWatchlist());
			  	view.setVisibility(View.VISIBLE);
			}//for
		}//if
	}//initToolbar
	
	/**
	 * Returns null when there is no storage or no pages; the first entry of the raw list is
	 * assumed to be a QuotePagePersistentItem.
	 */
	private QuotePagePersistentItem getFirstQuotePage() {
		PersistentStoreBase storage = storage();
		if (storage != null) {
			List pages = storage.getQuotePages();
			if (!pages.isEmpty()) {
			  	QuotePagePersistentItem page = (QuotePagePersistentItem) pages.get(0);
			  	return page;
			}//if
		}//if
	  	return null;
	}//getFirstQuotePage
	
	/**
	 * Allowed means non-null, not read-only, and of type WATCHLIST.
	 */
	private boolean isQuotePageAllowed(QuotePagePersistentItem page) {
		return page != null 
				&& !page.isReadOnly()
				&& page.getPageType() == QuotePageType.WATCHLIST;
	}//isQuotePageAllowed
	
	/**
	 * Static, so it can be called with any record or null. For example, a positive record with a
	 * non-empty list of ineligibility reasons returns false before the sec type or the account
	 * check is looked at.
	 */
	public static boolean isSwapAvailable(Record record) {
		SecType secDef = (record == null) ? SecType.UNKNOWN : SecType.fromCode(record.getSecTypeCode());
		
	    // Swap is unavailable when the record is positive and has ineligibility reasons (as the
	    // quote info sheet reads them); it also needs a
	    // non-fund type from the index list and allowed account registration. A null record counts
	    // as SecType.UNKNOWN.
	    return !(record != null 
	    		&& SsoTradingUtils.isPositive(record) 
	    		&& !CoreUtils.isEmptyObject(record.getIneligibilityReasons()))
	        && !SecType.isFund(secDef)
	        && SecType.isInIndexList(secDef)
	        && AllowedFeatures.isAccountRegAllowed();
	}//isSwapAvailable
	
	private void showSnackbar(String text) {
		UiHelper.showMessage(rootView(), text);
	}//showSnackbar
	
	/**
	 * WatchlistUtils returns true when the quote was added, false when it was removed, and null on
	 * failure. On success, row sorting is enabled on the root quotes subscription if one exists,
	 * and the matching message is shown. The value is returned so the icons can follow it.
	 */
	private Boolean addOrRemoveQuoteToPage(QuotePagePersistentItem page) {
		Boolean val = WatchlistUtils.addOrRemoveItem(
				getOrCreateCdData().getLaunchArgs().toQuoteItem(), 
				page);
		if (val != null) {
		  	BaseSubscription.SubscriptionKey rootKey = SubscriptionManager.rootContainerKey;
		  	QuotesSubscription quotes = 
		  			(QuotesSubscription) 
		  					SubscriptionManager.getSubscription(
		  							SubscriptionManager
		  								.quotesKey()
		  								.forParent(rootKey));
		  	if (quotes != null) {
		  		quotes.setSortRowsEnabled(true);
		  	}
		  	
			showSnackbar(AndroidResources.getString(
					val ? R.string.IMPACT_ADDED_TO_WATCHLIST
							: R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST));
		} else {
			showSnackbar(AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
		}//if
		
		return val;
	}//addOrRemoveQuoteToPage
	
	/**
	 * Checks the first page again at click time, since watchlists can change after initToolbar. A
	 * valid page is saved by name first and the toggle continues in the callback; otherwise the
	 * callback's success path runs directly with null.
	 */
	private void onAddToWatchlist() {
		QuotePagePersistentItem page = getFirstQuotePage();
		if (!isQuotePageAllowed(page)) {
			return;
		}
		
		StringCallback callback = new StringCallback() {
			
			@Override public void onSuccess(Object v) {
				onAddToWatchlistInt(page);
			}//onSuccess
			
			@Override public void onFailure(String reason) {
		    	showSnackbar(AndroidResources.getString(
		    			R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
		    	logger().err(".onAddToWatchlist callback fail reason=" + reason);
			}//onFailure
		};
		
		if (page.isValid()) {
			WatchlistToCcpStorageMgr.saveWatchlistByName(page.getName(), callback);
		} else {
			callback.onSuccess(null);
		}
	}//onAddToWatchlist
	
	/**
	 * Syncs the matched watchlist, then looks the pages up again on the UI or platform thread and
	 * toggles the quote in the first one found. The icons change only after a successful toggle
	 * and after ensureQuotePages calls back.
	 */
	private void onAddToWatchlistInt(QuotePagePersistentItem page) {
		
		List<QuotePagePersistentItem> pages = Arrays.asList(
				new QuotePagePersistentItem[] {WatchlistUtils.findWatchlist(page)});
		
		WatchlistToCcpStorageMgr.startSync(pages, () -> {
				
			BaseUIUtil.runOnUiOrPlatform(() -> {
				
				List<QuotePagePersistentItem> found = new ArrayList<>();
				for (QuotePagePersistentItem item : pages) {
					QuotePagePersistentItem watchlist = WatchlistUtils.findWatchlist(item);
					if (watchlist != null) {
							found.add(watchlist);
					}
				}//
				
				// If no watchlist can be found after the sync, nothing is toggled and no message
				// is shown.
				if (found.isEmpty()) {
					return;
				}
				
				Boolean val = addOrRemoveQuoteToPage(found.get(0));
				
			    if (val != null) {
			      // Every tab icon is set from val: true gives the checked icon with the remove
			      // label, false gives the add icon and label.
			      storage().ensureQuotePages(() -> {
			        BaseUIUtil.runOnUiOrPlatform(() -> {
			          for (View addToWatchList : m_addToWatchlist) {
			            ImageView addToWatchListIcon = (ImageView) addToWatchList;
			            addToWatchListIcon.setImageResource(val
			                ? R.drawable.ic_select_checked
			                : R.drawable.ic_select_add);
			            addToWatchListIcon.setContentDescription(AndroidResources.getString(
			                  val ? R.string.REMOVE_FROM_WATCHLIST
			                      : R.string.IMPACT_ADD_TO_WATCHLIST));
			          }
			        });
			      });
			}//if

			});//runOnUiOrPlatform
		});//startSync	
	}//onAddToWatchlistInt
	
	/**
	 * Passes the child fragment manager, so the holder can find the orders section among this
	 * fragment's children.
	 */
	private void onOrderRowClicked(OrderRow row) {
		m_bottomSheetViewHolder
			.onOrderItemClicked(getChildFragmentManager(), row);
	}//onOrderRowClicked
	
	/**
	 * The sheet goes on the parent fragment manager, not on this fragment's children.
	 */
	private void onSwapClick() {
		SwapBottomSheetDialogFragment.showContractDialog(
				record(),
				getParentFragmentManager()
				);
	}//onSwapClick
	
	/**
	 * Returns true in every case: intents that the base logic does not handle open the swap sheet
	 * instead.
	 */
	@Override
	public RoRwSwitchLogic createRoRwSwitchLogic() {
	  return new RoRwSwitchLogic(this) {

	    @Override public boolean handleUpgradeIntent(Activity activity, Intent intent) {
	      if (super.handleUpgradeIntent(activity, intent)) {
	        return true;
	      }
	      onSwapClick();
	      return true;
	    }

	    @Override public String getLogTag() {
	      return "ContractDetailsFragment.RoRwSwitchLogic";
	    }
	  };
	}

	/**
	 * The holder is captured in a local, so the bitmap callback updates the panel that made the
	 * request even if the field is cleared later. A null bitmap is ignored.
	 */
	private void setCompanyLogo(Record record) {
		// The top panel's hash code is passed with the request; setCompanyLogo needs
		// m_topPanelHolder, so it does nothing once the view is gone.
		TopPanelHolder holder = m_topPanelHolder;
		if (holder == null) {
			return;
		}
		CompanyLogoLoader.getInstance().loadLogoWithCallback(
			record, 
			CONTRACT_DETAILS_COMPANY_LOGO_TYPE, 
			holder.hashCode(),
			bitmap -> {
		    if (bitmap != null) {
		      holder.setThumbnail(bitmap);
		    }
		});
	}//setCompanyLogo

	/**
	 * Reads m_cdData directly instead of creating it, so an uninitialised state only gets logged
	 * here. m_topPanelHolder must be set when this runs.
	 */
	private void updateTitleIfNeeded() {
		Context context = getContext();
		if (context == null) {
			logger().err(".updateTitleIfNeeded failed. Context was not found");
			return;
		}//if
		
		ContractDetailsState cdData = m_cdData;
		if (cdData == null) {
			logger().err(".updateTitleIfNeeded failed."
					+ " Contract details data was not initialized");
			return;
		}//if
		
		m_topPanelHolder.bindHeader(
				record(),
				getOrCreateCdData().getRestrictions(),
				getOrCreateCdData().getContractInfo().getDisplayLabel(),
				BaseUIUtil.getTotalLabel(context, cdData.getRecord()));
	}//updateTitleIfNeeded
	
	private boolean showIntegratedChart() {
		return ChartHelper.isRecordInactive(record());
	}//showIntegratedChart
	
	/**
	 * The UI is refreshed only while the fragment is resumed. secTypeUpdate runs on every call, so
	 * the stored sec type and the recent-items entry stay current even while paused.
	 */
	public void updateFromRecordUi() {
		if (isResumed()) {
			updateTitleIfNeeded();

			if (m_gfisLayout != null 
					&& m_bottomSheetViewHolder != null) {
				updateGfisAdLayout(
						m_gfisLayout, 
						m_bottomSheetViewHolder);
			}
			
			Record record = record();
			
			ImpactContractDetailsSubscription subscription = getSubscription();
			String underlyingConid = record.getUnderlyingConid();
			// The underlying is bound at most once: only while the subscription has none, and only
			// when the record carries a non-blank underlying conid. The record is fetched from
			// Control by that conid.
			if (subscription != null 
					&& subscription.getUnderlyingRecord() == null
					&& CoreUtils.isNotBlank(underlyingConid)) {
				Record origin = Control
						.getInstance()
						.getRecordByConid(underlyingConid);
				subscription.bindRecord(
						origin, 
						m_underLyingRecordListenable,
						true);
			}//if
			
			m_topPanelHolder.bind(record);
			
			if (m_quoteInfoPermissionBarLogic != null) {
				m_quoteInfoPermissionBarLogic.refresh(record);
			}
			
			if (m_chartAdapter != null) {
				m_chartAdapter.onRecordChanged(record);
			}

			// m_buttonsPanel comes from initBottomButtons in onViewCreatedGuarded, which runs
			// before any record listener is attached.
			m_buttonsPanel.updatePanel();
			
			if (CoreUtils.isNotBlank(record.getLogoCode()) && !m_logoRequested) {
				CompanyLogoLoader.getInstance().loadLogo(
					record, 
					CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
				m_logoRequested = true;
			}
			
			updateChildFragments(record);
		}//if
		
		secTypeUpdate();
	}//updateFromRecordUi

	/**
	 * Acts only when the sheet reports state 4 and the fragment is resumed. The bottom margin
	 * becomes the sheet header height plus the general gap; for example, a 120 px header and a 16
	 * px gap give 136 px. Layouts without margin params are left unchanged.
	 */
	public void updateGfisAdLayout(
			View gfisLayout, 
			ContractDetailsBottomSheetHolder bottomSheet) {
		
		if (bottomSheet.getState() == 4
				&& isResumed()) {
			ViewGroup.LayoutParams lp = gfisLayout.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				int gapHeight = bottomSheet.getHeaderHeight();
				((ViewGroup.MarginLayoutParams) lp).bottomMargin = gapHeight + s_gfisAdditionalBottomGapDP;
				gfisLayout.setLayoutParams(lp);
			}
		}//if
	}//updateGfisAdLayout
	
	/**
	 * Resolved once at class load; getDimensionPixelSize returns pixels.
	 */
	private static final int s_gfisAdditionalBottomGapDP = AndroidResources.getDimensionPixelSize(R.dimen.general_gap);

	/**
	 * Asks for the partition tags, plus "dpl" when fully logged in. It asks for a freshly built
	 * mktDataFlags set, plus the symbol field when live data is on. Each update is moved to the UI
	 * thread before the screen reads it.
	 */
	public class MainRecordListenable implements RecordHolderListener {

		@Override
		public TagSet getRecordSpec() {
			TagSet tags = new TagSet(getPartitionFlags());
			if (Client.getInstance().isFullyLoggedIn()) {
				tags.add("dpl");
			}
			return tags;
		}

		@Override
		public IntFlags getRecordState() {
			// mktDataFlags builds a new set on each call, so adding FIELD_SYMBOL here touches no
			// shared flags.
			IntFlags flags = mktDataFlags();
			if (Control.getInstance().getCacheManager().isLiveDataEnabled()) {
				flags.add(MarketDataField.FIELD_SYMBOL);
			}
			return flags;
		}//getRecordState

		@Override
		public void updateFromRecord(Record record) {
			runOnUiThread(() -> updateFromRecordUi());
		}//updateFromRecord

	}//MainRecordListenable

	/**
	 * Gives no tag spec and asks for the fields from underlyingMktDataFlags. Each update is moved
	 * to the UI thread and then forwarded to updateFromUnderlyingRecordUi.
	 */
	public class UnderlyingRecordListenable implements RecordBinding {

		@Override
		public TagSet getRecordSpec() {
			return null;
		}

		@Override
		public IntFlags getRecordState() {
			return underlyingMktDataFlags();
		}

		@Override
		public void updateFromRecord(Record record) {
			runOnUiThread(() -> {
				updateUnderlyingRecord(record);				
			});
		}//updateFromRecord

		public final void updateUnderlyingRecord(Record record) {
			updateFromUnderlyingRecordUi(record);
		}//updateUnderlyingRecord
	}//UnderlyingRecordListenable

	/**
	 * Only while resumed, and only the buttons panel and the sections react; the header and chart
	 * stay with the main record.
	 */
	private void updateFromUnderlyingRecordUi(Record record) {
		if (isResumed()) {
			m_buttonsPanel.updatePanel();
			
			if (m_childFragmentsList != null) {
				m_childFragmentsList.stream()
					.filter(section -> section instanceof Fragment)
					.forEach(section -> section.updateFromUnderlyingRecordUi(record));
			}//if
		}//if
	}//updateFromUnderlyingRecordUi
	
	/**
	 * Every section first gets the record. With no monolith code, hidden sections that can be
	 * visible and whose name is listed in the record's activities are shown and subscribed. With a
	 * code, the GT_MONOLITH section is shown and subscribed, and other visible listed sections are
	 * hidden and unsubscribed. For example, a hidden section named in activities appears when the
	 * code is null and is never hidden in that branch.
	 */
	private void updateChildFragments(Record record) {
		
		FragmentManager manager = getChildFragmentManager();
		
		String partitionName = record.getMonolithCode();
		List activities = record.getActivities();
		
		if (m_childFragmentsList != null) {
			for (ContractDetailsSection fragmentBasic : m_childFragmentsList) {
				if (!(fragmentBasic instanceof Fragment)) {
					continue;
				}
				Fragment fragment = (Fragment) fragmentBasic;
				BaseSubscription subscription = fragmentBasic.getSubscription();
				
				fragmentBasic.updateUiFromRecord(record);
				
				if (partitionName == null) {
					// no monolith code: show the listed sections
					if (activities != null 
							&& !fragment.isVisible()
							&& fragmentBasic.canBeVisible()
							&& activities.contains(fragmentBasic.sectionName())) {
						// commitNow applies the change at once, so the isVisible checks on later
						// updates see it. This call is reached only while resumed, before the
						// state is saved.
						manager.beginTransaction()
						    .show(fragment)
						    .commitNow();
						if (subscription != null) {
							subscription.setSubscribedState(true);
						} else {
							logger()
								.err(".updateChildFragments. Can't subscribe fragment: "
										+ fragment
										+ " due subscription is null");
						}
					}
					continue;
				}//if
				if (ContractDetails3SectionDescriptor.GT_MONOLITH.codeName()
						.equals(fragmentBasic.sectionName())
						&& !fragment.isVisible()
						&& fragmentBasic.canBeVisible()) {
					manager
						.beginTransaction()
							.show(fragment)
							.commitNow();	
					if (subscription != null) {
						subscription.setSubscribedState(true);
					} else {
						logger()
							.err(".updateChildFragments. Can't subscribe fragment: "
									+ fragment
									+ " due subscription is null");
					}
				} else if (activities != null 
						&& fragment.isVisible()
						&& activities.contains(fragmentBasic.sectionName())) {
					// monolith code present: hide the listed sections
					manager
						.beginTransaction()
							.hide(fragment)
							.commitNow();
					if (subscription != null) {
						subscription.setSubscribedState(false);
					} else {
						logger()
							.err(".updateChildFragments. Can't unsubscribe fragment: "
									+ fragment
									+ " due subscription is null");
					}
				}//if
			}//for
		}//if
		
		// Runs on every call, whatever happens to the sections, and assumes the bottom sheet
		// holder still exists.
		m_bottomSheetViewHolder.updateSections(record);
	}//updateChildFragments
	
	/**
	 * Records the visit with the current descriptor and sec type; it is called on create and again
	 * whenever secTypeUpdate sees a new sec type.
	 */
	private void updateRecentItems() {
		Context context = getContext();
		if (context != null) {
		  RecentVisitedStore.recordVisit(
				  context, 
				  getOrCreateCdData().getContractInfo().getDescriptor(), 
				  getOrCreateCdData().getRestrictions());
		}
	}//updateRecentItems

	public int getDisplayMode(Record record) {
		return BaseUIUtil.getOrderStatusCode(
				record, record.getStatusText(), false);
	}

	/**
	 * Opens the ticket for the current record with the launch args. The buttons panel always
	 * passes doSell false and a null position.
	 */
	public void createOrder(
			char side, 
			boolean doSell, 
			PortfolioPosition entry) {
		ContractDetailsActUtils.openOrderTicket(
				this,
				record(),
				entry, 
				getOrCreateCdData().getLaunchArgs(), 
				side, 
				doSell);
	}//createOrder
	
	/**
	 * Only stores the flag on the subscription; a missing subscription is logged and ignored.
	 */
	@Override public void childNavigation(boolean refreshForced) {
		ContractDetailsSubscription subscription = getSubscription();
		if (subscription == null) {
			logger().err(".childNavigation can't process."
					+ " Subscription was not found");
			return;
		}//if
		
		subscription.setRefreshPending(refreshForced);
	}//childNavigation

	/**
	 * Null when no integrated chart was built.
	 */
	@Override public ChartTarget getChartPaintCallback() {
	  return m_chartAdapter;
	}//getChartPaintCallback
	
	/**
	 * Also covers child fragments attached outside initSections, such as ones restored by the
	 * fragment manager. The orders section gets the record first, then every section gets this
	 * host and the record.
	 */
	@Override public void onAttachFragment(Fragment fragment) {
		if (fragment instanceof ContractDetails3OrdersFragment) {
			((ContractDetails3OrdersFragment) fragment).setRecord(getOrCreateCdData().getRecord());
		}
		if (fragment instanceof ContractDetailsSection) {
			ContractDetailsSection section = (ContractDetailsSection) fragment;
			section.setContainer(this);
			section.updateUiFromRecord(getOrCreateCdData().getRecord());
		}//if
	}//onAttachFragment
	
	/**
	 * Searches the child fragments only when the base class made no dialog and the fragment is
	 * still added.
	 */
	@Override public Dialog onCreateDialog(
			int id, Bundle args, Activity activity) {
		Dialog dialog = super.onCreateDialog(id, args, activity);
		if (dialog == null && isAdded()) {
			return findDialogInBottomSheetFragments(
					getChildFragmentManager().getFragments(), id, args, activity);
		}
		
		return dialog;
	}//onCreateDialog
	
	@Override public String title() {
		return "";
	}//title

	/**
	 * Returns true when a tooltip was showing and got hidden; it needs the top panel, so it is
	 * valid only while the view exists.
	 */
	public boolean onBackPressed() {
	    return m_topPanelHolder.hideTooltip();
	 }
	
	public RecordBinding getRecordListenable() {
		return m_recordListenable;
	}//getRecordListenable

	public RecordBinding getUnderLyingRecordListenable() {
		return m_underLyingRecordListenable;
	}//getUnderLyingRecordListenable

	/**
	 * Flips the activity's mode once from its current value, checks every toggle to match, and
	 * broadcasts once after the loop.
	 */
	public void togglePrivacyMode(BaseActivity m_parent) {
	    boolean privacyMode = !m_parent.privacyMode();
	    for (CheckableImageView toggleButton : m_topPanelHolder.getToggleButtons()) {
	      toggleButton.setChecked(privacyMode);
	      m_parent.privacyMode(privacyMode);
	    }
	    PrivacyModeTextView.sendBroadcast(m_parent);
	  }
	
	/**
	 * Safe to call repeatedly: the second call finds null and only clears the field again.
	 */
	private void destroyAccSpinnerHolder() {
		if (m_accountSpinnerHolder != null) {
			m_accountSpinnerHolder.unregisterListener();
		}
		m_accountSpinnerHolder = null;
	}//destroyAccSpinnerHolder
	
	/**
	 * Looks the fragment up by tag; a missing fragment or one that is not a section gives null,
	 * and the second case is also logged.
	 */
	public ContractDetailsSection getSectionFragment(String position) {
	    Fragment fragment = getChildFragmentManager().findFragmentByTag(position);
	    if (fragment instanceof ContractDetailsSection) {
	      return (ContractDetailsSection) fragment;
	    }//if
	    if (fragment != null) {
	      logger().err(".getSectionFragment fragment was found but it is not implement IContractDetailsFragment interface. Fragment: " + fragment);
	    }
	    return null;
	  }//getSectionFragment

	/**
	 * Compares the record's current sec type with the stored one; on a change it stores the new
	 * type and records the visit again.
	 */
	private void secTypeUpdate() {
		ContractDetailsState cdData = getOrCreateCdData();
		SecType secDef = SecType.fromCode(record().getSecTypeCode());
	    if (!secDef.equals(cdData.getRestrictions())) {
	      cdData.setRestrictions(secDef);
	      updateRecentItems();
	    }
	}//secTypeUpdate

    /**
     * Reads the fragment manager directly, so it can include sections that were attached but are
     * not in m_childFragmentsList.
     */
    public List<ContractDetailsSection>  getSectionFragments() {
    	List<ContractDetailsSection> tasks = new ArrayList<>();
    	FragmentManager manager = getChildFragmentManager();
    	List<Fragment> fragments = manager.getFragments();
    	for (Fragment fragment : fragments) {
    		if (fragment instanceof ContractDetailsSection) {
    			tasks.add((ContractDetailsSection) fragment);
    		}
    	}
    	return tasks;
    }//getSectionFragments

	/**
	 * Starts from the static union and merges each section's fields. Underlying fields are
	 * gathered only for options and CFDs. For example, an option whose section asks for any
	 * underlying field adds FIELD_UNDERLYING_CONID, which lets updateFromRecordUi bind the
	 * underlying. A stock adds neither. The bottom sheet and permission bar fields are merged
	 * last.
	 */
	public IntFlags mktDataFlags() {
		IntFlags flags = new IntFlags(MARKET_DATA_FLAGS);
		IntFlags underlyingFlags = new IntFlags();
		SecType secDef = SecType.fromCode(record().getSecTypeCode());
		// underlying flags are collected only for contracts that may have an underlying
		boolean mayHaveUnderlying = secDef.isOption() || secDef == SecType.CFD;
		if (m_childFragmentsList != null) {
			for (ContractDetailsSection section : m_childFragmentsList) {
				IntFlags sectionFlags = section.mktDataFlags();
				if (sectionFlags != null) {
					flags.merge(sectionFlags);
				}
				if (mayHaveUnderlying) {
					IntFlags sectionUnderlyingFlags = section.underlyingMktDataFlags();
					if (sectionUnderlyingFlags != null) {
						underlyingFlags.merge(sectionUnderlyingFlags);
					}
				}
			}//for
			if (underlyingFlags.getValues().size() > 0) {
				flags.add(MarketDataField.FIELD_UNDERLYING_CONID);
			}
		}//if
		flags.merge(m_bottomSheetViewHolder.getMktDataFlags());
		flags.merge(QuoteInfoPermissionBottomSheet.FLAGS);
		return flags;
	}//mktDataFlags

	/**
	 * Unlike mktDataFlags, this collects from every section whatever its sec type, then adds the
	 * bottom sheet's fields and always FIELD_SHORTABLE_UI.
	 */
	public IntFlags underlyingMktDataFlags() {
		IntFlags flags = new IntFlags();
		if (m_childFragmentsList != null) {
			for (ContractDetailsSection section : m_childFragmentsList) {
				IntFlags sectionFlags = section.underlyingMktDataFlags();
				if (sectionFlags != null) {
					flags.merge(sectionFlags);
				}
			}//for
		}//if
		flags.merge(m_bottomSheetViewHolder.getUnderlyingMktDataFlags());
		flags.add(MarketDataField.FIELD_SHORTABLE_UI);
		return flags;
	}//underlyingMktDataFlags
	
	/////////////////////////////
	// private fields
	/////////////////////////////
	
    private final RecordHolderListener m_recordListenable = new MainRecordListenable();
    /**
     * Passed to subscription.bindRecord for the underlying; created with the fragment, so one
     * instance serves every bind.
     */
    private final RecordBinding m_underLyingRecordListenable = new UnderlyingRecordListenable();
    
	/**
	 * Built lazily by getOrCreateCdData and shared by every method; only updateTitleIfNeeded reads
	 * the field directly.
	 */
	private ContractDetailsState m_cdData;
    
	/**
	 * Null until initSections runs; the sections appear in descriptor order, MAIN first and then
	 * MAIN_TOP.
	 */
	private List<ContractDetailsSection> m_childFragmentsList;
    
	private View m_gfisLayout;
    private ContractDetailsBottomSheetHolder m_bottomSheetViewHolder;
	private ChartAdapter m_chartAdapter;
	private ViewGroup m_chartContainer;
	/**
	 * Set only while the chart's one-shot layout listener is still registered.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener m_layoutListener;
	private ContractButtonsPanel m_buttonsPanel;
	private TopPanelHolder m_topPanelHolder;
    private QuoteInfoPermissionView m_quoteInfoPermissionBarLogic;
	private List<View> m_addToWatchlist;
	/**
	 * Makes sure the logo is requested at most once per fragment, across initCompanyLogo and
	 * updateFromRecordUi.
	 */
	private boolean m_logoRequested;
	private IxriVik.LoaderListener m_companyLogoCallback;
	private AccountSheetController m_accountSpinnerHolder;
	
}//ContractDetailsFragment
