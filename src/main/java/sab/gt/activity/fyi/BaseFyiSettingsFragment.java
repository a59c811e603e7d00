/*
 * A settings screen for FYI notification filters, run by a FyiPresenter that each subclass builds
 * in createLogic. The presenter is created when the view is created, refreshed on each resume,
 * handed the outgoing bundle on save, and told to clean up when back is pressed. Meanwhile the
 * fragment acts as its host: it forwards disclaimer answers, push availability changes and scroll
 * requests. A setting to scroll to can be passed in the arguments under FYI_SETTING_CODE (see
 * scrollBundle), and the first scrollTo call consumes it.
 */
package sab.gt.activity.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.fyi.FyiDisclaimerFragment;
import app.shared.fyi.FyiFragmentCallbacks;
import app.shared.fyi.FyiPresenter;
import app.shared.fyi.FyiSettingsSubscriptionLogic;
import app.shared.fyi.FyiSubscriptionListener;
import sab.gt.shared.gcm.GcmAvailability;
import app.shared.util.BaseUIUtil;

/** Shows the settings for FYI managing notification settings.
 * The parent fragment can take over scrolling by implementing FyiSettingScroller.
 * @see FyiSettingsFragment
 */
public abstract class BaseFyiSettingsFragment extends BaseFragment<FyiSettingsSubscription> implements FyiFragmentCallbacks {

    /**
     * Null until onViewCreatedGuarded. Resume, save and the callback methods below dereference it,
     * so they assume the view has been created.
     */
    private FyiPresenter m_fyiLogic;

    public interface FyiSettingScroller {
        /** Scrolls the host to the given setting position
         * @param yPos - the Y position to which scroll should happen*/
        void scrollToFyiSetting(int yPos);
    }

    /** Provides access to the shared FYI logic */
    public static FyiPresenter getFyiLogic(BaseFyiSettingsFragment fragment) { return fragment.m_fyiLogic; }

    /**
     * The argument key that holds the setting code to scroll to.
     */
    public static final String FYI_SETTING_CODE = "FYI_SETTING_CODE";

    /**
     * Each key gets a new FyiSettingsSubscription; initParams are not used.
     */
    @Override public FyiSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... initParams) {
        return new FyiSettingsSubscription(key);
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        // The back callback is tied to this fragment's lifecycle. On back it disposes of the
        // presenter, then disables itself so the back press it sends to the activity is not caught
        // here again.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                getFyiLogic(BaseFyiSettingsFragment.this).onDestroy();
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        });
    }

    @Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fyi_settings, container, false);
    }

    @Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Created after the superclass has set up the view, then registered as disclaimer listener
        // when needed.
        m_fyiLogic = createLogic(savedInstanceState);

        FyiDisclaimerFragment.setListenerIfNeeded(requireActivity(), this);
    }

    public abstract FyiPresenter createLogic(Bundle savedInstanceState);

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        m_fyiLogic.refresh();
    }

    @Override public void onSaveInstanceGuarded(Bundle outState) {
        // The presenter receives the outgoing bundle before the superclass saves its own state
        // into it.
        m_fyiLogic.restoreState(outState);
        super.onSaveInstanceGuarded(outState);
    }

    @Override public Activity activity() { return getActivity(); }

    @Override public ActivityResultLauncher<Intent> registerForActivityResult(ActivityResultCallback<ActivityResult> activityResultCallback) {
        // Uses the StartActivityForResult contract, so the caller's callback gets a plain
        // ActivityResult for any intent it launches.
        return super.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResultCallback);
    }

    /**
     * Both answers call setFilter through runOnUiOrPlatform for the same notification code: cancel
     * passes false and acknowledge passes true.
     */
    @Override public void onCancel(final String contextNotifCode) { BaseUIUtil.runOnUiOrPlatform(() -> m_fyiLogic.setFilter(contextNotifCode, false)); }
    @Override public void onAcknowledge(final String contextNotifCode) { BaseUIUtil.runOnUiOrPlatform(() -> m_fyiLogic.setFilter(contextNotifCode, true)); }
    @Override public void gcmAvailabilityUpdated(GcmAvailability availability) { m_fyiLogic.onGcmAvailability(availability); }
    @Override public FyiSubscriptionListener fyiSubscription() {
        // Returns this fragment's settings subscription, creating it through createSubscription if
        // none exists yet.
        return getOrCreateSubscription();
    }

    /** Scrolls to the given position, through the parent fragment if it supports that */
    @Override
    public void scrollTo(int yPos) {
        // A parent that implements FyiSettingScroller takes over scrolling; otherwise the view
        // with id scroll inside this fragment scrolls to x 0. requireViewById throws if no such
        // view exists.
        final Fragment parentFrag = getParentFragment();
        if (parentFrag instanceof FyiSettingScroller) {
            ((FyiSettingScroller)parentFrag).scrollToFyiSetting(yPos);
        } else {
            requireView().requireViewById(R.id.scroll).scrollTo(0, yPos);
        }
        // The code is removed after scrolling, so settingCodeForScroll returns null from then on
        // and the scroll happens only once.
        final Bundle args = getArguments();
        if (args != null) { args.remove(FYI_SETTING_CODE); }
    }

    @Override
    public String settingCodeForScroll() {
        // Returns null when there are no arguments or the key is absent.
        final Bundle args = getArguments();
        return args != null ? args.getString(FYI_SETTING_CODE) : null;
    }
    
    /** Provide arguments that make the settings screen scroll to the given setting code */
    public static Bundle scrollBundle(String codeToScrollTo) {
        // For example, scrollBundle("X") set as arguments makes settingCodeForScroll return "X"
        // until the first scrollTo.
        final Bundle result = new Bundle();
        result.putString(FYI_SETTING_CODE, codeToScrollTo);
        return result;
    }

    @Override public void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData configData) {
        logger().log(".onFyiSettings FYI config received in FyiSettingsActivity: " + configData, true);
        // Every configuration that arrives initializes the presenter again.
        m_fyiLogic.initialize();
    }

    public boolean privacyMode() {
        // Returns false when the fragment is not attached to a BaseActivity.
        final BaseActivity baseActivity = getBaseActivity();
        return baseActivity != null && baseActivity.privacyMode();
    }
}
