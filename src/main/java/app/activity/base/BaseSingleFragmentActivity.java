/*
 * Hosts one main fragment in the fragment holder container and forwards activity events to it,
 * such as dialogs, activity results, bulletins, the config menu, feedback and the three-dot menu.
 * On a fresh start onCreateGuarded builds that fragment with createFragment and adds it. A
 * lifecycle callback registered in preOnCreateGuarded re-registers whatever fragment attaches to
 * or resumes in the holder, so m_fragment follows restores and swaps. changeFragment adds,
 * replaces or reconfigures the holder's fragment, and before a swap it clears tool views and
 * fragment-level dialogs. Tool views added to the toolbars are tracked in one list so they can be
 * found, removed by tag or cleared together.
 */
package app.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import control.Control;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.FragmentProvider;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import app.shared.ui.TwsToolbar;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * U is the main fragment type; onCreateGuarded casts the result of createFragment to Fragment, so
 * each U instance must also be a Fragment.
 */
public abstract class BaseSingleFragmentActivity<U extends ActivityHost>
		extends BaseFragmentActivity<BaseSubscription> implements ToolbarHost, FragmentProvider, ConfigMenuProvider {
	/**
	 * Main fragment of the holder, null until registerFragment runs;
	 * reconfigureCurrentFragmentIfNeeded, onReconfigure and switchFragment dereference it without
	 * a check, so they need it set.
	 */
	private U																	m_fragment;
	/**
	 * Class and arguments of the fragment shown before switchFragment, used by switchFragmentBack
	 * to rebuild it; it stays set after going back.
	 */
	private Pair<Class<? extends Fragment>, Bundle>								m_switchedFragment;
	/**
	 * Every view this activity put into a toolbar, one entry per toolbar per add call; the remove
	 * and presence methods work only on views listed here.
	 */
	private List<View>															m_toolbarViews								= new ArrayList<>();
	/**
	 * IDs of dialogs built by the fragment in onCreateDialog; a repeated ID is queued again, so
	 * removeDialog then runs once per entry.
	 */
	private Queue<Integer>														m_fragmentDialogIds							= new ArrayDeque<>();
	/**
	 * Layout ID of the last title view, starting at 0; setTitle skips re-inflating when the same
	 * layout is asked for again.
	 */
	private int																	m_lastSetTitle;
	/**
	 * True when the last inflated title view is a TextView; setTitle writes title text only then.
	 */
	private boolean																m_textAsTitle								= false;
	/**
	 * Registered non-recursively, so it sees only fragments of the activity's own manager, not
	 * child fragments; this is how a fragment restored by the system, which skips createFragment,
	 * becomes m_fragment.
	 */
	private FragmentManager.FragmentLifecycleCallbacks							m_fragmentLifecycleCallback					= new FragmentManager.FragmentLifecycleCallbacks() {
		@Override
		public void onFragmentAttached(FragmentManager fm, Fragment a_f, Context a_ctx) {
			setCreatorActivityFor(BaseSingleFragmentActivity.this, a_f);
			registerFragmentIfNeededFor(BaseSingleFragmentActivity.this, a_f);
		}

		@Override
		public void onFragmentResumed(FragmentManager fm, Fragment a_f) {
			// Registers before refreshing, because refreshToolbar reads m_fragment and a
			// back-stack pop can resume a different fragment than the one last registered.
			registerFragmentIfNeededFor(BaseSingleFragmentActivity.this, a_f);
			setupHeader();
			refreshToolbar();
		}
	};

	/**
	 * Changes the fragment without adding a back-stack entry.
	 */
	public void changeFragment(Class<? extends Fragment> a_fragmentClass, Bundle b) {
		changeFragment(a_fragmentClass, b, false);
	}

	@Override
	public List<View> findViewInToolbar(int a_viewId) {
		// Takes the first match from each non-null toolbar, so one ID used in two toolbars gives
		// two views; the list is empty when none match.
		List<View> l_view = new ArrayList<View>();
		Iterator<TwsToolbar> iter = getTwsToolbars().iterator();
		while (iter.hasNext()) {
			TwsToolbar value = iter.next();
			if (value != null) {
				View v = value.findViewById(a_viewId);
				if (v != null) {
					l_view.add(v);
				}
			}
		}
		return l_view;
	}

	/** Collects all fragments of the activity, each preceded by its nested child fragments. */
	@Override
	public List<Fragment> fragmentList() {
		// Post-order walk: children come before their parent; for fragment A holding B, which
		// holds C, the result is [C, B, A].
		List<Fragment> l_list = super.fragmentList();
		List<Fragment> l_listFin = new ArrayList<Fragment>();
		if (MessageUtils.isNotEmpty(l_list)) {
			for (Fragment fragment : l_list) {
				l_listFin.addAll(fragmentList(fragment));
				l_listFin.add(fragment);
			}
		}
		return l_listFin;
	}

	@Override
	public void removeToolbarToolView(List<View> a_views) {
		// A tracked view sits in only one toolbar, but removal is tried on every toolbar since
		// which one holds it is not recorded.
		for (View view : a_views) {
			if (m_toolbarViews.contains(view)) {
				TwsToolbar toolbar = null;
				Iterator<TwsToolbar> iter = getTwsToolbars().iterator();
				while (iter.hasNext()) {
					toolbar = iter.next();
					toolbar.removeToolView(view);
				}
				m_toolbarViews.remove(view);
			}

		}
	}

	/**
	 * Three outcomes: an empty holder gets an add, a fragment of another class is replaced, and a
	 * fragment of the same class stays and is reconfigured with b. For example, with X shown, a
	 * call for Y replaces it, while a call for X only reconfigures X.
	 */
	public void changeFragment(Class<? extends Fragment> a_fragmentClass, Bundle b, boolean a_addToBackStack) {

		boolean l_logAll = logger().logAll();
		if (l_logAll) {
			logger().debug(".changeFragment() fragmentClass=" + a_fragmentClass);
		}

		try {
			FragmentManager fm = getSupportFragmentManager();

			// Read only for the debug log.
			List<Fragment> fragments = fm.getFragments();
			int l_fragmentSize = fragments.size();
			if (l_logAll) {
				logger().debug(".changeFragment() fragments[size=" + l_fragmentSize + "]=" + fragments);
			}

			Fragment rootFragment = fm.findFragmentById(fragmentHolderId());
			if (l_logAll) {
				logger().debug(".changeFragment() fragment=" + rootFragment);
			}

			// Tri-state: null keeps the current fragment, false adds, true replaces.
			Boolean replace = null;
			if (rootFragment == null) {
				replace = false;
			} else {
				// Exact class match, so a subclass of the shown fragment's class counts as a
				// different class and leads to a replace.
				boolean sameClass = rootFragment.getClass().equals(a_fragmentClass);

				if (l_logAll) {
					logger().debug(".changeFragment() sameClass=" + sameClass);
				}

				if (sameClass) {
					// same fragment class: no change, the fragment gets reconfigured instead
					replace = null;
				} else {
					replace = true;
				}
			}

			if (l_logAll) {
				logger().debug(".changeFragment() replace=" + replace);
			}

			if (replace != null) {
				// tool views of activity must be removed
				clearToolbarToolViews();

				// Fragment-level dialogs are dropped so the new fragment cannot be shown a dialog
				// cached for the old one.
				clearDialogCacheOfActivity();

				// Needs a public no-argument constructor; a failure lands in the catch below,
				// after tool views and dialogs have already been cleared, while the old fragment
				// stays in place.
				Fragment fragentToAdd = a_fragmentClass.newInstance();
				if (l_logAll) {
					logger().debug(".changeFragment() new fragment created: " + fragentToAdd);
				}
				fragentToAdd.setArguments(b);
				// Gives the creator activity before the transaction; the attach callback sets it
				// again once the fragment attaches.
				setCreatorActivityIfNeeded(fragentToAdd);

				FragmentTransaction transaction = fm.beginTransaction();

				if (replace) {
					if (l_logAll) {
						logger().debug(".changeFragment() replace fragment in transaction: " + fragentToAdd);
					}

					cleanUpOnCollapse(true);

					transaction.replace(fragmentHolderId(), fragentToAdd);
				} else {
					if (l_logAll) {
						logger().debug(".changeFragment() add fragment to transaction: " + fragentToAdd);
					}
					transaction.add(fragmentHolderId(), fragentToAdd);
				}

				if (a_addToBackStack) {
					// Unnamed entry; clearFragmentBackStack pops all entries without needing a
					// name.
					transaction.addToBackStack(null);
				}

				transaction.commit();
				// Runs the transaction now, so the new fragment is attached, and through the
				// attach callback registered as m_fragment, before onFragmentChanged runs.
				fm.executePendingTransactions();

				// Receives false after an add and true after a replace.
				onFragmentChanged(replace);
			} else {
				if (l_logAll) {
					logger().debug(".changeFragment() no rootFragment change needed");
				}

				// A same-class fragment that is not an ActivityHost is left as it is.
				if (rootFragment instanceof ActivityHost) {
					if (l_logAll) {
						logger().debug(
								".changeFragment() rootFragment instanceof IBaseFragment and will be reconfigured");
					}

					((ActivityHost) rootFragment).reconfigureIfNeeded(this, b);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from commit, is only logged and never reaches the
			// caller.
			logger().err("changeFragment(). Error creating new Fragment " + a_fragmentClass + ": " + e, e);
		}
	}

	/**
	 * This method adds a ToolView to the all toolbars connected with this
	 * activity.The ToolView itself is created out of a R.layout.window_title_tool
	 * 
	 * @param a_drawableId ID of the drawable
	 * @param a_tag        tag set on the ToolView
	 * @return returns a Arraylist of all created views
	 */

	@Override
	public ArrayList<View> addToolbarToolView(int a_drawableId, String a_tag) {
		// -1 tells the overload to keep the ID from the layout.
		return addToolbarToolView(a_drawableId, -1, a_tag);
	}

	/**
	 * This method adds a ToolView to the all toolbars connected with this
	 * activity.The ToolView itself is created out of a R.layout.window_title_tool
	 * 
	 * @param a_drawableId ID of the drawable
	 * @param a_id         ID of the ToolView, -1 keeps the layout's ID
	 * @param a_tag        tag set on the ToolView
	 * @return returns a Arraylist of all created views
	 */
	@Override
	public ArrayList<View> addToolbarToolView(int a_drawableId, int a_id, String a_tag) {
		// A view can have only one parent, so one ImageView is inflated per toolbar; each is
		// square at toolSize, padded by toolPadding on all sides, tracked and returned.
		ArrayList<View> l_addedViews = new ArrayList<View>();

		Iterator<TwsToolbar> l_it = getTwsToolbars().iterator();
		while (l_it.hasNext()) {
			TwsToolbar l_toolbar = l_it.next();

			ImageView l_toolbarImage = (ImageView) getLayoutInflater().inflate(R.layout.window_title_tool, l_toolbar,
					false);
			if (a_id != -1) {
				l_toolbarImage.setId(a_id);
			}
			l_toolbarImage.setImageResource(a_drawableId);
			l_toolbarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int l_tol = l_toolbar.toolPadding();
			l_toolbarImage.setPadding(l_tol, l_tol, l_tol, l_tol);
			l_toolbarImage.setTag(a_tag);

			l_toolbar.addToolView(l_toolbarImage, l_toolbar.toolSize(),
					l_toolbar.toolSize(), Gravity.RIGHT | Gravity.END);
			m_toolbarViews.add(l_toolbarImage);
			l_addedViews.add(l_toolbarImage);
		}
		return l_addedViews;
	}

	/**
	 * methode to find an element inside a Toolbar
	 * 
	 * @param a_tag
	 * @return a List<View> of found elements, empty list if not
	 */
	@Override
	public List<View> findViewInToolbar(String a_tag) {
		// findViewWithTag searches the whole toolbar hierarchy, not only tracked views, and
		// returns the first match from each non-null toolbar.
		List<View> l_list = new ArrayList<View>();
		Iterator<TwsToolbar> iter = getTwsToolbars().iterator();
		while (iter.hasNext()) {
			TwsToolbar value = iter.next();
			if (value != null) {
				View v = value.findViewWithTag(a_tag);
				if (v != null) {
					l_list.add(v);
				}
			}
		}
		return l_list;
	}

	/**
	 * Removes a Tooview out of the toolbar
	 * 
	 * @param a_tag
	 */
	@Override
	public void removeToolbarToolView(String a_tag) {
		// Matches are gathered first because removeToolbarToolView(List) removes from
		// m_toolbarViews, and doing that while iterating it would throw
		// ConcurrentModificationException.
		List<View> viewsToRemove = new ArrayList<>();
		for (View view : m_toolbarViews) {
			if (CoreUtils.objectsEqual(view.getTag(), a_tag)) {
				viewsToRemove.add(view);
			}
		}
		removeToolbarToolView(viewsToRemove);
	}

	//
	// PRIVATE METHODS
	//

	private List<Fragment> fragmentList(Fragment a_fragment) {
		// isAdded is checked first because a fragment that is not added has no child manager to
		// ask; such a fragment contributes no children.
		List<Fragment> l_list = new ArrayList<Fragment>();
		FragmentManager childFragmentManager = a_fragment.isAdded() ? a_fragment.getChildFragmentManager() : null;
		List<Fragment> l_fragments = childFragmentManager == null ? null : childFragmentManager.getFragments();
		if (MessageUtils.isNotEmpty(l_fragments)) {
			for (Fragment l_f : l_fragments) {
				l_list.addAll(fragmentList(l_f));
				l_list.add(l_f);
			}
		}
		return l_list;
	}

	//
	// ABSTRACT METHODS
	//
	public abstract U createFragment();

	/**
	 * Adds a custom ToolView to the all toolbars connected with this
	 * activity.The ToolView is created out customToolView Layout
	 * 
	 * @param a_customToolViewLayout Layout of the ToolView
	 * @param a_tag                  tag set on the ToolView
	 * @return a List of all created views
	 */
	@Override
	public List<View> addToolbarCustomToolView(int a_customToolViewLayout, int a_left, int a_top, int a_right,
			int a_bottom, int a_gravitiy, String a_tag) {
		// Like addToolbarToolView, but the caller gives the layout; the four bounds and the
		// gravity go unchanged to addCustomToolView.
		List<View> l_addedViews = new ArrayList<View>();

		Iterator<TwsToolbar> l_it = getTwsToolbars().iterator();
		while (l_it.hasNext()) {
			TwsToolbar l_toolbar = l_it.next();

			View l_toolbarView = getLayoutInflater().inflate(a_customToolViewLayout, l_toolbar,
					false);

			l_toolbarView.setTag(a_tag);
			l_toolbar.addCustomToolView(l_toolbarView, a_left, a_top, a_right, a_bottom, a_gravitiy);
			m_toolbarViews.add(l_toolbarView);
			l_addedViews.add(l_toolbarView);
		}
		return l_addedViews;
	}

	@Override
	public List<View> addToolbarCustomToolViewToTheEnd(int a_customToolViewLayout, int a_left, int a_top, int a_right,
			int a_bottom, int a_gravitiy, String a_tag) {
		// Same as addToolbarCustomToolView except that the view goes through
		// addCustomToolViewToEnd.
		List<View> l_addedViews = new ArrayList<View>();

		Iterator<TwsToolbar> l_it = getTwsToolbars().iterator();
		while (l_it.hasNext()) {
			TwsToolbar l_toolbar = l_it.next();

			View l_toolbarView = getLayoutInflater().inflate(a_customToolViewLayout, l_toolbar,
					false);
			l_toolbarView.setTag(a_tag);
			l_toolbar.addCustomToolViewToEnd(l_toolbarView, a_left, a_top, a_right, a_bottom, a_gravitiy);
			m_toolbarViews.add(l_toolbarView);
			l_addedViews.add(l_toolbarView);
		}
		return l_addedViews;
	}

	@Override
	public boolean allowFeedback() {
		FeedbackCapable feedbackFragment = fragment();

		// Both must agree: the activity must allow feedback, and the fragment, when present, must
		// allow it too; super true with the fragment false gives false.
		return super.allowFeedback() && (feedbackFragment == null || feedbackFragment.allowFeedback());
	}

	@Override
	public void beforeThreeDotMenuAction() {
		// The activity prepares first, then the fragment.
		super.beforeThreeDotMenuAction();
		if (m_fragment != null) {
			m_fragment.beforeThreeDotMenuAction();
		}
	}

	public void clearFragmentBackStack() {
		FragmentManager fm = getSupportFragmentManager();

		// Popping the first entry inclusively removes it and every entry above it; popBackStack is
		// queued, so the pop is not done on return, and with no entries nothing happens.
		int bsc = fm.getBackStackEntryCount();
		if (bsc > 0) {
			FragmentManager.BackStackEntry firstBackStackEntry = fm.getBackStackEntryAt(0);

			// clears all fragments from the back stack
			fm.popBackStack(firstBackStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void clearToolbarToolViews() {
		// Every tracked view is removed from every toolbar before the list is emptied.
		for (View value : m_toolbarViews) {
			Iterator<TwsToolbar> iter = getTwsToolbars().iterator();
			while (iter.hasNext()) {
				TwsToolbar toolbar = iter.next();
				toolbar.removeToolView(value);
			}
		}
		m_toolbarViews.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PageConfigContext> configItemsList() {
		// Uses the fragment's config items when it provides a config menu, else the interface
		// default.
		if (m_fragment instanceof ConfigMenuProvider) {
			return ((ConfigMenuProvider) m_fragment).configItemsList();
		}
		return ConfigMenuProvider.super.configItemsList();
	}

	@Override
	public boolean configItemsPresent() {
		if (m_fragment instanceof ConfigMenuProvider) {
			return ((ConfigMenuProvider) m_fragment).configItemsPresent();
		}
		return ConfigMenuProvider.super.configItemsPresent();
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_base_single_fragment;
	}

	@Override
	public boolean enableImpactTradeLaunchpad() {
		// True only when the base allows it and the fragment is a
		// RootContainerActivity.RootFragment that also returns true.
		if (super.enableImpactTradeLaunchpad()) {
			U l_fragment = fragment();
			if (l_fragment instanceof RootContainerActivity.RootFragment) {
				return ((RootContainerActivity.RootFragment) l_fragment).enableImpactTradeLaunchpad();
			}
		}
		return false;
	}

	public final U fragment() {
		return m_fragment;
	}

	/**
	 * Overriding this moves the holder for changeFragment, onCreateGuarded and the registration
	 * filter together.
	 */
	public int fragmentHolderId() {
		return R.id.fragment_holder;
	}

	@Override
	public Fragment getFragment() {
		// Null while no main fragment is registered.
		return m_fragment != null ? m_fragment.getFragment() : null;
	}

	@Override
	public BaseSubscription getSubscription() {
		// Reuses a located subscription; otherwise a new ActivitySubscription is built on each
		// call and not stored here.
		BaseSubscription l_toRet = null;
		l_toRet = locateSubscription();
		if (l_toRet == null) {
			l_toRet = new ActivitySubscription(createSubscriptionKey());
		}
		return l_toRet;
	}

	public int layout() {
		return R.layout.single_fragment;
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// The base handles the result first; a missing fragment is logged as an error, not thrown.
		super.onActivityResultGuarded(requestCode, resultCode, data);
		U fragment = fragment();
		if (fragment != null) {
			fragment.onActivityResultGuarded(requestCode, resultCode, data);
		} else {
			logger().err(".onActivityResultGuarded fragment is null");
		}
	}

	@Override
	public void onBulletinsUpdated(BulletinsMessageHandler a_messageHandler) {
		super.onBulletinsUpdated(a_messageHandler);
		if (fragment() != null) {
			fragment().onBulletinsUpdated(a_messageHandler);
		}
	}

	@Override
	public Dialog onCreateDialog(int a_id, Bundle a_args) {
		Dialog dialog = null;
		U l_fragment = fragment();
		if (l_fragment != null) {
			dialog = l_fragment.onCreateDialog(a_id, a_args, this);
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(a_id, a_args);
		} else {
			// single-fragment activity
			// remember the (fragment-level) dialog IDs to remove them later when changing
			// fragments
			m_fragmentDialogIds.add(a_id);
		}
		return dialog;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		// On a fresh start the fragment is created and registered before the layout is set; on
		// restore the system re-attaches it and the attach callback registers it.
		super.onCreateGuarded(savedInstanceState);

		if (savedInstanceState == null) {
			Fragment fragment = (Fragment) createFragment();
			setCreatorActivityIfNeeded(fragment);
			registerFragment(fragment);
		}

		setContentView(layout());
		m_fragmentHolder = findViewById(fragmentHolderId());
		m_appbar = findViewById(R.id.appBarLayout);

		// switch to the multi fragment activity if that mode is configured
		if (FragmentMode.isMultiFragmentMode()) {
			logger().log(".onCreateGuarded() cfg change -> switch to multi fragment mode", true);
			Intent intent = new Intent();
			intent.setClass(this, MultiFragmentActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (logger().logAll()) {
				logger().debug(".onCreateGuarded() savedInstanceState: " + savedInstanceState);
			}

			if (savedInstanceState == null) {
				// pass "extra" data that came with the intent
				passIntentExtraToFragmentArguments(m_fragment, "sab.gt.intent.counter");
				// Extras are copied into the arguments before the add, so the fragment sees them
				// when it is created.
				passIntentExtraToFragmentArguments(m_fragment, "sab.gt.intent.counter.delegate");

				// This commit is queued, not run at once, so the fragment attaches after
				// onCreateGuarded returns.
				getSupportFragmentManager().beginTransaction().add(fragmentHolderId(), m_fragment.getFragment())
						.commit();
			}
		}
	}

	@Override
	public void onDestroyGuarded() {
		// Unregistered before the base teardown, so fragment callbacks during destruction no
		// longer touch this activity.
		getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(m_fragmentLifecycleCallback);
		super.onDestroyGuarded();
	}

	/**
	 * Hook run right after a change; here it only refreshes icon visibility.
	 */
	public void onFragmentChanged(Boolean replace) {
		// called just after the new fragment has been put in place
		BaseActivity.updateIconsVisibility(this);
	}

	// callbable from any fragment-mode-specific fragments
	public void onFragmentResumed(ActivityHost a_fragment) {
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		U l_fragment = fragment();
		if (l_fragment != null) {
			l_fragment.onPrepareDialog(id, dialog, args);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onReconfigure(Intent a_intent) {
		// The intent's extras go to the current fragment, which must be registered.
		Bundle args = a_intent.getExtras();
		reconfigureCurrentFragmentIfNeeded(args);
	}

	@Override
	public void onStoragePermissionsChanged(boolean permissionsInfo) {
		// Only top-level fragments are told, not the nested ones that fragmentList would include.
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragmentList) {
			if (fragment instanceof ActivityHost) {
				((ActivityHost) fragment).storagePermissionsChanged(permissionsInfo);
			}
		}
	}

	@Override
	public void preOnCreateGuarded(Bundle savedInstanceState) {
		super.preOnCreateGuarded(savedInstanceState);
		// false means non-recursive, so child fragments do not trigger the callback.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(m_fragmentLifecycleCallback, false);
	}

	public boolean reconfigureCurrentFragmentIfNeeded(Bundle b) {
		// The paused state only adds a log line; reconfiguration runs either way, and its result
		// comes from the fragment.
		if (Control.isGlobalPaused()) {
			MessageUtils.logDebug("  m_fragment instanceof IBaseFragment and will be reconfigured");
		}

		return m_fragment.reconfigureIfNeeded(this, b);
	}

	@Override
	public void refreshToolbar() {
		// Without a fragment the toolbars keep their current setup and an error is logged.
		if (m_fragment != null) {
			ToolbarHost.applyToolbarConfig(this.getTwsToolbars(), this, m_fragment);
		} else {
			logger().err(".refreshToolbar failed, fragment was null inside " + BaseSingleFragmentActivity.class.getName());
		}
	}

	/** registers the main fragment of the screen */
	public void registerFragment(Fragment fragment) {
		// Replaces m_fragment with any fragment passed in; registerFragmentIfNeeded limits this to
		// the fragment in the holder.
		try {
			m_fragment = (U) fragment;
		} catch (ClassCastException e) {
			logger().err(".registerFragment - a fragment is attached that cannot be casted to the main type of this screen: " + fragment.getClass());
		}
	}

	@Override
	public void setNavigationType(TwsToolbar.NavDefaultDrawable navDefaultDrawable) {
		// Null toolbars are skipped.
		for (TwsToolbar tToolbar : this.getTwsToolbars()) {
			if (tToolbar != null) {
				tToolbar.setNavigationType(navDefaultDrawable);
			}
		}
	}

	@Override
	public void setSearchVisibility(int visibility) {
		// Null toolbars and toolbars without a search view are skipped.
		for (TwsToolbar tToolbar : getTwsToolbars()) {
			if (tToolbar == null) {
				continue;
			}
			View searchView = tToolbar.getSearchView();
			if (searchView != null) {
				searchView.setVisibility(visibility);
			}
		}
	}

	/**
	 * Sets the title in the toolbar, if a_layoutId != 0 it inflates that layout
	 * as the toolbar's title view
	 * 
	 * @param a_title
	 * @param a_layoutId
	 */
	@Override
	public void setTitle(String a_title, int a_layoutId) {
		// Calling ("A", L) inflates L for each toolbar, sets "A" if L is a TextView and records L;
		// calling ("B", L) then only sets "B"; calling with 0 inflates nothing and reuses the old
		// TextView state, and because it records 0, a later L is inflated again.
		for (TwsToolbar value : getTwsToolbars()) {

			if (a_layoutId != 0 && m_lastSetTitle != a_layoutId) {
				View addedLayout = getLayoutInflater().inflate(a_layoutId, null);
				m_textAsTitle = (addedLayout instanceof TextView ? true : false);
				value.setTitleView(addedLayout);
			}
			if (m_textAsTitle) {
				value.setTitleText(a_title);
			}
		}
		// just for proof the title has been already set
		if (!getTwsToolbars().isEmpty()) {
			// Recorded only when toolbars exist, so a call made with no toolbars does not stop a
			// later inflate.
			m_lastSetTitle = a_layoutId;
		}
	}

	/**
	 * Empty hook called from the resume callback before the toolbar refresh.
	 */
	public void setupHeader() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean supportsBottomSheetConfigMenu() {
		// Delegates to the fragment when it provides a config menu, else the interface default.
		if (m_fragment instanceof ConfigMenuProvider) {
			return ((ConfigMenuProvider) m_fragment).supportsBottomSheetConfigMenu();
		}
		return ConfigMenuProvider.super.supportsBottomSheetConfigMenu();
	}

	public void switchFragment(Class<? extends Fragment> newFragmetClass, Bundle args) {
		// Saves the current fragment's class and the arguments bundle it was created with, not its
		// live state, so switching back rebuilds it from those arguments.
		Fragment l_fragm = this.m_fragment.getFragment();
		this.m_switchedFragment = Pair.create(l_fragm.getClass(), l_fragm.getArguments());
		this.changeFragment(newFragmetClass, args);
	}

	public void switchFragmentBack() {
		// Does nothing if nothing was switched; if the saved class is still shown, changeFragment
		// only reconfigures it.
		if (this.m_switchedFragment != null) {
			this.changeFragment(this.m_switchedFragment.first, this.m_switchedFragment.second);
		}
	}

	@Override
	public boolean toolViewPresent(String a_tag) {
		// Checks tracked views only, unlike findViewInToolbar(String), which searches the whole
		// toolbar.
		for (View value : m_toolbarViews) {
			if (CoreUtils.objectsEqual(value.getTag(), a_tag)) {
				return true;
			}
		}
		return false;
	}

	/** accessor used by the fragment lifecycle callback */
	public static void registerFragmentIfNeededFor(BaseSingleFragmentActivity activity, Fragment fragment) {
		activity.registerFragmentIfNeeded(fragment);
	}

	/** accessor used by the fragment lifecycle callback */
	public static void setCreatorActivityFor(BaseSingleFragmentActivity activity, Object object) {
		activity.setCreatorActivityIfNeeded(object);
	}

	private void clearDialogCacheOfActivity() {
		// remove the old dialog IDs to avoid re-showing them later by
		// mistake
		// (this is activity-level cache so it would pollute the
		// fragment-level cache)
		for (Integer dialogId : m_fragmentDialogIds) {
			removeDialog(dialogId);
		}
		m_fragmentDialogIds.clear();
	}

	private void passIntentExtraToFragmentArguments(ActivityHost a_host, String a_key) {
		// Passes the host's fragment to the base overload that copies the intent extra.
		passIntentExtraToFragmentArguments(a_key, a_host.getFragment());
	}

	/**
	 * registers the main fragment of the screen, calls {@link #registerFragment(Fragment)}
	 * if needed
	 *
	 * @param fragment
	 */
	private void registerFragmentIfNeeded(Fragment fragment) {
		// Fragments added to a container report the container's ID, so child fragments and those
		// in other containers are ignored; the same instance is not registered twice.
		if (fragment.getId() == fragmentHolderId()) {
			// only register the fragment attached to the fragment holder

			if (fragment == fragment()) {
				// already registered
				return;
			}
			registerFragment(fragment);
		}
	}

	private void setCreatorActivityIfNeeded(Object object) {
		// Only hosts that say they need it receive this activity as creator.
		if (object instanceof CreatorActivityHost) {
			CreatorActivityHost host = (CreatorActivityHost) object;
			if (host.requireCreatorActivity()) {
				host.creatorActivity(this);
			}
		}
	}

}
