/*
 * A table fragment that lists FYI notifications and can expand one requested entry once, or the
 * latest unread entry once. onCreateViewGuarded inflates the layout and reads the request from the
 * arguments. onViewCreatedGuarded wires the list, the viewport helper, the subscription and the
 * list logic that the subclass builds. onResumeGuarded applies the pending requests and then
 * clears them. onSaveInstanceGuarded stores the viewport and marks the input as consumed, so a
 * recreated fragment does not apply the same launch request again. updateArrived handles new
 * arguments that arrive while the fragment is alive.
 */
package sab.gt.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sab.gt.app.R;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.fyi.BaseFyiListLogic;
import app.shared.fyi.FyiScreen;
import app.shared.ui.table.ScrollControlListView;
import app.shared.ui.table.TableAdapter;
import app.shared.util.ResultCallback;
import app.shared.util.ScrollPositionHelper;
import sab.gt.ui.table.TableListFragment;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class BaseFyiFragment<T extends FyiSubscription> extends TableListFragment<T> implements FyiScreen {
    /**
     * Created by the subclass in onViewCreatedGuarded, so adapter(), onResumeGuarded and the other
     * users of this field need the view to exist first.
     */
    private BaseFyiListLogic m_logic;
    private ScrollPositionHelper m_viewPortRestoreLogic;
    
    @Override public TableAdapter adapter() { return m_logic.getAdapter(); }

    /** Get the current subscription of this fragment. */
    @Override public FyiSubscription subscription() { return (FyiSubscription)getSubscription(); }

    /**
     * These static accessors let anonymous runnables and other code reach the private state of a
     * given fragment instance.
     */
    public static BaseFyiListLogic getLogic(BaseFyiFragment fragment) { return fragment.m_logic; }
    public static ScrollPositionHelper getViewPortRestoreLogic(BaseFyiFragment fragment) { return fragment.m_viewPortRestoreLogic; }
    public static void resetInitialVariables(BaseFyiFragment fragment) { fragment.clearInitialVariables(); }
    public static void applyRequestedFyiId(BaseFyiFragment fragment, Bundle arguments) { fragment.extractRequestedFyiId(arguments); }

    /**
     * Holds the pending request: the log id of the FYI to open. It is set from the arguments or
     * from an update bundle and cleared after each resume or update, so it applies at most once.
     */
    private String m_fyiLogIdToOpen;
    private boolean m_expandLatestUnreadFyi;

    @Override public Activity activity() { return getActivity(); }

    @Override public String fyiIdToExpand() { return m_fyiLogIdToOpen; }

    /** Resolve the id of the list. */
    @Override public int listId() { return R.id.fyi_list_view; }
    
    private View m_contentView;
    @Override public View contentView() { return m_contentView; }
    private ScrollControlListView m_listView;
    @Override public ScrollControlListView listView() { return m_listView; }

    /** Create the logic for this fragment. */
    public abstract BaseFyiListLogic createListLogic();

    @Override 
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // When the view is recreated on a fragment that already had a list, the old table binding
        // is released before the new layout replaces it.
        if (m_listView != null) unbindTable();
        m_contentView = inflater.inflate(R.layout.fyi_list, group, false);
        // onSaveInstanceGuarded always writes "clear_input_intent" as true. So the launch
        // arguments are read on first creation, but not after a restore that already consumed
        // them.
        if (savedInstanceState == null
            || !savedInstanceState.getBoolean("clear_input_intent", false)) {
            extractRequestedFyiId(getArguments());
            m_expandLatestUnreadFyi = getArguments().getBoolean("sab.gt.fyi.expand_latest_unread", false);
        }

        return m_contentView;
    }

    private void clearInitialVariables() {
        m_fyiLogIdToOpen = null;
        m_expandLatestUnreadFyi = false;
    }

    private void extractRequestedFyiId(Bundle arguments) {
        // Missing arguments or a missing key give a null id; the request is logged only when the
        // id is not blank.
        m_fyiLogIdToOpen = arguments != null ? arguments.getString("sab.gt.fyi.log_id") : null;
        if (CoreUtils.isNotBlank(m_fyiLogIdToOpen)) MessageUtils.logWithFlag("FyiActivity: requested to load FYI #" + m_fyiLogIdToOpen, true);
    }

    @Override public void startFullAuthenticationIfNeeded(ResultCallback callback) { RoRwSwitchLogic.startIfAuthorized(getActivity(), callback); }

    @Override public void onSaveInstanceGuarded(Bundle bundle) {
        super.onSaveInstanceGuarded(bundle);
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewportToBundle(bundle);
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
        // This is set even when no viewport helper exists yet, so any later restore skips
        // re-reading the request.
        bundle.putBoolean("clear_input_intent", true);
    }

    /**
     * The runnable runs at once on the calling thread. It replaces the requested id with the one
     * in the new bundle, asks the logic to expand it, and then clears both request flags,
     * including expand-latest.
     */
    @Override public void updateArrived(Bundle input) {
        new Runnable() { 
            @Override public void run() {
                applyRequestedFyiId(BaseFyiFragment.this, input);
                if (m_logic != null) {
                    m_logic.expandPendingFyi();
                }
                resetInitialVariables(BaseFyiFragment.this);
            }
        }.run();
    }

    /**
     * Expand-latest must be set on the adapter before the base resume (while the adapter is
     * loading, the first result selects the latest unread FYI), and pending expansion happens
     * after it; both request flags are cleared at the end so they apply once.
     */
    @Override public void onResumeGuarded() {
        m_logic.getAdapter().setLoading(m_expandLatestUnreadFyi);
        super.onResumeGuarded();
        m_logic.getAdapter().expandIfRequested();
        // The viewport is restored from the fragment arguments only after the list has handled its
        // queued layout, once the posted runnable runs. The earlier restore in
        // onViewCreatedGuarded used the saved state.
        m_listView.post(new Runnable() { @Override public void run() { getViewPortRestoreLogic(BaseFyiFragment.this).restoreViewport(getArguments()); } });
        if (m_logic != null) m_logic.expandPendingFyi();
        // The flags are cleared so that a later resume with no new request does not expand
        // anything again.
        clearInitialVariables();
    }

    /**
     * The list must be fetched before the scroll helper is built around it. The subscription is
     * obtained before the subclass creates the list logic.
     */
    @Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_listView = (ScrollControlListView)getList();
        m_viewPortRestoreLogic = new ScrollPositionHelper(m_listView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        getOrCreateSubscription();
        m_logic = createListLogic();
    }

    @Override public void onCreateGuarded(Bundle bundle) {}
}
