/*
 * Lists push messages from the subscription's push table model through a PushMessageAdapter;
 * tapping a non-header row toggles whether it is expanded. On save, the fragment stores the list
 * viewport and the message of the current entry if it is highlighted. On restore, the viewport
 * comes back at once, while re-expanding that message waits in m_postBindTask until bindTable
 * posts it to the list. With nothing to restore, an argument flag can make the model auto-select
 * instead. Views and the adapter are created in onViewCreatedGuarded, so the table hooks need that
 * to have run.
 */
package sab.gt.activity.raltara;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.push2.PushMessageAdapter;
import app.push2.PushMessageRow;
import app.push2.PushTableModel;

import app.tablemodel.ListItem;

import app.pushlist.TwsPushListSubscription;

import java.io.Serializable;

import org.json.JSONException;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.ScrollControlListView;
import app.shared.ui.table.TableController;
import app.shared.ui.table.ItemFilter;
import app.shared.util.BaseUIUtil;
import app.shared.util.ScrollPositionHelper;
import sab.gt.ui.table.TableListFragment;

import utils.MessageUtils;

public class TwsPushFragment extends TableListFragment<TwsPushListSubscription> {

    // saved-state key of the last expanded message
    public static final String TWS_PUSH_FRAGMENT_LAST_EXPANDED = "tws.push.fragment.last_expanded";

    private View m_contentView;
    private ScrollControlListView m_listView;
    /**
     * Set only when restoring, and run once after the next bind.
     */
    private Runnable m_postBindTask;
    private PushMessageAdapter m_adapter;
    private ScrollPositionHelper m_viewPortRestoreLogic;
    private boolean m_expandLatestUnreadMessage;

    @Override
    public TwsPushListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new TwsPushListSubscription(key);
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    @Override
    public void bindTable() {
        super.bindTable();
        // Posted to the list's queue so it runs after binding returns, then cleared so later binds
        // do not repeat it.
        if (m_postBindTask != null) {
            m_listView.post(m_postBindTask);
            m_postBindTask = null;
        }
    }

    @Override
    public int listId() {
        return R.id.tws_push_list_view;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        MessageUtils.logInfo("TwsPushFragment:onCreateGuarded");
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // clean up ephemeral resources
        if (m_listView != null) {
            // A list left from an earlier view of this fragment is unbound before a new view is
            // inflated.
            unbindTable();
        }

        // create content view
        m_contentView = inflater.inflate(R.layout.tws_push_list, container, false);
        Bundle bundle = getArguments();
        // Missing arguments or a missing flag both mean no auto-expansion.
        m_expandLatestUnreadMessage = bundle != null &&
                bundle.getBoolean("sab.gt.ib_push.expand_latest_unread", false);
        return m_contentView;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewportToBundle(outState);
            // The viewport is also written into the activity's intent, so it is available outside
            // the saved-state bundle.
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }

        // remember last expanded message
        ListItem lastExpanded = null;
        if (m_adapter != null) {
            lastExpanded = m_adapter.getCurrentEntry();
        }
        // Only a highlighted current entry is remembered; the cast assumes that entry is a
        // push-message row.
        if (lastExpanded != null && lastExpanded.isHighlighted()) {
            outState.putSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED, ((PushMessageRow) lastExpanded).getMessage());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_listView = (ScrollControlListView) getList();

        // put table view(s) in view
        m_viewPortRestoreLogic = new ScrollPositionHelper(m_listView);
        // The viewport is restored from saved state before the adapter is attached.
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        final PushTableModel m_model = getOrCreateSubscription().getPushListModel();
        m_adapter = new PushMessageAdapter(getActivity(), m_model);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.setupEmptyStateFromView(m_contentView, m_listView, m_adapter);

        // have a runnable to re-expand the previously expanded message once the table is bound
        final Serializable lastExpanded = (savedInstanceState != null)
                ? savedInstanceState.getSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED) : null;
        if (lastExpanded != null) {
            m_postBindTask = new Runnable() {
                @Override
                public void run() {
                    int index = indexOfRow(m_adapter.getRows(), new ItemFilter<PushMessageRow>() {
                        @Override
                        public boolean accept(PushMessageRow item) {
                            // Rows are matched by the equality of their message objects, not by
                            // position, since the rows may have changed.
                            return item.getMessage().equals(lastExpanded);
                        }
                    });
                    if (index >= 0) {
                        m_adapter.toggleExpand(index);
                        m_listView.scrollToPosition(index);
                    }
                }
            };
        } else if (m_expandLatestUnreadMessage) {
            m_model.setAutoSelect(true);
        }
    }

    /** Index of the first row the filter accepts, or -1. */
    private static int indexOfRow(java.util.List rows, ItemFilter<PushMessageRow> filter) {
        // Rows are checked in order, e.g. if the filter first accepts the third row, 2 is
        // returned; an empty list gives -1.
        for (int i = 0; i < rows.size(); i++) {
            if (filter.accept((PushMessageRow) rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static PushMessageAdapter getAdapter(TwsPushFragment fragment) {
        return fragment.m_adapter;
    }

    public static ScrollControlListView getListView(TwsPushFragment fragment){
        return fragment.m_listView;
    }

    private AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The cast to PushMessageRow runs before the null check; null and header rows only log
            // an error and do not expand.
            ListItem row = (PushMessageRow) m_adapter.getRows().get(position);
            if (row != null && !row.isHeader()) {
                m_adapter.toggleExpand(position);
            } else {
                MessageUtils.logError("TwsPushFragment: unknown row type" + row);
            }
        }
    };
}
