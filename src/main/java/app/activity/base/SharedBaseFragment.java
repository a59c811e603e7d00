/*
 * Wraps the fragment lifecycle so subclasses get *Guarded hooks, mostly only while the activity
 * state mask reports the host active, with throwables logged instead of propagated. onAttach
 * builds the read-only/read-write switch logic and picks up the toolbar host, onCreate builds the
 * FragmentDelegate, and onCreateView wraps the subclass view in a FrameLayout or a wide-screen
 * layout that becomes the root view. Resume, pause, stop, save and destroy forward to the delegate
 * and the FragmentStateMask in fixed orders. Subscriptions are keyed by class name, the activity's
 * key and an intent counter, reused from app storage when found, otherwise created by the
 * subclass.
 */
package app.activity.base;

import app.config.AppServices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import text.Logger;

import res.ViewIds;
import res.LayoutIds;

import app.logging.LoggerNameProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.FragmentStateMask;
import app.shared.activity.base.RoRwSwitchContract;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.activity.login.LanguageManager;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.ui.component.VerticalEllipsisForConfig;
import app.shared.util.BaseUIUtil;

import utils.BaseLogger;
import utils.MessageUtils;

import control.AllowedFeatures;

/**
 *  <p>Base class for fragments; lifecycle callbacks are guarded and forwarded to the *Guarded() hooks.</p>
 * */

public abstract class SharedBaseFragment<T extends BaseSubscription> extends Fragment implements ActivityHost, CreatorActivityHost, RoRwSwitchContract, LoggerNameProvider {
    /**
     * Created in onAttach only when the activity is active, released and nulled in onDetach, so
     * roRwSwitchLogic() throws outside that window.
     */
    private RoRwSwitchLogic m_roRwSwitchLogic;
    /**
     * Makes onDestroyLogic act once; onCreate resets it whenever it builds a new delegate.
     */
    private boolean m_logicDestroyed;
    /**
     * The bundle given to the latest onCreate, handed out by savedInstanceState().
     */
    private Bundle m_savedInstanceState;
    /**
     * Stays null if onCreate ran while the activity was inactive, so the lifecycle forwards below
     * test it before use.
     */
    private FragmentDelegate m_logic;
    private final Logger m_logger;
    private final FragmentStateMask m_states;
    /**
     * Built once by createSubscriptionKey and returned unchanged afterwards.
     */
    protected BaseSubscription.SubscriptionKey m_subscriptionKey;
    private T m_subscription;
    /**
     * Either the FrameLayout wrapper or the inflated wide-screen layout; cleared in
     * onDestroyViewGuarded.
     */
    private ViewGroup m_rootView;
    /**
     * Set in onAttach only when the context implements ToolbarHost; cleared in onDetach.
     */
    private ToolbarHost m_toolbarAccessor;
    private TextView m_watermark;
    /**
     * Shared by all instances, so the counter keeps rising across every fragment created in the
     * process.
     */
    private static final AtomicInteger s_uniqCounter = new AtomicInteger(0);
    /**
     * True from the end of resumeActiveFragment until onPauseGuarded.
     */
    private boolean m_activated;
    /**
     * Weak so this fragment does not keep the creating activity alive; cleared at the end of every
     * onResume.
     */
    private WeakReference<Activity> m_creatorActivity = new WeakReference<>(null);
    /**
     * Set by onStop and cleared in resumeActiveFragment; selects which close hook runs when
     * picture-in-picture ends.
     */
    private boolean m_PiPmodeClosed;
    /**
     * Created by initAccountChooser; driven from resume and pause, and its views are disposed in
     * onDestroyLogic.
     */
    private AccountChooserController m_accountChooserLogic;

    /**
     * Records the activity before attachment so getActivityEarly has one while getActivity is
     * still null.
     */
    @Override
    public void creatorActivity(Activity activity) {
        this.m_creatorActivity = new WeakReference<>(activity);
    }

    /**
     * Forwards to the activity's legacy dialog API; does nothing while the fragment is unattached.
     */
    public void showDialog(int i) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.showDialog(i);
        }
    }

    @Override
    public FragmentStateMask states() {
        return this.m_states;
    }

    /**
     * Null once the reference is cleared in onResume or the activity has been collected.
     */
    public Activity creatorActivity() {
        return this.m_creatorActivity.get();
    }
    /**
     @return the fragment's activity as provided by the fragment logic, when it is safe to use it
     */
    @Override
    public FragmentActivity getActivityIfSafe(){
        // Depends on the delegate that onCreate builds only when the activity was active.
        return m_logic.getFragmentActivity();
    }

    @Override
    public RoRwSwitchLogic roRwSwitchLogic() {
        // Only valid between an onAttach that found the activity active and the following
        // onDetach.
        if (this.m_roRwSwitchLogic == null) {
            throw new IllegalStateException("RoRw switch logic was not initialized");
        } else {
            return this.m_roRwSwitchLogic;
        }
    }

    public void showDialog(int i, Bundle bundle) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.showDialog(i, bundle);
        }
    }
    
    /**
     * incrementAndGet makes the first call return 1, and concurrent callers get distinct values.
     */
    public static int getNextFragmentCounter() {
        return s_uniqCounter.incrementAndGet();
    }

    public SharedBaseFragment() {
        this.m_activated = false;
        this.m_PiPmodeClosed = false;
        // The tag appends the identity hash in hex, e.g. a hash of 255 gives "Name@ff", so
        // instances with the same logger name can be told apart.
        this.m_logger = new BaseLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));
        this.m_states = new FragmentStateMask(this);
    }

    /**
     * The gate most lifecycle callbacks share: false when the subclass has no mask yet or the
     * activity is not active.
     */
    private boolean isActivityInValidStateForInit() {
        ActivityStateMask activityStateMask = activityStateMask();
        return activityStateMask != null && activityStateMask.isActive();
    }

    /**
     * The flag makes disposal, onDestroyGuarded and subscription release happen at most once per
     * created delegate; the last two need a delegate.
     */
    private void onDestroyLogic() {
        if (!this.m_logicDestroyed) {
            this.m_logicDestroyed = true;
            if (this.m_accountChooserLogic != null) {
                this.m_accountChooserLogic.disposeViews();
            }
            if (this.m_logic != null) {
                onDestroyGuarded();
                this.m_logic.releaseSubscription();
            }
        }
    }

    /**
     * Nulling the switch logic makes roRwSwitchLogic() throw until the next attach finds the
     * activity active.
     */
    private void onDetachLogic() {
        if (this.m_logic != null) {
            this.m_logic.onPauseHook();
        }
        if (this.m_roRwSwitchLogic != null) {
            this.m_roRwSwitchLogic.release();
        }
        this.m_roRwSwitchLogic = null;
    }

    /**
     * Order matters: the subclass hook runs first, then the subscription resumes and the mask
     * records resume, and onPostResumeGuarded runs last before the fragment counts as activated.
     */
    private void resumeActiveFragment() {
        onResumeGuarded();
        this.m_PiPmodeClosed = false;
        if (this.m_logic != null) {
            this.m_logic.onResumeSubscription();
        }
        this.m_states.onResumeState();
        if (this.m_accountChooserLogic != null) {
            this.m_accountChooserLogic.onStop();
        }
        // Fragments nested in a BottomSheetDialogFragment leave the toolbar icons untouched.
        if (!(getParentFragment() instanceof BottomSheetDialogFragment)) {
            showHidePageConfigurationIcon();
            showHideFeedbackIcon();
        }
        
        onPostResumeGuarded();
        this.m_activated = true;
    }

    /**
     * Autofill stays off unless the subclass overrides supportsAutofill to return true.
     */
    private void setupImportanceForAutofill(View view) {
        if (!supportsAutofill()) {
            BaseUIUtil.disableAutofill(view);
        }
    }

    /**
     * True when either this fragment or its activity provides config items; requireActivity throws
     * if the fragment is detached.
     */
    private boolean showPageConfigurationIcon() {
        FragmentActivity requireActivity = requireActivity();
        return ((this instanceof ConfigMenuProvider) && ((ConfigMenuProvider) this).configItemsPresent()) || ((requireActivity instanceof ConfigMenuProvider) && ((ConfigMenuProvider) requireActivity).configItemsPresent());
    }

    public ToolbarHost accessor() {
        return this.m_toolbarAccessor;
    }

    public int accountSelectorLayout() {
    	return LayoutIds.account_selector_header;
    }

    public abstract ActivityStateMask activityStateMask();

    public abstract boolean activitySupportsWideScreen();

    /**
     * Parent part of this fragment's key; null when no activity is known or it is not an
     * AsyncUiHost.
     */
    public BaseSubscription.SubscriptionKey createActivitySubscriptionKey() {
        Activity activityEarly = getActivityEarly();
        if (activityEarly instanceof AsyncUiHost) {
            return ((AsyncUiHost) activityEarly).createSubscriptionKey();
        }
        return null;
    }

    public FragmentDelegate createFragmentLogic() {
        return new FragmentDelegate(this);
    }

    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    public abstract T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... objArr);

    /**
     * Built once and cached, so later calls return the same key even if the arguments or the
     * intent change.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        if (this.m_subscriptionKey == null) {
            Bundle arguments = getArguments();
            int counter = -1;
            int argumentCounter = (arguments == null) ? -1 : arguments.getInt("sab.gt.intent.counter", -1);
            Activity activityEarly = getActivityEarly();
            // Logged but not fatal; the key is still built, from the arguments' counter.
            if (activityEarly == null) { 
            	logger().err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
            }
            // Arguments win; if they lack the counter and an activity is known, its intent extra
            // is used. E.g. arguments without the extra and an intent holding 7 give counter 7;
            // neither gives -1.
            if (argumentCounter != -1 || activityEarly == null) {
                counter = argumentCounter;
            } else {
                counter = activityEarly.getIntent().getIntExtra("sab.gt.intent.counter", -1);
            }
            this.m_subscriptionKey = createSubscriptionKeyImpl(getClass().getName(), createActivitySubscriptionKey(), counter);
        }
        return this.m_subscriptionKey;
    }

    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String str, BaseSubscription.SubscriptionKey subscriptionKey, int i) {
        // -1 means no counter and is stored as Integer.MAX_VALUE, so every key built without a
        // counter carries that same value.
        if (i == -1) {
            return new BaseSubscription.SubscriptionKey(str, subscriptionKey, Integer.MAX_VALUE, subscriptionProcessPriority());
        }
        return new BaseSubscription.SubscriptionKey(str, subscriptionKey, i, subscriptionProcessPriority());
    }

    /**
     * Asks each TwsBottomSheetDialogFragment that is also an ActivityHost for the dialog and
     * returns the first non-null result; null for an empty list or when none answers.
     */
    public Dialog findDialogInBottomSheetFragments(List<Fragment> list, int i, Bundle bundle, Activity activity) {
        if (!MessageUtils.isEmptyCollection(list)) {
            for (Fragment next : list) {
                if ((next instanceof TwsBottomSheetDialogFragment) && (next instanceof ActivityHost)) {
                    Dialog onCreateDialog = ((ActivityHost) next).onCreateDialog(i, bundle, activity);
                    if (onCreateDialog != null) {
                        return onCreateDialog;
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
	public View findViewById(int i) {
        // Searches only inside this fragment's root, which is null before onCreateView and after
        // onDestroyViewGuarded; then it logs with a stack trace and returns null.
        ViewGroup rootView = rootView();
        if (rootView != null) {
            return rootView.findViewById(i);
        }
        this.m_logger.err(".findViewById Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
        return null;
    }

    /**
     * Falls back to the creator activity, which only helps until the end of the first onResume.
     */
    public Activity getActivityEarly() {
        Activity activity = getActivity();
        return activity == null ? this.m_creatorActivity.get() : activity;
    }
    
    @Override
	public Fragment getFragment(){
    	return this;
    }

    /**
     * Lookup order: the cached field, then app storage by key (dropped when isSubscriptionValid
     * returns false), then a new one from createSubscription; the arguments reach only that last
     * step.
     */
    public final T getOrCreateSubscription(Object... objArr) {
        T t = this.m_subscription;
        if (t != null) {
            return t;
        }
        this.m_subscription = locateSubscription();
        if (this.m_subscription != null && !isSubscriptionValid()) {
            this.m_subscription = null;
        }
        if (this.m_subscription == null) {
            this.m_subscription = createSubscription(createSubscriptionKey(), objArr);
        }
        return this.m_subscription;
    }

    @Override
	public final T getSubscription() {
        return this.m_subscription;
    }

    public void initAccountChooser(View view, boolean privacyMode) {
        this.m_accountChooserLogic = new AccountChooserController(this, privacyMode);
        this.m_accountChooserLogic.bindView(view);
    }

    public boolean isActivated() {
        return this.m_activated;
    }

    /**
     * Override to return false to skip resumeActiveFragment in onResume while the root container
     * is still notified.
     */
    public boolean isActiveFragment() {
        return true;
    }

    public boolean isDestroyed() {
        return this.m_logicDestroyed;
    }

    /**
     * Returning false makes getOrCreateSubscription discard a stored subscription and create a new
     * one.
     */
    public boolean isSubscriptionValid() {
        return true;
    }

    /**
     * Uses the same lazily built key as creation; the stored object is cast to T without a check.
     */
    public final T locateSubscription() {
        return (T) AppServices.subscriptionStorage().findSubscription(createSubscriptionKey());
    }

    public void logState(String label) {
        FragmentDelegate.logFragmentState(this, label);
    }

    public final Logger logger() {
        return this.m_logger;
    }

    public abstract void notifyRootContainerIfNeeded();

    @Override
    public void onActivityCreated(Bundle bundle) {
        logState("onActivityCreated()");
        super.onActivityCreated(bundle);
    }

    @Override
    public void onAttach(Context context) {
        logState("onAttach()");
        super.onAttach(context);
        // Without an active activity nothing below runs, leaving the switch logic null and the
        // mask not attached.
        if (isActivityInValidStateForInit()) {
            try {
                this.m_states.attach();
                this.m_roRwSwitchLogic = createRoRwSwitchLogic();
                if (context instanceof ToolbarHost) {
                    this.m_toolbarAccessor = (ToolbarHost) context;
                }
                onAttachGuarded(context);
                logState("onAttachGuarded()");
            } catch (Throwable th) {
                logger().err(".onAttach Error in onAttachGuarded() on " + this + " : " + th, th);
            }
        }
    }

    public void onAttachGuarded(Context context) {
    }

    @Override
	public boolean onBulletinsUpdated(BulletinsMessageHandler bulletinsMessageHandler) {
        return false;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        logState("onCreate()");
        LanguageManager.logFragmentCreate(this);
        try {
            // Stored before any hook runs so they and later callbacks can read it through
            // savedInstanceState().
            this.m_savedInstanceState = bundle;
            // Runs before super.onCreate and whatever the activity state.
            preOnCreateGuarded(bundle);
            super.onCreate(bundle);
            if (isActivityInValidStateForInit()) {
                // A fresh delegate on each create; resetting the flag lets onDestroyLogic act
                // again for it.
                this.m_logic = createFragmentLogic();
                this.m_logicDestroyed = false;
                this.m_states.onCreateState();
                onCreateGuarded(bundle);
                logState("onCreateGuarded()");
            }
        } catch (Throwable th) {
            // Failures are logged and swallowed, so the fragment may carry on without a delegate.
            Log.e("aTws", "Error in onCreate() on " + this + " : " + th, th);
        }
    }

    @Override
    public Dialog onCreateDialog(int i, Bundle bundle, Activity activity) {
        // Searches sibling fragments in the parent manager; an unattached fragment has no manager
        // to ask.
        if (isAdded()) {
            return findDialogInBottomSheetFragments(getParentFragmentManager().getFragments(), i, bundle, activity);
        }
        return null;
    }

    public abstract void onCreateGuarded(Bundle bundle) throws JSONException;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateViewGuarded;
        logState("onCreateView()");
        try {
            if (isActivityInValidStateForInit()) {
                View onCreateViewGuarded2 = onCreateViewGuarded(layoutInflater, viewGroup, bundle);
                // The FrameLayout wrapper is used unless the layout is large and both this
                // fragment and its activity allow wide screen; e.g. a large layout with
                // supportsWideScreen false still gets the FrameLayout.
                if (!BaseUIUtil.isLargeLayout(getContext()) || !supportsWideScreen() || !activitySupportsWideScreen()) {
                	FrameLayout frameLayout = new FrameLayout(getContext());
                    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // A view can have only one parent, so a view the subclass already attached is
                    // detached before wrapping.
                    ViewParent parent = onCreateViewGuarded2.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(onCreateViewGuarded2);
                    }
                    this.m_rootView = frameLayout;
                    frameLayout.addView(onCreateViewGuarded2);
                } else {
                    // The wide-screen layout carries a placeholder content view; its layout params
                    // are kept and the subclass view takes its place in the container.
                    ViewGroup viewGroup2 = (ViewGroup) layoutInflater.inflate(LayoutIds.wide_screen_fragment, viewGroup, false);
                    ViewGroup viewGroup3 = (ViewGroup) viewGroup2.findViewById(ViewIds.wide_screen_container);
                    onCreateViewGuarded = viewGroup2.findViewById(ViewIds.wide_screen_content);
                    ViewGroup.LayoutParams layoutParams = onCreateViewGuarded.getLayoutParams();
                    viewGroup3.removeView(onCreateViewGuarded);
                    viewGroup3.addView(onCreateViewGuarded2, layoutParams);
                    this.m_rootView = viewGroup2;
                }
                // Found anywhere under the root; when the layouts supply none, setWatermark only
                // logs a warning.
                this.m_watermark = (TextView) this.m_rootView.findViewById(ViewIds.watermark);
                setWatermark();
                return this.m_rootView;
            }
            this.m_logger.warning(".onCreateView activityDestroyed for " + this + "; Returning empty view!");
            // An inactive activity gets an empty placeholder view instead of null.
            return new View(requireActivity());
        } catch (Throwable th) {
            this.m_logger.err(".onCreateView Error in onCreateView() on " + this + " : " + th, th);
            // After an exception the fragment gets no view at all.
            return null;
        }
    }

    public abstract View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) throws ParseException, JSONException;

    @Override
    public void onDestroy() {
        logState("onDestroy()");
        // Subclass teardown and subscription release happen before super.onDestroy and before the
        // mask records destruction.
        onDestroyLogic();
        super.onDestroy();
        this.m_states.onDestroyState();
    }

    public void onDestroyGuarded() {
    }

    @Override
    public void onDestroyView() {
        logState("onDestroyView()");
        // Unlike onDestroy, super runs before the subclass hook here.
        super.onDestroyView();
        try {
            onDestroyViewGuarded();
        } catch (Throwable th) {
            logger().err("Error in onDestroyView() on " + this + " : " + th, th);
        }
    }

    /**
     * Overrides that skip super keep the old root, so findViewById would keep searching the
     * destroyed view.
     */
    public void onDestroyViewGuarded() {
        this.m_rootView = null;
    }

    @Override
    public void onDetach() {
        logState("onDetach()");
        // The switch logic and toolbar reference go before super.onDetach; the mask is marked
        // detached last.
        onDetachLogic();
        this.m_toolbarAccessor = null;
        super.onDetach();
        this.m_states.detach();
    }

    @Override
    public final void onPause() {
        logState("onPause()");
        super.onPause();
        try {
            onPauseGuarded();
        } catch (Throwable e) {
            logger().err(".onPause Error in onPauseGuarded() on " + this + " : " + e, e);
        }
    }

    /**
     * Overrides should call super, since this updates the mask, saves delegate state and clears
     * the activated flag.
     */
    public void onPauseGuarded() {
        this.m_states.onPauseState();
        if (this.m_accountChooserLogic != null) {
            this.m_accountChooserLogic.onStart();
        }
        if (this.m_logic != null) {
            this.m_logic.onSaveState();
        }
        this.m_activated = false;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Only leaving picture-in-picture acts, and exactly one hook runs: stopped since the last
        // resume gives the dismiss hook, otherwise the expand hook.
        if (this.m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithDismiss();
        }
        if (!this.m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithExpand();
        }
    }

    public void onPipModeCloseWithDismiss() {
    }

    public void onPipModeCloseWithExpand() {
    }

    public void onPostResumeGuarded() {
    }

    @Override
    public boolean onPrepareDialog(int i, Dialog dialog, Bundle bundle) {
        return false;
    }

    @Override
    public final void onResume() {
        logState("onResume()");
        try {
            LanguageManager.logFragmentResume(this);
            super.onResume();
            // With an inactive activity nothing resumes and the fragment stays not activated.
            if (isActivityInValidStateForInit()) {
                if (isActiveFragment()) {
                    resumeActiveFragment();
                }
                notifyRootContainerIfNeeded();
            } else {
                FragmentActivity activity = getActivity();
                // The warning is skipped while an AsyncUiHost activity reports it is collapsing.
                if (!(activity instanceof AsyncUiHost) || !((AsyncUiHost) activity).isCollapsing()) {
                    logger().warning(".onResume: not allowed to show: " + this);
                }
            }
        } catch (Throwable e) {
            logger().err(".onResume Error in onResume() on " + this + " : " + e, e);
        }
        // Runs even after an exception; from here getActivityEarly depends on getActivity alone.
        this.m_creatorActivity.clear();
    }

    public void onResumeGuarded() {
    }

    public void onSaveInstanceGuarded(Bundle bundle) {
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        logState("onSaveInstanceState()");
        try {
            // Subclass state, subscription stop and the mask's saved flag are handled before
            // super.onSaveInstanceState.
            saveInstanceStateInt(bundle);
            super.onSaveInstanceState(bundle);
        } catch (Throwable th) {
            logger().err("Error in onSaveInstanceState() on " + this + " : " + th, th);
        }
    }

    @Override
    public void onStart() {
        logState("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        logState("onStop()");
        super.onStop();
        if (this.m_logic != null) {
            this.m_logic.onDestroyHook();
        }
        // Lets a picture-in-picture exit before the next resume run the dismiss hook.
        this.m_PiPmodeClosed = true;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        logState("onViewCreated()");
        try {
            super.onViewCreated(view, bundle);
            // Autofill is configured before the subclass sees the view.
            if (isActivityInValidStateForInit()) {
                setupImportanceForAutofill(view);
                onViewCreatedGuarded(view, bundle);
                return;
            }
            this.m_logger.warning(".onViewCreated: activityDestroyed for " + this);
        } catch (Throwable th) {
            this.m_logger.err(".onViewCreated Error in onViewCreated() on " + this + " : " + th, th);
        }
    }

    public void onViewCreatedGuarded(View view, Bundle bundle) throws JSONException {
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        logState("onViewStateRestored()");
        try {
            super.onViewStateRestored(bundle);
            // Checks Activity.isDestroyed instead of the state mask used by the other callbacks.
            if (!getActivity().isDestroyed()) {
                onViewStateRestoredGuarded(bundle);
                return;
            }
            this.m_logger.warning(".onViewStateRestored: activityDestroyed for " + this);
        } catch (Throwable th) {
            this.m_logger.err(".onViewStateRestored Error in onViewStateRestored() on " + this + " : " + th, th);
        }
    }

    public void onViewStateRestoredGuarded(Bundle bundle) {
    }

    public void preOnCreateGuarded(Bundle bundle) {
    }

    @Override
	public boolean requireCreatorActivity() {
        return true;
    }

    /**
     * Unlike findViewById, throws when the root view is null or the id is not found.
     */
    public View requireViewById(int i) {
        return Objects.requireNonNull(this.m_rootView).requireViewById(i);
    }

    public ViewGroup rootView() {
        return this.m_rootView;
    }

    /**
     * Returns false without running the runnable when no safe activity is available; true means it
     * was handed to the activity.
     */
    public final boolean runOnUiThread(Runnable runnable) {
        Activity activityIfSafe = getActivityIfSafe();
        if (activityIfSafe == null) {
            return false;
        }
        activityIfSafe.runOnUiThread(runnable);
        return true;
    }

    /**
     * Order: the subclass writes the bundle, the delegate stops the subscription, then the mask
     * records the saved state.
     */
    public void saveInstanceStateInt(Bundle bundle) {
        onSaveInstanceGuarded(bundle);
        if (this.m_logic != null) {
            this.m_logic.onStopSubscription();
        }
        this.m_states.onSaveInstanceState();
    }

    @Override
	public Bundle savedInstanceState() {
        return this.m_savedInstanceState;
    }

    public final void setSubscription(T t) {
        this.m_subscription = t;
    }

    /**
     * Needs the view found in onCreateView; otherwise it only logs.
     */
    public void setWatermark() {
        if (this.m_watermark == null) {
            this.m_logger.warning(".setWatermark Watermark view is not found");
        } else {
            BaseUIUtil.setHeaderText(this.m_watermark);
        }
    }

    /**
     * Internal builds leave the icons untouched; otherwise the icon shows only when
     * allowFeedback() holds and an AsyncUiHost activity asks for it, and listeners are set up only
     * when it is shown and a toolbar host exists.
     */
    public void showHideFeedbackIcon() {
        if (!AllowedFeatures.isInternalBuild()) {
            boolean showFeedback = false;
            Activity activityEarly = getActivityEarly();
            if (allowFeedback() && (activityEarly instanceof AsyncUiHost)) {
                if (((AsyncUiHost) activityEarly).showFeedbackButton()) {
                    showFeedback = true;
                }
            }
            ToolbarHost accessor = accessor();
            if (accessor != null) {
                Iterator it = accessor.findViewInToolbar("feedback").iterator();
                while (it.hasNext()) {
                    BaseUIUtil.setVisibleOrGone((View) it.next(), showFeedback);
                }
                if (showFeedback) {
                    ((AsyncUiHost) activityEarly).setupFeedbackListeners();
                }
            }
        }
    }

    /**
     * Only fragments that are ConfigMenuProviders touch the icon; it shows when either provider
     * has items.
     */
    public void showHidePageConfigurationIcon() {
        ToolbarHost accessor = accessor();
        if ((this instanceof ConfigMenuProvider) && accessor != null) {
            List<View> findViewInToolbar = accessor.findViewInToolbar(ViewIds.page_config_icon);
            boolean showPageConfigurationIcon = showPageConfigurationIcon();
            Iterator<View> it = findViewInToolbar.iterator();
            while (it.hasNext()) {
            	VerticalEllipsisForConfig.showHidePageConfigurationIcon(showPageConfigurationIcon, it.next());
            }
        }
    }

    /**
     * Reaches only direct child fragments that are ActivityHosts; deeper ones are reached only if
     * those children forward it too.
     */
    @Override
	public void storagePermissionsChanged(boolean hasAccess) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ActivityHost) {
                ((ActivityHost) fragment).storagePermissionsChanged(hasAccess);
            }
        }
    }

    /**
     * Priority placed in every key this fragment builds.
     */
    public BaseSubscription.ProcessPriority subscriptionProcessPriority() {
        return BaseSubscription.ProcessPriority.NORMAL;
    }

    public boolean supportsAutofill() {
        return false;
    }

    /**
     * Wide screen needs this and activitySupportsWideScreen both true.
     */
    public boolean supportsWideScreen() {
        return true;
    }
}
