/*
 * Shows a bottom sheet listing second-factor tokens and reports the user's pick, and any dismissal
 * of the sheet, to a Listener. Callers build the arguments with createBundle, and
 * onCreateViewGuarded reads the list back under the same key to feed a LoginTokenAdapter.
 */
package app.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.EncryptedToken;

import res.LayoutIds;
import res.ViewIds;

import java.util.ArrayList;

import app.shared.ui.SelectionAdapter;
import app.shared.ui.TwsBottomSheetDialogFragment;

public class SelectAuthFragment extends TwsBottomSheetDialogFragment {

    private Listener m_listener;
    private LoginTokenAdapter m_secondFactorAdapter;

    /**
     * Stores the list as a Serializable under the key that onCreateViewGuarded reads, so both
     * sides must use the same key.
     */
    public static Bundle createBundle(ArrayList<EncryptedToken> secondFactors) {
        final Bundle args = new Bundle();
        args.putSerializable("sab.gt.auth.second_factor.list", secondFactors);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close the sheet, so it stays open until a factor is
        // handled or code dismisses it.
        setCancelable(false);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.C2, container, false);

        final RecyclerView recyclerView = root.findViewById(ViewIds.Xi);
        // Requires arguments built by createBundle.
        final ArrayList<EncryptedToken> secondFactors = (ArrayList<EncryptedToken>) getArguments().getSerializable("sab.gt.auth.second_factor.list");
        m_secondFactorAdapter = new LoginTokenAdapter(secondFactors, getContext());
        recyclerView.setAdapter(m_secondFactorAdapter);
        m_secondFactorAdapter.setItemClickListener(new SelectionAdapter.OnItemClickListener<EncryptedToken>() {
            @Override
            public void onItemClicked(SelectionAdapter<EncryptedToken> adapter, EncryptedToken item, View view) {
                // Selecting does not dismiss the sheet; the listener receives this fragment so it
                // can act on it.
                if (m_listener != null) {
                    m_listener.onSecondFactorSelected(SelectAuthFragment.this, item);
                }
            }
        });

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reported for every dismissal, whether or not a factor was selected.
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDismissed();
        }
    }

    public void setOnLorvaViaSelectAuthFragmentListener(Listener listener) {
        m_listener = listener;
    }

    public interface Listener {
        void onSecondFactorSelected(SelectAuthFragment me, EncryptedToken selected);

        void onDismissed();
    }
}
