package app.activity.contractdetails2;

import android.view.View;

import app.activity.contractdetails.ButtonsPanel;
import app.shared.util.BaseUIUtil;
import sab.gt.app.R;

/**
 * The buy / sell / full chart buttons of ContractDetailsActivity2: clicks go to the screen, refresh() shows the panel
 * when the screen trades, enables buy and sell once a record (and, for combos, its legs) is there, and offers the full
 * chart button only when the record has a chart the screen does not show itself.
 */
public class CdButtonsPanel implements ButtonsPanel {
    private final ButtonsPanelCallback m_callback;
    private final View m_panel;

    public CdButtonsPanel(ButtonsPanelCallback callback) {
        m_callback = callback;
        m_panel = callback.panelView();
        if (m_panel != null) {
            View.OnClickListener listener = v -> m_callback.onButtonClick(v.getId());
            for (int id : new int[] {R.id.btn_buy, R.id.btn_sell, R.id.full_chart}) {
                View button = m_panel.findViewById(id);
                if (button != null) {
                    button.setOnClickListener(listener);
                }
            }
        }
        refresh();
    }

    @Override
    public View view() {
        return m_panel;
    }

    @Override
    public void refresh() {
        if (m_panel == null) {
            return;
        }
        BaseUIUtil.setVisibleOrGone(m_panel, m_callback.showButtons());
        boolean tradable = m_callback.record() != null && m_callback.isComboLoaded();
        setEnabled(R.id.btn_buy, tradable);
        setEnabled(R.id.btn_sell, tradable);
        View fullChart = m_panel.findViewById(R.id.full_chart);
        if (fullChart != null) {
            BaseUIUtil.setVisibleOrGone(fullChart, m_callback.supportsChart() && !m_callback.showsChart());
        }
    }

    private void setEnabled(int id, boolean enabled) {
        View button = m_panel.findViewById(id);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public boolean isShown() {
        return m_panel != null && m_panel.getVisibility() == View.VISIBLE;
    }
}
