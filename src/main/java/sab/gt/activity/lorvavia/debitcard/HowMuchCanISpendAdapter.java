package sab.gt.activity.lorvavia.debitcard;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.cards.HowMuchCanISpendAction.HowMuchCanISpendResult;
import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import sab.gt.app.R;

/**
 * The "how much can I spend" row of the debit card screen: a check button, the last available
 * amount and when it was taken. The last values survive recreation through the fragment.
 */
public class HowMuchCanISpendAdapter {

    public interface CardActionListener {
        void onCheckClicked();
    }

    private final View m_checkButton;
    private final TextView m_amountTV;
    private final TextView m_updatedTV;
    private String m_lastAmount;
    private long m_lastTimestamp;

    public HowMuchCanISpendAdapter(View view, String amount, long timestamp, final CardActionListener listener) {
        m_checkButton = view.findViewById(R.id.hmcisCheckButton);
        m_amountTV = view.findViewById(R.id.hmcisAmountTextView);
        m_updatedTV = view.findViewById(R.id.hmcisUpdatedTextView);
        m_lastAmount = amount;
        m_lastTimestamp = timestamp;
        // The button stays disabled until the request answers, so one check runs at a time.
        m_checkButton.setOnClickListener(v -> {
            m_checkButton.setEnabled(false);
            listener.onCheckClicked();
        });
        updateUi();
    }

    public String getLastAmount() {
        return m_lastAmount;
    }

    public long getLastTimestamp() {
        return m_lastTimestamp;
    }

    /**
     * An error result keeps the previous amount; either way the check can be asked again.
     */
    public void setResult(HowMuchCanISpendResult result) {
        if (!result.hasError()) {
            m_lastAmount = result.getSummary();
            m_lastTimestamp = result.getTimestamp();
        }
        m_checkButton.setEnabled(true);
        updateUi();
    }

    public void destroy() {
        m_checkButton.setOnClickListener(null);
    }

    private void updateUi() {
        boolean hasAmount = m_lastAmount != null;
        BaseUIUtil.setVisible(m_amountTV, hasAmount);
        // A timestamp of 0 (nothing loaded yet) or -1 (error) has no time to show.
        BaseUIUtil.setVisible(m_updatedTV, hasAmount && m_lastTimestamp > 0);
        m_amountTV.setText(m_lastAmount);
        if (m_lastTimestamp > 0) {
            String time = DateUtils.formatDateTime(m_updatedTV.getContext(), m_lastTimestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            m_updatedTV.setText(AndroidResources.getFormattedString(R.string.UPDATED, time));
        }
    }
}
