/*
 * A bottom sheet that shows a P&L computation for one field and contract, plus an optional
 * account, all passed as fragment arguments. Lifecycle callbacks are relayed to a FragmentDelegate
 * through its subscription hooks. getSubscription builds a PnLComputationSubscription lazily from
 * the arguments. That subscription calls back into loading, displayPnlComputation and
 * pnlComputationDisplayFailed. The last two post their view work to the UI thread through the host
 * activity and do nothing once no activity is available. Views are looked up in onViewCreated. The
 * content root is cleared in onDestroyView, after which findViewById logs an error and returns
 * null.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.activity.base.ActivityHost;
import app.activity.base.FragmentDelegate;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import utils.MessageUtils;
import utils.PrivacyModeSnackbar;

import app.contract2.PnlResult;

public class PnLComputationBottomSheetFragment extends TwsBottomSheetDialogFragment
    implements ActivityHost
{
    /**
     * Argument keys shared by newInstance, which writes them, and getSubscription, which reads
     * them.
     */
    private static final String BUNDLE_FIELD_ID = "BUNDLE_FIELD_ID";
    private static final String BUNDLE_CONID_EXCH = "BUNDLE_CONID_EXCH";
    private static final String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    private FragmentDelegate m_logic;

    private PnLComputationSubscription m_subscription;
    /**
     * Built from this class's name, not per instance.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey =
        new BaseSubscription.SubscriptionKey(PnLComputationBottomSheetFragment.class.getName());
    private View m_content;


    private ComputationListAdapter m_pnlComputationAdapter;
    private View m_loading;
    private View m_debugPnlContainer;

    @Override
    public void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The delegate exists only after onCreate, and every lifecycle hook below depends on it.
        m_logic = new FragmentDelegate(this);
    }

    @Override
    public View onCreateViewGuarded(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        m_content = inflater.inflate(R.layout.pnl_computation_bottom_sheet, container, false);
        return m_content;
    }

    @Override
    public void onViewCreated(
        View view,
        Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        m_loading = view.findViewById(R.id.loading);

        m_debugPnlContainer = view.findViewById(R.id.pnl_computation_container);
        final RecyclerView rv = view.findViewById(R.id.field_additional_info);
        m_pnlComputationAdapter = new ComputationListAdapter(view.getContext());
        rv.setAdapter(m_pnlComputationAdapter);
        rv.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        LinksUtils.bindFaqLink(view.findViewById(R.id.learn_more), "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION);
        new PrivacyModeSnackbar().showForFragment(this, m_content);
    }

    @Override
    public void onDestroyView()
    {
        // The root is cleared before the delegate releases the subscription, so any later
        // findViewById logs and returns null instead of reaching a destroyed view.
        m_content = null;
        super.onDestroyView();
        m_logic.releaseSubscription();
    }

    @Override
    public View findViewById(
        int id)
    {
        if (m_content == null)
        {
            // The Exception is only logged for its stack trace; it is never thrown.
            MessageUtils.logErrorWithCause(
                "Can not find view by id, m_rootView==null on " + this,
                new Exception("TRACE"));
            return null;
        }
        return m_content.findViewById(id);
    }

    @Override
    public Activity getActivityIfSafe()
    {
        // May be null; both display callbacks check for that before posting UI work.
        return m_logic.getFragmentActivity();
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    public BaseSubscription locateSubscription()
    {
        return m_subscription;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_logic.onResumeSubscription();
    }

    @Override
    public void onSaveInstanceState(
        Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving instance state also tells the delegate to stop the subscription.
        m_logic.onStopSubscription();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        m_logic.onDestroyHook();
    }

    @Override
    public boolean onPrepareDialog(
        int state,
        Dialog dialog,
        Bundle bundle)
    {
        // Returns false; no dialog preparation is handled here.
        return false;
    }

    public static PnLComputationBottomSheetFragment newInstance(
        String fieldId,
        String conidExch,
        String account)
    {
        final PnLComputationBottomSheetFragment fragment = new PnLComputationBottomSheetFragment();
        final Bundle args = new Bundle();
        args.putString(BUNDLE_FIELD_ID, fieldId);
        args.putString(BUNDLE_CONID_EXCH, conidExch);
        // The account key is written only when present; getSubscription then reads a missing key
        // back as null.
        if (account != null)
            args.putString(BUNDLE_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_logic.onSaveState();
    }

    @Override
    public PnLComputationSubscription getSubscription()
    {
        // Built on first call from the fragment arguments, so the fragment must carry them, as
        // newInstance ensures; later calls return the same instance until subscription(...)
        // replaces it.
        if (m_subscription == null)
        {
            final Bundle fragmentArguments = getArguments();
            final String fieldId = fragmentArguments.getString(BUNDLE_FIELD_ID);
            final String conidExch = fragmentArguments.getString(BUNDLE_CONID_EXCH);
            final String account = fragmentArguments.getString(BUNDLE_ACCOUNT);
            m_subscription =
                new PnLComputationSubscription(m_subscriptionKey, fieldId, conidExch, account);
        }
        return m_subscription;
    }

    public void subscription(
        PnLComputationSubscription subscription)
    {
        m_subscription = subscription;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey()
    {
        return m_subscriptionKey;
    }

    public void loading(
        boolean show)
    {
        // Runs on the caller's thread, unlike the two methods below.
        BaseUIUtil.setVisibleOrGone(m_loading, show);
    }

    public void displayPnlComputation(final List<PnlResult.StyledRow> items)
    {
        final Activity ACTIVITY = getActivityIfSafe();
        if (ACTIVITY != null)
        {
            // The view changes are posted to the UI thread, whichever thread calls this method.
            ACTIVITY.runOnUiThread(() -> {
                m_debugPnlContainer.setVisibility(View.VISIBLE);
                m_pnlComputationAdapter.setItems(items);
            });
        }
    }

    public void pnlComputationDisplayFailed(final String s)
    {
        final Activity ACTIVITY = getActivityIfSafe();
        if (ACTIVITY != null)
        {
            ACTIVITY.runOnUiThread(() -> {
                Toast.makeText(ACTIVITY, s, Toast.LENGTH_LONG).show();
                // The sheet closes right after the toast, so a failed computation leaves nothing
                // on screen.
                dismiss();
            });
        }
    }
}
