/*
 * Base for the app's preference screens: it builds the list adapter and root view, keeps a
 * shared-preference listener registered only between onResume and onPause, and offers helpers that
 * edit the preference tree by key. onCreateView stores the root view that findViewById later
 * searches, so view lookups through the ActivityHost interface only work after it has run. Each
 * resume registers a fresh listener, turns disabled text preferences into read-only summaries,
 * wires the log-upload preference and refreshes the toolbar's config and feedback icons, then
 * tells a RootContainerActivity host that the fragment resumed. Subclasses react to changes by
 * overriding onPreferencesChanged.
 */
package sab.gt.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import control.AllowedFeatures;
import app.activity.base.ActivityHost;
import app.activity.base.AsyncUiHost;
import app.activity.base.BaseActivity;
import app.activity.base.FragmentDelegate;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;
import app.shared.ui.component.VerticalEllipsisForConfig;
import app.shared.util.BaseUIUtil;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.AsyncLogger;
import utils.MessageUtils;
import utils.SettingNames;

/**
 * Convenience functionality under Preference&lt;SharedPreference&gt; for implementing a preference fragment.
 *
 * Override {@code onPreferencesChanged()} for reacting to shared preference changes from the fragment.
 */
public abstract class BasePreferenceFragment extends SharedPreferenceFragmentCompat implements ActivityHost {


  /**
   * Leaves every dialog unhandled by returning false; subclasses that prepare their own dialogs
   * override this.
   */
  @Override public boolean onPrepareDialog(final int dialogId, final Dialog dialog, final Bundle args) {
    // default behaviour.
    return false;
  }

  /**
   * Applies white-label substitution to the title of the given preference.
   *
   * @param preference The preference which title substitution will be applied to.
   * @param args       substitution placeholders.
   */
  public void applyWhiteLabeledPreference(Preference preference, String... args) {
    // Expands the placeholders in the current title text with the given arguments; the preference
    // must already have a non-null title, because toString is called on it.
    preference.setTitle(UiStrings.expandArgs(preference.getTitle().toString(), args));
  }

  @SuppressWarnings("WeakerAccess")
  public boolean removePreference(String key) {
    // An empty key removes nothing and returns false; otherwise the whole screen, including nested
    // groups, is searched.
    return CoreUtils.isNotEmpty(key) && removePreference(key, getPreferenceScreen());
  }

  /**
   * Depth-first search that removes the first preference whose sanitized key equals prefKey and
   * returns the result of that removal; any later match, in this group or deeper, is left in
   * place.
   */
  private static boolean removePreference(String prefKey, PreferenceGroup group) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      final Preference preference = group.getPreference(i);
      if (CoreUtils.sanitize(preference.getKey()).equals(prefKey)) {
        return group.removePreference(preference);
      }
      // Recurses into nested categories and screens; a false result from a child group lets the
      // loop continue with the next sibling.
      if (preference instanceof PreferenceGroup && removePreference(prefKey, (PreferenceGroup) preference)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @see #applyWhiteLabeledPreference(Preference, String...)
   */
  @SuppressWarnings("unchecked")
  public void applyWhiteLabeledPreference(CharSequence preferenceKey, String... args) {
    // A key that is not on the screen is ignored, unlike in setPreferenceVisible.
    Preference preference = findPreference(preferenceKey);
    if (preference != null) {
      applyWhiteLabeledPreference(preference, args);
    }
  }

  /**
   * Walks the tree recursively and, for each disabled EditTextPreference, shows its stored text as
   * the summary.
   */
  public static void processReadOnlyTextPrefs(PreferenceGroup group) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      final Preference preference = group.getPreference(i);
      if (preference instanceof EditTextPreference && !preference.isEnabled()) {
        EditTextPreference etpref = (EditTextPreference) preference;
        CharSequence value = etpref.getText();
        preference.setSummary(value);
        // Keeps the row drawn as enabled while making it unclickable, so the value stays legible
        // but cannot be edited.
        preference.setShouldDisableView(false);
        preference.setSelectable(false);
      }
      if (preference instanceof PreferenceGroup) {
        processReadOnlyTextPrefs((PreferenceGroup) preference);
      }
    }
  }

  @Override public View findViewById(int id) {
    // Searches the view stored by onCreateView, so this must not be called before the view has
    // been created.
    return m_rootView.findViewById(id);
  }

  @Override public Activity getActivityIfSafe() {
    return FragmentDelegate.getSafeActivity(this);
  }

  @Override public Fragment getFragment() {
    return this;
  }

  @Override public BaseSubscription getSubscription() {
    return BaseSubscription.DEFAULT;
  }

  public BaseSubscription locateSubscription() {
    return BaseSubscription.DEFAULT;
  }

  /**
   * Adapter that allows dividers around every leaf row and, for test runs, tags rows with content
   * descriptions.
   */
  private static class MyPreferenceGroupAdapter extends PreferenceGroupAdapter {
    private final BasePreferenceFragment fragment;

    /**
     * 
     * @param from     the preference screen to adapt.
     * @param fragment the owning fragment.
     */
    public MyPreferenceGroupAdapter(PreferenceScreen from, BasePreferenceFragment fragment) {
      super(from);
      this.fragment = fragment;
    }

    @Override public void onBindViewHolder(PreferenceViewHolder holder, int position) {
      super.onBindViewHolder(holder, position);
      Preference preference = getItem(position);
      // Group rows such as categories and nested screens keep the base adapter's divider rules.
      if (!(preference instanceof PreferenceGroup)) {
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
        // Content descriptions are set only in AQA mode or when the host is LoginOptionsActivity,
        // and only for rows with a non-empty title.
        if (AppConfig.instance.getAqaMode() || fragment.getActivity() instanceof LoginOptionsActivity) {
          if (CoreUtils.isNotEmpty(preference.getTitle())) {
             // The description is the value SettingNames.labelToKey maps the visible title to, so
             // test tooling can find a row by setting key rather than by its displayed label.
             BaseUIUtil.setContentDescription(holder.itemView, (CharSequence)SettingNames.labelToKey.get(preference.getTitle().toString()));
          }
        }
      }
    }
  }

  @Override public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
    return new MyPreferenceGroupAdapter(preferenceScreen, this);
  }

  /**
   * These two are non-null only while the fragment is resumed; onResume sets them and onPause
   * clears them.
   */
  private SharedPreferences m_prefs;
  private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;
  private View m_rootView;


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
    View contentView = super.onCreateView(inflater, c, savedInstanceState);

    // A host that is not a BaseActivity gets the wrapper on every large layout; a BaseActivity
    // host gets it only if supportsWideScreen returns true.
    FragmentActivity activity = getActivity();
    // on large layouts the preference list is wrapped into a max-width container
    if (BaseUIUtil.isLargeLayout(getContext())
        && (!(activity instanceof BaseActivity) || ((BaseActivity) activity).supportsWideScreen())) {
      final View root = inflater.inflate(R.layout.tws_root_max_width_content, c, false);
      final ViewGroup content = root.findViewById(R.id.content);
      // The stub only reserves a slot: it is swapped for the real list, which takes over the
      // stub's layout params so it sits where the layout placed the stub.
      final View contentViewStub = root.findViewById(R.id.contentViewStub);
      ViewGroup.LayoutParams contentViewStubLp = contentViewStub.getLayoutParams();
      content.removeView(contentViewStub);
      content.addView(contentView, contentViewStubLp);
      m_rootView = root;
    }
    else {
      m_rootView = contentView;
    }

    return m_rootView;
  }

  /**
   * Called when preferences have changed. Override and access preferences here instead of creating an anonymous inner
   * class object.
   *
   * @param key The key of the changed preference.
   */
  public void onPreferencesChanged(String key) {
    // to be overridden by derived classes that are interested of preference change notifications
  }

  /**
   * Unregistering here pairs with the registration in onResume, so onPreferencesChanged does not
   * fire for a paused fragment and repeated resumes do not stack listeners.
   */
  @Override public void onPause() {
    super.onPause();
    if (m_prefs != null && m_prefChangeListener != null) {
      m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
    }
    m_prefChangeListener = null;
    m_prefs = null;
  }

  @Override public void onResume() {
    super.onResume();

    // Getting the SharedPreferences object from the PreferenceManager and not from getActivity().
    m_prefs = getPreferenceManager().getSharedPreferences();
    // A new listener instance per resume, so the one removed in onPause is the one that was
    // registered.
    m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changing the EXTENDED_LOG setting closes every AsyncLogger output before subclasses are
        // notified.
        final String EXTENDED_LOG = "EXTENDED_LOG";
        if (EXTENDED_LOG.equals(key))
          AsyncLogger.getInstance().closeAll();

        onPreferencesChanged(key);
      }
    };


    m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);

    // Runs on every resume so read-only summaries reflect values changed while paused.
    processReadOnlyTextPrefs(getPreferenceScreen());


    final Preference iconUploadLog = findPreference("UPLOAD_LOG");
    // On screens without an UPLOAD_LOG preference, findPreference yields null and that null is
    // passed on to Uploader.
    Uploader.setPreferenceReportListener(iconUploadLog, getActivity(), false);

    // The page configuration icon is shown only when the subclass provides config items and their
    // list is non-empty.
    if (this instanceof ConfigMenuProvider) {
      VerticalEllipsisForConfig.showHidePageConfigurationIcon(
          getActivity().getWindow().getDecorView(), !MessageUtils.isEmptyCollection(((ConfigMenuProvider) this).configItemsList()));
    }
    showHideFeedbackIcon();
    if (getActivity() instanceof RootContainerActivity) {
    	((RootContainerActivity)getActivity()).onFragmentResumed(this);
    }
  }
	  

  /**
   * Change the title of a preference.
   *
   * @param prefKey The key of the preference title to change.
   * @param title   Title to be set.
   */
  public void preferenceTitle(String prefKey, String title) {
    // A key that is not found is ignored.
    Preference p = getPreferenceManager().findPreference(prefKey);
    if (p != null) {
      p.setTitle(title);
    }
  }

  public void setPreferenceVisible(final CharSequence prefKey, final boolean visible) {
    // The key must exist on the current screen; findPreference returns null otherwise.
    findPreference(prefKey).setVisible(visible);
  }

  public void showHideFeedbackIcon() {
    // Internal builds leave the feedback icon untouched.
    if (!AllowedFeatures.isInternalBuild()) {
    FragmentActivity activity = getActivity();
    // Shown only if the fragment allows feedback and the host is an AsyncUiHost that wants the
    // button; the feedback listeners are set up only when the icon is shown.
    boolean doShow = allowFeedback() && (activity instanceof AsyncUiHost) && ((AsyncUiHost) activity).showFeedbackButton();
    BaseUIUtil.setVisibleOrGone(getActivity().getWindow().getDecorView().findViewById(R.id.impact_feedback_icon),
        doShow);
    if (doShow) {
      ((AsyncUiHost) activity).setupFeedbackListeners();
    }
    }
  }
}
