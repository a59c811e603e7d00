package activity.lorvavia.directdebit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.directdebit.DirectDebitAccount;
import app.directdebit.DirectDebitEmptyItem;
import app.directdebit.DirectDebitFlagItem;
import app.directdebit.DirectDebitItem;

/**
 * The direct debit requests of all accounts: per account its row, then its direct debit requests
 * (filter bit 1) and deposit checks (filter bit 2); the configure row first while an account still
 * needs the authorization set up (unless dismissed), and a show-more row at the end.
 */
public class LorvaViaDdAllRequestsFragment extends LorvaViaDdRequestsFragment<LorvaViaDdAllRequestsFragment.AllRequestsListener, DirectDebitAccount> {

    /** The screen's actions besides item clicks. */
    public interface AllRequestsListener extends LorvaViaDdRequestsFragment.ItemClickListener {
        /** Other request types are to be shown (bit 1: direct debit requests, bit 2: deposit checks). */
        void onFilterChanged(int transactionTypes);

        /** The config button (the screen's toolbar button) was clicked. */
        void onConfigClick();

        /** The configure row asks to set up the authorization. */
        void onConfigureClick();
    }

    private static final String TITLE_ID = "LorvaViaDdAllRequestsFragment.titleId";
    private static final String WITH_VIEW_REQUESTS = "LorvaViaDdAllRequestsFragment.withViewRequestsButton";

    private RecyclerView m_recyclerView;
    private int m_filterTypes;
    private DirectDebitAccount[] m_accounts;

    public static Bundle createBundle(int titleId, boolean withViewRequestsButton) {
        Bundle args = new Bundle();
        args.putInt(TITLE_ID, titleId);
        args.putBoolean(WITH_VIEW_REQUESTS, withViewRequestsButton);
        return args;
    }

    @Override
    public int getTitleTextResId() {
        Bundle args = getArguments();
        return args != null ? args.getInt(TITLE_ID) : super.getTitleTextResId();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    @Override
    public boolean isItemClickable() {
        return true;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        m_recyclerView = new RecyclerView(inflater.getContext());
        m_recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return m_recyclerView;
    }

    /** Shows the accounts' items of the given types. */
    public void setAllData(int filterTypes, DirectDebitAccount[] accounts, int... expandedPositions) {
        m_filterTypes = filterTypes;
        m_accounts = accounts;
        setDataItems(accounts, expandedPositions);
    }

    /** Shows other types of the accounts already set. */
    public void setFilteredTypes(int filterTypes) {
        m_filterTypes = filterTypes;
        if (m_accounts != null) {
            setDataItems(m_accounts);
        }
    }

    /** The screen's config button opens the configuration. */
    public void setConfigBtn(View button) {
        if (button != null) {
            button.setOnClickListener(v -> {
                if (getListener() != null) {
                    getListener().onConfigClick();
                }
            });
        }
    }

    @Override
    public DirectDebitItem[] createRootData(DirectDebitAccount[] accounts, boolean isEnrollDismissed) {
        List<DirectDebitItem> roots = new ArrayList<>();
        boolean needsConfiguration = false;
        for (DirectDebitAccount account : accounts) {
            needsConfiguration |= !account.isActive();
        }
        if (needsConfiguration && !isEnrollDismissed) {
            roots.add(new DirectDebitFlagItem(false));
        }
        for (DirectDebitAccount account : accounts) {
            roots.add(account);
            if ((m_filterTypes & 1) != 0 && account.getRequests() != null) {
                Collections.addAll(roots, account.getRequests());
            }
            if ((m_filterTypes & 2) != 0 && account.getChecks() != null) {
                Collections.addAll(roots, account.getChecks());
            }
        }
        roots.add(new DirectDebitEmptyItem());
        return roots.toArray(new DirectDebitItem[0]);
    }
}
