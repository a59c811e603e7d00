/*
 * Builds the filter screen: it lists the restricted security types that are not enabled through an
 * adapter over FilterLogic, which also gets the user's persistent storage, and offers a button
 * that clears recently searched items. The fragment keeps no subscription.
 */
package app.trade.activity.selectcontract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.impact.search.RecentSearchHelper;
import app.shared.activity.base.BaseSubscription;
import app.shared.persistent.UserPersistentStorage;

import app.contract2.SecType;

public class FilterResultFragment extends BaseFragment {

    private RecyclerView m_list;
    private FilterListAdapter m_adapter;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey i_key, Object... i_iniParams) {
        // The shared null subscription means this fragment holds no subscription state of its own.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.filter_result, container, false);
        m_list = root.findViewById(R.id.list);
        // The removal works on a copy; restricted {A, B, C} minus enabled {B} leaves [A, C].
        List<SecType> secTypes = new ArrayList<>(SecType.getRestrictedTypes());
        secTypes.removeAll(SecType.getEnabledTypes());

        FilterLogic filterLogic = new FilterLogic(secTypes, UserPersistentStorage.getInstance());
        m_adapter = new FilterListAdapter(filterLogic);
        m_list.setAdapter(m_adapter);

        root.findViewById(R.id.clear_recently_searched).setOnClickListener(view -> {
            FragmentActivity activity = requireActivity();
            // The helper is obtained with the application context and a null search key before
            // clear2 runs, and the toast then confirms the action.
            RecentSearchHelper.Companion.forSearchKey(activity.getApplicationContext(), null).clear2();
            Toast.makeText(activity, R.string.CLEAR_RECENTLY_SEARCHED_TOAST, Toast.LENGTH_LONG).show();
        });

        return root;
    }
}
