/*
 * Hosts the Direct Debit host fragment in an activity started only through the static helpers
 * here, which wrap an argument bundle into the start intent. On first creation the bundle is
 * required and a clone is kept in m_originalArgs. That clone, and the flag that asks for the host
 * fragment to be rebuilt on the next resume, are both saved and restored with instance state.
 * Before login, a DIRECT_DEBIT startup mode either starts a new instance of this activity for a
 * result with the incoming transaction, or marks the host fragment for rebuilding.
 */
package activity.lorvavia.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.app.R;
import shared.app.AppStartupParamsMgr;
import app.shared.util.DirectDebitUtils;
import app.shared.util.RequestCodes;

/**
 * Activity hosting IB Key Direct Debit {@link LorvaViaDdHostFragment}.
 *
 *  Note: transparent activity
 */
public class LorvaViaDdActivity extends LorvaViaActivity<LorvaViaDdHostFragment>
{
    /**
     * Key of the nested argument bundle in the start intent; onCreateGuarded throws if it is
     * absent on first creation.
     */
    private static final String ARGUMENTS = "sab.gt.activity.lorvavia.directdebit.Arguments";

    /**
     * @param h2hActive is H2H active
     * @return start intent
     */
    public static Intent createStartIntent(Context context, int initialAccount, boolean h2hActive)
    {
        // Builds the bundle through DirectDebitController and hands it to the Bundle overload, so
        // every start intent carries the same extras.
        return createStartIntent(context, DirectDebitController.createArguments(initialAccount, false, h2hActive));
    }

    /**
     * Launches activity
     */
    public static void startDirectDebitActivity(Context context, int initialAccount, boolean h2hActive)
    {
        context.startActivity(createStartIntent(context, initialAccount, h2hActive));
    }

    /**
     * @param directDebitTransaction deeplink transaction data
     * @return start intent
     */
    public static Intent createStartIntent(Context context, DirectDebitUtils.DirectDebitTransaction directDebitTransaction)
    {
        // Same path as the account overload, but the bundle carries deeplink transaction data;
        // handleIncomeTransData uses this to start a second instance of this activity.
        return createStartIntent(context, DirectDebitController.createArgumentsForTransaction(directDebitTransaction));
    }

    /**
     * Launches activity
     */
    public static void startDirectDebitActivity(Fragment hostFragment, int initialAccount, boolean h2hActive)
    {
        // requireContext throws if the fragment is not attached, so call this only from an
        // attached fragment.
        Context context = hostFragment.requireContext();
        hostFragment.startActivity(createStartIntent(context, initialAccount, h2hActive));
    }

    /**
     * @param arguments bundle containing {@link DirectDebitController.AccountListInfo} with all necessary info
     * @return start intent
     */
    public static Intent createStartIntent(Context context, Bundle arguments)
    {
        Intent startIntent = new Intent(context, LorvaViaDdActivity.class);
        // The whole bundle is stored as a single extra; both onCreateGuarded and
        // createHostFragment read it back under the same key.
        startIntent.putExtra(ARGUMENTS, arguments);
        startIntent.putExtra("sab.gt.activity.transparent", true);
        return startIntent;
    }
    /**
     * Clone of the start arguments taken on first creation and carried through saved state;
     * rebuilt host fragments get a fresh clone of it.
     */
    private Bundle m_originalArgs;

    private static final String ORIG_ARGS = ARGUMENTS + ".orig";
    private static final String REINIT_ON_RESUME = "sab.gt.activity.lorvavia.directdebit.reInitOnResume";
    /**
     * Set by processNotLoggedInStartupMode for filter type 2 and consumed once by onResumeGuarded;
     * it is saved so a recreation in between does not lose it.
     */
    private boolean m_reInitFragmentOnResume = false;

    //region LorvaViaActivity


    @Override
    public LorvaViaDdHostFragment createHostFragment() {
        return createHostFragment(false);
    }

    @Override
    public LorvaViaDdHostFragment createHostFragment(boolean objectsReleased) {
        LorvaViaDdHostFragment hostFragment = new LorvaViaDdHostFragment();
        // objectsReleased true gives a new clone of m_originalArgs, so changes one fragment makes
        // to its top-level arguments never reach the stored copy; false uses the intent's bundle
        // as is.
        hostFragment.setArguments(objectsReleased ? (Bundle) m_originalArgs.clone() : getIntent().getBundleExtra(ARGUMENTS));
        hostFragment.setConfigBtn(requireViewById(R.id.configure));
        return hostFragment;
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        // A null state means first creation, so the arguments must come from the intent; otherwise
        // both fields come from the saved state.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra(ARGUMENTS);
            if (args != null) {
                m_originalArgs = (Bundle) args.clone();
            }
            else {
                throw new IllegalStateException("Mandatory argument missing. Arg. name: " + ARGUMENTS);
            }
            // Cleared explicitly so a new launch never inherits a pending rebuild.
            m_reInitFragmentOnResume = false;
        }
        else {
            m_reInitFragmentOnResume = savedInstanceState.getBoolean(REINIT_ON_RESUME);
            // From API 33 (TIRAMISU) the typed getParcelable overload is used; older releases need
            // the untyped call.
            m_originalArgs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    savedInstanceState.getParcelable(ORIG_ARGS, Bundle.class)
                    : savedInstanceState.getParcelable(ORIG_ARGS);
        }

        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onResumeGuarded()
    {
        // The flag is reset before the rebuild so the fragment is replaced once per request, not
        // on every resume.
        if (m_reInitFragmentOnResume) {
            m_reInitFragmentOnResume = false;
            createAndReplaceHostFragment(getSupportFragmentManager(), true);
        }

        super.onResumeGuarded();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        super.onSaveInstanceStateGuarded(outState);
        // Keeps the original clone and the pending-rebuild flag alive across recreation;
        // onCreateGuarded reads both back.
        outState.putParcelable(ORIG_ARGS, m_originalArgs);
        outState.putBoolean(REINIT_ON_RESUME, m_reInitFragmentOnResume);
    }

    @Override
    public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode startupMode){
        // Only DIRECT_DEBIT is handled here; any other mode goes straight to the base class.
        if(startupMode == AppStartupParamsMgr.StartupMode.DIRECT_DEBIT) {
            Bundle args = getIntent().getBundleExtra(ARGUMENTS);
            if (args != null) {
                DirectDebitController.AccountListInfo accountListInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? args.getParcelable("ACCOUNT_LIST_INFO", DirectDebitController.AccountListInfo.class)
                        : args.getParcelable("ACCOUNT_LIST_INFO");

                if (accountListInfo == null) {
                    throw new IllegalStateException("Mandatory argument missing. Arg. name: " + "ACCOUNT_LIST_INFO");
                }

                // Filter type 1 consumes the startup parameters and returns without calling super;
                // type 2 marks a rebuild and falls through to super; other values just reach
                // super.
                switch (accountListInfo.getFilterTypes()) {
                    case 1:
                        handleIncomeTransData(DirectDebitUtils.transactionFromMap(AppStartupParamsMgr.getInstance().getParams()));
                        // Parameters are cleared after use so the same deeplink is not handled a
                        // second time.
                        AppStartupParamsMgr.clearParams();
                        return;
                    case 2:
                        m_reInitFragmentOnResume = true;
                }
            }
            else {
                throw new IllegalStateException("Mandatory argument missing. Arg. name: " + ARGUMENTS);
            }
        }
        super.processNotLoggedInStartupMode(startupMode);
    }

    public void handleIncomeTransData(DirectDebitUtils.DirectDebitTransaction directDebitTransaction){
        if(directDebitTransaction != null){
            // Starts a new instance of this activity for a result under RequestCodes.DIRECT_DEBIT,
            // with the transaction as its arguments.
            startActivityForResult(createStartIntent(this, directDebitTransaction), RequestCodes.DIRECT_DEBIT);
        } else {
            // With no transaction, the host fragment is rebuilt from a clone of the original
            // arguments instead.
            createAndReplaceHostFragment(getSupportFragmentManager(),true);
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_directdebit;
    }

    //endregion
}
