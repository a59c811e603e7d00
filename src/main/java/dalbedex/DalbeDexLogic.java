/*
 * Runs a tabbed settings screen that shows three pages in a ViewPager2 with a TabLayout, covering
 * five sections of selectable rows. The sections are loaded from persistent storage on resume and
 * written back on pause or save. Mandatory sections live in the per-screen map under storageKey.
 * The other sections store their selected value in the global map and their active row's value in
 * the shared overrides map. saveState records the focused section and the scroll viewport, and a
 * one-shot layout listener restores both. init must run before onResume, because loadSettings
 * walks the sections that createTabPages builds.
 */
package dalbedex;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;

import app.compat.AndroidResources;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.shared.persistent.DalbeDexRowData;
import app.shared.persistent.LabeledValueItem;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.ScrollPositionHelper;

import text.CoreUtils;
import utils.MessageUtils;

public class DalbeDexLogic {
  private Activity activity;
  private ViewGroup root;
  private ViewPager2 pager;
  private TabLayout tabs;
  /**
   * Every section on every tab, in creation order; loading, saving, validation and focus restore
   * walk this flat list rather than the tabs.
   */
  private SettingsSection[] sections;
  private DalbeDexTab[] tabPages;
  private DalbeDexPagerAdapter adapter;
  private String storageKey;
  private String defaultSection;
  /**
   * Section name read back from saved state; used only by the one-shot layout listener to refocus
   * that section's active row editor.
   */
  private String restoredFocus;
  /**
   * Assigned only in saveState; once it is non-empty, later saveState calls reuse it instead of
   * searching again.
   */
  private String focusedKey;
  /**
   * Bundle key shared by the constructor, which reads the focused section name, and saveState,
   * which writes it.
   */
  private String sectionWithFocusKey = "section_with_focus";

  public DalbeDexLogic(Activity activity, ViewGroup root, String storageKey, String defaultSection, Bundle savedState) {
    this.activity = activity;
    this.root = root;
    this.storageKey = storageKey;
    this.defaultSection = defaultSection;
    // On a first launch savedState is null, so restoredFocus stays null and no refocus is
    // attempted.
    if (savedState != null) {
      restoredFocus = savedState.getString(sectionWithFocusKey);
    }
  }

  /** Builds the tabbed pages over the root view (the settings are read in onResume). */
  public void init(Bundle savedState) {
    setupPages(savedState);
  }

  /** Shows the stored settings each time the screen comes back. */
  public void onResume() {
    loadSettings();
  }

  /** Stores the edits when the screen goes away. */
  public void onPause() {
    saveSettings();
  }

  /** Stores the settings and leaves the screen (saveAndExit). */
  public void save() {
    saveSettings();
    finishWithResult();
  }

  void setupPages(final Bundle savedState) {
    pager = (ViewPager2)root.findViewById(R.id.viewpager);
    tabs = (TabLayout)root.findViewById(R.id.tabs);

    tabPages = createTabPages();
    // A limit equal to the page count keeps all three pages attached instead of letting distant
    // ones be recycled.
    pager.setOffscreenPageLimit(tabPages.length);
    adapter = new DalbeDexPagerAdapter(tabPages);
    pager.setAdapter(adapter);

    // The mediator creates one tab per adapter item and keeps tab and page selection in step;
    // bindTabTitle supplies each title.
    new TabLayoutMediator(tabs, pager, this::bindTabTitle).attach();

    // Only on a fresh start, jump to the tab holding defaultSection; on recreation the current
    // selection is left alone.
    if (savedState == null) {
      selectTabWithError();
    }

    // Runs once, after the first layout, when the selected tab's content exists; it removes itself
    // at the end so later layouts don't scroll or refocus again.
    pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final DalbeDexTab currentTab = getSelectedTab();
        if (savedState == null) {
          currentTab.scrollToSelected();
        }
        else {
          ViewGroup pane = getSelectedTab().getContent();
          if (pane != null) {
            ScrollPositionHelper helper = new ScrollPositionHelper(pane);
            helper.restoreViewport(savedState);

            if (CoreUtils.isNotBlank(restoredFocus)) {
              // Searches all sections, not only those on the selected tab, and focuses the editor
              // of the matching section's active row.
              for (SettingsSection section : sections) {
                if (CoreUtils.stringsEqual(section.getName(), restoredFocus)) {
                  SettingsRow selected = section.findActiveRow();
                  if (selected != null) {
                    selected.getValueEditor().requestFocus();
                  }
                }
              }
            }
          }
          else {
            MessageUtils.logError("DalbeDexLogic. Attempted to restore viewport before the UI was initialized!");
          }
        }
        pager.removeOnLayoutChangeListener(this);
      }
    });

    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        // Calls commitAll on the page that has just become current.
        tabPages[position].commitAll();
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
    });
  }

  private DalbeDexTab[] createTabPages() {
    SettingsSection strikes =
        new SettingsSection(activity, "STRIKES", false/*not mandatory*/, R.string.STRIKES, R.id.strikes,
            new SettingsRow(DalbeDexRowData.STRIKES_4),
            new SettingsRow(DalbeDexRowData.STRIKES_8),
            new SettingsRow(DalbeDexRowData.STRIKES_12),
            new SettingsRow(DalbeDexRowData.STRIKES_20),
            new SettingsRow(DalbeDexRowData.STRIKES_ALL),
            new SettingsRow("Custom", AndroidResources.getString(R.string.CUSTOM), true/*allow custom*/, /* input_type */ InputType.TYPE_CLASS_NUMBER /*allow integers*/, new SettingsRow.ValueValidator() {
              // Accepts only whole numbers above zero: "10" passes, "0" fails, and "abc" or "2.5"
              // throw NumberFormatException and fail.
              @Override
              public boolean validate(String value) {
                boolean ret = false;
                try {
                  Integer numberOfStrikes = Integer.valueOf(Integer.parseInt(value));
                  ret = numberOfStrikes > 0;
                } catch (NumberFormatException e) {
                }
                return ret;
              }
            }, false))
        ;
    SettingsSection stddDev =
        new SettingsSection(activity, "STANDARD_DEVIATION", false/*not mandatory*/, R.string.STANDARD_DEVIATIONS, R.id.standard_deviations,
            new SettingsRow("1"),
            new SettingsRow("1.5"),
            new SettingsRow("2"),
            new SettingsRow("2.5"),
            new SettingsRow("Custom", AndroidResources.getString(R.string.CUSTOM), true/*allow custom*/, /* input_type */ InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL /*allow decimals*/, new SettingsRow.ValueValidator() {
              // Accepts only decimals above zero: "1.75" passes, "0" and "-1" fail, and "" throws
              // NumberFormatException and fails.
              @Override
              public boolean validate(String value) {
                boolean ret = false;
                try {
                  Double standardDeviations = Double.valueOf(Double.parseDouble(value));
                  ret = standardDeviations > 0;
                } catch (NumberFormatException e) {
                }
                return ret;
              }
            }, false))
        ;
    SettingsSection timePeriods =
        new SettingsSection(activity, "TIME_PERIOD", true/*mandatory*/, R.string.TIME_PERIOD, R.id.time_period,
            new SettingsRow(DalbeDexRowData.MONTH_1),
            new SettingsRow(DalbeDexRowData.MONTHS_3),
            new SettingsRow(DalbeDexRowData.MONTHS_6),
            new SettingsRow(DalbeDexRowData.YEAR_1),
            new SettingsRow(DalbeDexRowData.YEARS_2),
            new SettingsRow(DalbeDexRowData.MAX))
        ;
    SettingsSection showDaysToExpiry =
        new SettingsSection(activity, "DISPLAY", false/*not mandatory*/, R.string.DISPLAY, R.id.days_to_expiry_display,
            new SettingsRow(AndroidResources.getString(R.string.SHOW_DAYS_TO_LTD_UNDER_EXPIRATION), true/*this is a checkbox*/))
        ;

    // Built with the constructor that takes no title or view id resources, unlike the other
    // sections.
    SettingsSection classSection =
        new SettingsSection(activity, "TRADING_CLASS", true/*mandatory*/,
            new SettingsRow(DalbeDexRowData.ALL_CLASSES),
            new SettingsRow(DalbeDexRowData.HIDE_WEEKLIES))

        ;
    sections = new SettingsSection[]{strikes, stddDev, timePeriods, showDaysToExpiry, classSection};

    // Array index is both page position and tab position, which getSelectedTab relies on. Tab 0
    // holds strikes and standard deviation, tab 1 holds time period and display, and tab 2 holds
    // trading class.
    return new DalbeDexTab[]{
        new DalbeDexTab(R.string.STRIKES, R.layout.chain_settings_strikes_tab, true/*this one has a header*/, strikes, stddDev),
        new DalbeDexTab(R.string.TIME_PERIOD, R.layout.chain_settings_time_period_tab, false/*this one doesn't have a header*/, timePeriods, showDaysToExpiry),
        new DalbeDexTab(R.string.TRADING_CLASS, false, classSection)
    };
  }

  /**
   * True only when every section is valid; stops at the first invalid one.
   */
  private boolean isValid() {
    boolean ret = true;
    for (SettingsSection section : sections) {
      if (!section.isValid()) {
        ret = false;
        break;
      }
    }
    return ret;
  }

  private void bindTabTitle(TabLayout.Tab tab, int position) {
    tab.setText(adapter.getPageTitle(position));
  }

  public void saveState(Bundle outState) {
    DalbeDexTab currentTab = getSelectedTab();
    ViewGroup pane = currentTab.getContent();

    // save focus
    if (CoreUtils.isEmpty(focusedKey)) {
      // Looks only at the current tab, and records a section only if its active row is selected
      // and that row's value editor holds focus.
      for (SettingsSection section : currentTab.getSections()) {
        SettingsRow selectedRow = section.findActiveRow();
        if (selectedRow != null && selectedRow.isSelected()) {
          if (selectedRow.getValueEditor().hasFocus()) {
            focusedKey = section.getName();
            break;
          }
        }
      }
    }
    outState.putString(sectionWithFocusKey, focusedKey);

    // Stores the scroll viewport of the current tab's content, which the layout listener restores
    // on recreation.
    ScrollPositionHelper helper = new ScrollPositionHelper(pane);
    helper.saveViewportToBundle(outState);
  }

  private DalbeDexTab getSelectedTab() {
    // Tab positions match indices into tabPages because the mediator builds one tab per page in
    // order.
    return tabPages[tabs.getSelectedTabPosition()];
  }

  /**
   * Selects the first tab with a section named defaultSection; a blank name or no match leaves the
   * selection unchanged.
   */
  private void selectTabWithError() {
    if (CoreUtils.isNotBlank(defaultSection)) {
      for (int i = 0; i < tabPages.length; ++i) {
        if (tabPages[i].hasSection(defaultSection)) {
          TabLayout.Tab tab = tabs.getTabAt(i);
          tab.select();
          return;
        }
      }
    }
  }

  /**
   * Mandatory sections read only their per-screen value, so customVal stays null for them. Others
   * read the selected value from the global map and the custom value from the shared map. A
   * missing key yields null.
   */
  void loadSettings() {
    PersistentSettingsApi storage = UserPersistentStorage.getInstance();
    if (storage != null) {
      Map<String, String> globalSettings = storage.getAllFeatureMaps();
      Map<String, String> sharedCustomSettings = storage.getFeatureMaps();
      Map<String, String> m = storage.getFeatureMap(storageKey);
      for (SettingsSection section : sections) {
        String val = null;
        String customVal = null;
        String name = section.getName();
        if (section.isMandatory()) {
          val = m.get(name);
        }
        else {
          val = globalSettings.get(name);
          customVal = sharedCustomSettings.get(name);
        }
        section.setValues(val, customVal);
      }
    }
  }

  void finishWithResult() {
    // Clearing focus makes a focused value editor lose focus, and its listener then stores the
    // typed text as the row value.
    root.clearFocus();
    // Invalid data only triggers a warning toast; the screen still returns RESULT_OK and finishes.
    if (!isValid()) {
      Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.CHAIN_SETTINGS_INVALID_DATA_ON_EXIT, Toast.LENGTH_LONG).show();
    }
    activity.setResult(Activity.RESULT_OK, null);
    activity.finish();
  }

  void saveSettings() {
    // Clears focus first so any edited custom text reaches the row value before the values are
    // read.
    root.clearFocus();
    PersistentSettingsApi storage = UserPersistentStorage.getInstance();
    if (storage != null) {
      Map<String, String> globalSettings = storage.getAllFeatureMaps();
      Map<String, String> sharedCustomSettings = storage.getFeatureMaps();
      Map<String, String> m = storage.getFeatureMap(storageKey);
      // Commits every tab, not just the visible one, before values are read.
      for (DalbeDexTab tab : tabPages) {
        tab.commitAll();
      }
      for (SettingsSection section : sections) {
        String name = section.getName();
        if (section.isMandatory()) {
          // An invalid section is skipped, so the value stored earlier under that name stays.
          if (section.isValid()) {
            m.put(name, CoreUtils.sanitize(section.getSelectedValue()));
          }
        }
        else {
          if (section.isValid()) {
            globalSettings.put(name, CoreUtils.sanitize(section.getSelectedValue()));
          }
          // The active row's value goes to the overrides map even when the section is invalid, so
          // a custom entry is kept.
          LabeledValueItem active = section.findActiveRow();
          if (active != null) {
            sharedCustomSettings.put(name, CoreUtils.sanitize(active.getValue()));
          }
        }
      }
      // All three maps are written back after the loop, so a partial loop changes nothing in
      // storage.
      storage.saveFeatureMaps(globalSettings);
      storage.saveFeatureOverrides(sharedCustomSettings);
      storage.putFeatureMap(storageKey, m);
    }
  }
}
