/*
 * Shows an information text with a primary button and an optional secondary button, all configured
 * from the arguments Bundle made by createBundle. Clicks are forwarded to an InfoFragmentListener.
 * In streamline mode the link colour switches to the primary text colour.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaEnableUserInfoFragment extends LorvaViaBaseFragment {

    /**
     * The keys are fully qualified so they cannot clash with the keys the base createBundle(int)
     * puts in the same Bundle.
     */
    private static final String PRIMARY_ACTION = "sab.gt.activity.lorvavia.enableuser.PrimaryAction";
    private static final String PRIMARY_INFO = "sab.gt.activity.lorvavia.enableuser.PrimaryInfo";
    private static final String SECONDARY_ACTION = "sab.gt.activity.lorvavia.enableuser.SecondaryAction";

    public static Bundle createBundle(int helpTextId, int primaryInfoTextId, int primaryActionTextId, int secondaryActionTextId) {
        Bundle bundle = createBundle(helpTextId);
        bundle.putInt(PRIMARY_INFO, primaryInfoTextId);
        bundle.putInt(PRIMARY_ACTION, primaryActionTextId);
        bundle.putInt(SECONDARY_ACTION, secondaryActionTextId);
        return bundle;
    }

    /**
     * Passing 0 for the secondary action hides the secondary button.
     */
    public static Bundle createBundle(int helpTextId, int primaryInfoTextId, int primaryActionTextId) {
        return createBundle(helpTextId, primaryInfoTextId, primaryActionTextId, 0);
    }

    public interface InfoFragmentListener {

        void onPrimaryAction();

        void onSecondaryAction();
    }

    private InfoFragmentListener m_listener;

    @Override
    public int getLinkColorAttr() {
        // Streamline mode is read from the hosting activity's Intent, so links are coloured with
        // primary_text there and with the base colour elsewhere.
        return LorvaViaEnableUserActivity.isStreamlineMode(getActivity()) ? R.attr.primary_text : super.getLinkColorAttr();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.lorvavia_enable_user_info_fragment, container, false);
        TextView primaryInfoTV = content.findViewById(R.id.info_text_1);
        preprocessHtmlAndSetText(primaryInfoTV, getArguments().getInt(PRIMARY_INFO, 0));
        TextView primaryActionTV = content.findViewById(R.id.primaryButton);
        primaryActionTV.setText(getArguments().getInt(PRIMARY_ACTION, 0));
        // Clicks before a listener is set are ignored.
        primaryActionTV.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onPrimaryAction();
            }
        });
        TextView secondaryActionTV = content.findViewById(R.id.secondaryButton);
        int secondaryActionText = getArguments().getInt(SECONDARY_ACTION, 0);
        // 0 means no secondary action, so the button is hidden and never gets a click handler.
        if (secondaryActionText == 0) {
            secondaryActionTV.setVisibility(View.GONE);
        } else {
            secondaryActionTV.setText(secondaryActionText);
            secondaryActionTV.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onSecondaryAction();
                }
            });
        }
        return content;
    }

    public void setOnLorvaViaEnableUserInfoFragmentListener(InfoFragmentListener listener) {
        m_listener = listener;
    }
}
