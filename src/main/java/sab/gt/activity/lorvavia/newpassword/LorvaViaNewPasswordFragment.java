/*
 * Shows a password, passed in as a Parcelable ErrorModel argument, and a Done button that acts
 * like Back. On save, it stores the current key bytes from Control as a seed. When the fragment is
 * recreated, the password is shown again only if the saved seed equals the current key bytes.
 * Otherwise the text view keeps its inflated content. A fresh creation, with no saved state,
 * always shows the password.
 */
package sab.gt.activity.lorvavia.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import common.ErrorModel;

import control.Control;

import java.util.Arrays;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaNewPasswordFragment extends LorvaViaBaseFragment {

    private static final String PASSWORD = "password";
    private static final String SECURITY_SEED = "LorvaViaNewPasswordFragment.securitySeed";

    public static LorvaViaNewPasswordFragment createFragment(ErrorModel password) {
        LorvaViaNewPasswordFragment fragment = new LorvaViaNewPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable(PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_newpassword_fragment, container, false);
        TextView passwordText = (TextView) view.findViewById(R.id.passwordTextView);

        // Restore password only if the security seed is the same as before.
        if (savedInstanceState == null ||
                Arrays.equals(savedInstanceState.getByteArray(SECURITY_SEED),
                        Control.getInstance().getKeyBytes())) {
            ErrorModel password = (ErrorModel) getArguments().getParcelable(PASSWORD);
            passwordText.setText(password.getText());
        }

        // Setup 'Done' button.
        View doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done leaves the screen the same way the Back key does.
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // Save security seed.
        outState.putByteArray(SECURITY_SEED, Control.getInstance().getKeyBytes());
    }
}
