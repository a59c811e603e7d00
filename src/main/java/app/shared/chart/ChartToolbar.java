/*
 * Binds a chart's toolbar views: a tab strip of bar-size or period keys, an optional title, a
 * settings button, a chart trader button and a pair of mode buttons. The constructor looks up the
 * views, wires their clicks to ChartCallbacks, and decides once, from the mode and the fullscreen
 * flag, which of them are available. update, posted to the tab strip, syncs the trader button and
 * its tooltip, rebuilds or reselects the tabs, and refreshes the mode buttons. updateRecord
 * refreshes the title or the trader button. A tab selection reaches callbacks.onMenuAction only
 * while tabSelectedListener is attached, so update detaches it around its own tab changes.
 */
package app.shared.chart;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;


import control.Control;
import control.Record;

import res.ViewIds;

import app.activity.contractdetails.SsoTradingUtils;
import app.shared.persistent.AppConfig;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.study.ChartType;

import utils.MessageUtils;
import text.CoreUtils;

import java.util.List;

public class ChartToolbar {

	public final TextView         titleView;
	public final TabLayout        tabLayout;
	/**
	 * One shared instance, so update can detach it and then reattach the same listener after
	 * changing tabs programmatically.
	 */
	public final TabLayout.OnTabSelectedListener tabSelectedListener;
	public final ViewGroup        container;
	public final View             contentView;
	public final View             settingsButton;
	public       boolean          tooltipEligible;
	public       ImageView        chartModeButton;
	public       ImageView        otherModeButton;

	public final ChartView.Mode   mode;
	public final Record           record;
	public final boolean          fullscreen;

	public final boolean       tradingEnabled;
	/**
	 * Each non-loading update sets this to the inverse of the trader button's visibility, and
	 * updateSettingsButton keeps the button gone while it is true.
	 */
	public boolean modeToggleHidden;

	public ChartToolbar(ViewGroup container, View view, final ChartCallbacks callbacks,
				 ChartView.Mode mode, Runnable invokeChartTrader, Record record, boolean fullscreen) {
		super();
		this.container = container;
		tabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The tag is the tab name string that update stores when it builds the tab.
				callbacks.onMenuAction(tab.getTag().toString());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		};
		contentView = view.findViewById(ViewIds.chart_toolbar);
		tabLayout = (TabLayout)view.findViewById(ViewIds.chart_tabs);
		tabLayout.setOnTabSelectedListener(tabSelectedListener);
		this.mode = mode;
		this.fullscreen = fullscreen;
		this.record = record;
		// Exit strategy mode hides the whole toolbar, but the rest of the setup still runs.
		BaseUIUtil.setVisibleOrGone(contentView, mode != ChartView.Mode.exitStrategy);

		View chartSettingsButton = view.findViewById(ViewIds.chart_settings_button);
		if (chartSettingsButton != null) {
			// Settings open in fullscreen, or in a mode that allows them without it; otherwise the
			// button is removed from the layout.
			if (fullscreen || mode.alowChartSettingsWithoutFullscreen()) {
				chartSettingsButton.setOnClickListener(v -> notifySettingsClick(callbacks, v));
			} else {
				BaseUIUtil.setVisibleOrGone(chartSettingsButton, false);
			}
		}

		// The mode buttons stay null unless the mode shows the toggle. update checks for null
		// before updating them.
		if (mode.showChartModeToggle()) {
			chartModeButton = (ImageView)view.findViewById(ViewIds.chart_mode_button);
			chartModeButton.setOnClickListener(v -> onChartModeClick(callbacks, v));
			otherModeButton = (ImageView)view.findViewById(ViewIds.other_mode_button);
			otherModeButton.setOnClickListener(v -> onOtherModeClick(callbacks, v));
		}

		// Read once into a final field, so isRecordShown keeps using this value for the toolbar's
		// lifetime.
		tradingEnabled = Control.getInstance().getCacheManager().isTradingEnabled();
		settingsButton = view.findViewById(ViewIds.chart_trader_button);
		if (settingsButton != null) {
			settingsButton.setOnClickListener(v -> invokeChartTrader.run());
			// modeToggleHidden is still false here, so the initial visibility depends only on
			// isRecordShown.
			updateSettingsButton(record);
		}

		// A true value here lets update show the chart trader tooltip.
		tooltipEligible = (AppConfig.instance.getContractDetailsShownCounter() < 3);
		titleView = (TextView)view.findViewById(ViewIds.chart_title);
		boolean showTitle = mode.showToolbarTitle();
		BaseUIUtil.setVisibleOrGone(titleView, showTitle);
		if (showTitle) {
			updateRecord(record);
		}
	}

	public static void notifySettingsClick(ChartCallbacks callbacks, View view) {
		callbacks.showSettingsDialog();
	}

	//updated tabs only if they differ from the new list (to avoid heavy UI processing)
	public void update(String correctReturn,boolean isLoading,List tabs, boolean showBarSize,
					String tabWithSelection, final ChartType chartType) {

		// All the work is queued to the tab strip's thread, and it uses the arguments as they were
		// at the time of the call.
		tabLayout.post(new Runnable() {
			@Override
			public void run() {

				boolean settingsButtonsVisibilityIsChanged = false;
				if (ChartToolbar.this.settingsButton != null) {
					// For example, a non-empty correctReturn hides the button even when the record
					// passes isRecordShown.
					boolean isVisible =
						CoreUtils.isEmpty(correctReturn) && isRecordShown(record);
					// While loading, the button only stops taking clicks; its visibility and
					// modeToggleHidden keep their last values.
					if (isLoading) {
						settingsButton.setClickable(false);
					} else {
						modeToggleHidden = !isVisible;
						settingsButton.setClickable(true);
						int oldVisibility = settingsButton.getVisibility();
						BaseUIUtil.setVisibleOrGone(settingsButton, isVisible);
						int newVisibility = settingsButton.getVisibility();
						// The flag is set only when the button has just turned visible. The
						// no-rebuild branch below uses it to select the current tab again.
						if (isVisible && oldVisibility != newVisibility)
							settingsButtonsVisibilityIsChanged = true;
					}
					// The chart trader tooltip is shown only while tooltipEligible is true.
					// Setting it to false afterwards means it shows at most once per toolbar.
					if (isVisible && tooltipEligible) {
						Tooltip trWidget =
							TooltipFactory.getInstance().createTooltip(
								container.getContext(), TooltipType.CHART_TRADER, 8388661);
						Tooltip
							.showWhenLaidOut(container, trWidget, settingsButton, 1500L);
						tooltipEligible = false;
					}
				}

				boolean needCalculateTabs = true;
				// The tabs are kept only when the counts match and each tag equals the string at
				// the same index: A,B against tabs tagged A,B matches, while B,A forces a rebuild.
				if (tabs.size() == tabLayout.getTabCount()) { //check the equality of arrays
					needCalculateTabs = false;
					for (int i = tabs.size() - 1; i >= 0; i--) {
						TabLayout.Tab tab = tabLayout.getTabAt(i);
						if (!tabs.get(i).equals(tab.getTag())) {
							needCalculateTabs = true;
							break;
						}
					}
				}

				if (needCalculateTabs) {
					// The listener is detached so that removing and adding tabs does not fire
					// onMenuAction.
					tabLayout.setOnTabSelectedListener(null);
					tabLayout.removeAllTabs();
					boolean tabWasSelected = false;
					for (int i = 0; i < tabs.size(); i++) {
						String tabName = (String)tabs.get(i);
						int tabViewResId = mode.getTabViewResId();
						OptionAdapter.Option tabInfo;
						if (showBarSize) {
							// findOrAdd supplies the option for the name: its description becomes
							// the tab text and its title the content description.
							tabInfo = ChartSettingsDialog.BarSize.findOrAdd(tabName);
						} else {
							tabInfo = ChartSettingsDialog.ChartPeriod.findOrAdd(tabName);
						}

						TabLayout.Tab tab = tabLayout.newTab()
												    .setCustomView(tabViewResId)
												    .setTag(tabName)
												    .setText(tabInfo.getDescription())
												    .setContentDescription(tabInfo.getTitle());
						AccessibilityUtils.postNoTooltipDelegate(tab.view);
						tab.view.setOnTouchListener(
							(View view, MotionEvent event) -> handleTabTouch(tab, view, event));

						// Only the first tab whose name equals tabWithSelection is selected; later
						// duplicates are added unselected.
						if (!tabWasSelected && tabName.equals(tabWithSelection)) {
							tabLayout.addTab(tab, true);
							tabWasSelected = true;
						} else {
							tabLayout.addTab(tab, false);
						}
					}
					// scroll tab bar, to show selected item on start.
					if (tabWasSelected) {
						MessageUtils.logWithFlag("Tabs changed and there is a selected item "
												 + "(key to select = "
												 + tabWithSelection
												 + ", key set to select from = "
												 + TextUtils.join(",", tabs)
												 + ", isLoading = "
												 + isLoading + ")",
												true);
						// The listener fires once, removes itself on the first layout pass, and
						// then selects the selected tab again now that the tab widths are laid
						// out.
						tabLayout.addOnLayoutChangeListener(
							new View.OnLayoutChangeListener() {
								@Override
								public void onLayoutChange(View v, int left,
														   int top, int right,
														   int bottom, int oldLeft,
														   int oldTop, int oldRight,
														   int oldBottom) {
									v.removeOnLayoutChangeListener(this);
									TabLayout tabLayout = (TabLayout)v;
									int selectedId =
										tabLayout.getSelectedTabPosition();
									if (selectedId != -1) {
										TabLayout.Tab selectedTab =
											tabLayout.getTabAt(selectedId);
										if (selectedTab != null) {
											selectedTab.select();
										} else {
											MessageUtils.logError("null selected tab to "
																  + "scroll to");
										}
									} else {
										MessageUtils.logError("no selected tab "
															  + "to scroll to");
									}
								}
							});
					} else {
						MessageUtils.logWarning("Tabs changed, but nothing is selected in "
												+ "Chart's Toolbar (key to select = "
												+ tabWithSelection
												+ ", key set to select from = "
												+ TextUtils.join(",", tabs)
												+ ", isLoading = "
												+ isLoading
												+ ")");
					}
					tabLayout.setOnTabSelectedListener(tabSelectedListener);
				} else {
					int correctTabIndex = tabLayout.getSelectedTabPosition();
					// equals is called on tabWithSelection, so it must not be null when the tabs
					// are unchanged.
					if (correctTabIndex >= 0
							&& tabWithSelection.equals(tabLayout.getTabAt(correctTabIndex).getTag())) {
						// the requested tab is already selected; re-select it when the trader button appeared
						if (settingsButtonsVisibilityIsChanged) {
							TabLayout.Tab correctTab =
								tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
							if (correctTab != null) {
								correctTab.select();
							}
						}
					} else {
						// select the requested tab without notifying the callbacks
						tabLayout.setOnTabSelectedListener(null);
						// The search runs from the end and stops at the first match, so with
						// duplicate tags the last one is selected, unlike the rebuild path above.
						for (int i = tabLayout.getTabCount() - 1; i >= 0; i--) {
							TabLayout.Tab tab = tabLayout.getTabAt(i);
							if (tab.getTag().equals(tabWithSelection)) {
								tab.select();
								break;
							}
						}
						// The position stays negative only if nothing was selected before and no
						// tag matched; an earlier selection survives a failed match.
						if (tabLayout.getSelectedTabPosition() < 0) {
							MessageUtils.logWarning("Tabs are not changed, "
													+ "but nothing is selected "
													+ "in Chart's "
													+ "Toolbar (key to select = "
													+ tabWithSelection
													+ ", key set to select from = "
													+ TextUtils.join(",", tabs)
													+ ", isLoading = "
													+ isLoading
													+ ")");
						} else {
							MessageUtils.logWithFlag("Tabs are not changed and "
													 + "there is a selected item in "
													 + "Chart's "
													 + "Toolbar (key to select = "
													 + tabWithSelection
													 + ", key set to select from = "
													 + TextUtils.join(",", tabs)
													 + ", isLoading = "
													 + isLoading
													 + ")",
													true);
						}

						tabLayout.setOnTabSelectedListener(tabSelectedListener);
					}
				}

				// The mode buttons exist only when the mode shows the toggle, so this guards
				// against them still being null.
				if (mode.showChartModeToggle() && chartModeButton != null
					&& otherModeButton != null) {
					updateModeButtons(chartType);
				}

			}
		});
	}

	// a tab that is less than 60% visible consumes the touch and is clicked on release
	private boolean handleTabTouch(TabLayout.Tab tab, View view, MotionEvent event) {
		// A move is never consumed, whatever fraction of the tab is visible.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		boolean cutText;
		Rect rect = new Rect();
		tab.view.getGlobalVisibleRect(rect);

		// A tab 200px wide with 100px on screen gives 0.5, which is below 0.6, so the touch is
		// consumed; with 150px on screen it gives 0.75 and the touch passes on.
		cutText = (rect.right - rect.left) / (float)tab.view.getWidth() < 0.6f;
		if (cutText && event.getAction() == MotionEvent.ACTION_UP) {
			view.performClick();
		}
		return cutText;
	}

	/**
	 * Both mode-button click handlers end here; a null subscription leaves the buttons as they
	 * are.
	 */
	public final void applySubscriptionType(ChartCallbacks callbacks) {
		ChartType subscription = callbacks.getSubscription();
		if (subscription != null) {
			updateModeButtons(subscription);
		}
	}

	public final void onChartModeClick(ChartCallbacks callbacks,View v) {
		applySubscriptionType(callbacks);
	}

	public final void onOtherModeClick(ChartCallbacks callbacks,View v) {
		applySubscriptionType(callbacks);
	}

	public final void updateModeButtons(ChartType subscription) {
		// A LINE chart shows chartModeButton, and any other type shows otherModeButton, so exactly
		// one of the two is visible.
		boolean showExtended = subscription == ChartType.LINE;
		BaseUIUtil.setVisibleOrGone(chartModeButton, showExtended);
		BaseUIUtil.setVisibleOrGone(otherModeButton, !showExtended);
	}

	public final void updateSettingsButton(Record record) {
		if (settingsButton != null) {
			// The trader button needs a shown record and must not have been hidden by the last
			// non-loading update.
			boolean visible = isRecordShown(record) && !modeToggleHidden;
			BaseUIUtil.setVisibleOrGone(settingsButton, visible);
		}
	}

	public void updateRecord(final Record record) {
		contentView.post(new Runnable() {
			@Override
			public void run() {
				// Converter mode refreshes only the title, and only while the title view is
				// attached. Chart trader mode, or any mode in fullscreen, refreshes the trader
				// button instead.
				if (mode == ChartView.Mode.converter) {
					if (titleView != null && titleView.isAttachedToWindow()) {
						String newTitle = record.getTitle();
						titleView.setText(CoreUtils.sanitize(newTitle));
						contentView.requestLayout();
					}
				} else if (mode == ChartView.Mode.chartTrader || fullscreen) {
					updateSettingsButton(record);
				}
			}
		});
	}

	public final boolean isRecordShown(Record record) {
		// The record is shown only in chart trader mode, or in contractDetails4 while fullscreen.
		// Trading must also have been enabled at construction, the record must pass both record
		// checks, and its A0 array must be empty.
		return
			(mode == ChartView.Mode.chartTrader ||
			 (mode == ChartView.Mode.contractDetails4 && fullscreen)) && tradingEnabled
			&& ChartTraderModel.isChartTraderAvailable(record) && SsoTradingUtils.isPositive(record) &&
			   CoreUtils.isEmptyObject(record.getA0Array());
	}

	public int getHeight() {
		// This is the measured height, which stays zero until the toolbar has been measured.
		return contentView.getMeasuredHeight();
	}
}
