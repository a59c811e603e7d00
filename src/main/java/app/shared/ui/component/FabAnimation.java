package app.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;

/**
 * The floating action button that stands in for a buttons panel once the panel is scrolled out of sight: the button
 * slides in from the right edge while the panel's buttons are above the visible area and slides out when they come
 * back. The bottom placeholder keeps one button height free under the content, so the button covers no content.
 */
public class FabAnimation {
    private static final long DURATION_MS = 200L;

    private final View m_fab;
    private final View m_panel;
    private final int m_buttonHeight;
    private final int m_deviceWidth;
    private final View m_placeholder;
    private boolean m_fabShown;

    public FabAnimation(View fab, View panel, int buttonHeight, int deviceWidth, View placeholder) {
        m_fab = fab;
        m_panel = panel;
        m_buttonHeight = buttonHeight;
        m_deviceWidth = deviceWidth;
        m_placeholder = placeholder;
    }

    /** Initial state: the panel is in sight, the button is parked off screen; the placeholder gets its height. */
    public void start() {
        if (m_placeholder != null) {
            ViewGroup.LayoutParams lp = m_placeholder.getLayoutParams();
            if (lp != null) {
                lp.height = m_buttonHeight;
                m_placeholder.setLayoutParams(lp);
            }
        }
        m_fabShown = false;
        m_fab.setTranslationX(m_deviceWidth);
        m_fab.setVisibility(View.GONE);
    }

    /**
     * The content scrolled to scrollY: the button is shown once the panel's buttons (its bottom button row) are
     * scrolled above the top, hidden otherwise; immediate skips the slide.
     */
    public void onScroll(boolean immediate, int scrollY) {
        boolean panelHidden = scrollY > m_panel.getBottom() - m_buttonHeight;
        if (panelHidden == m_fabShown) {
            return;
        }
        m_fabShown = panelHidden;
        m_fab.animate().cancel();
        if (panelHidden) {
            m_fab.setVisibility(View.VISIBLE);
        }
        float target = panelHidden ? 0f : m_deviceWidth;
        if (immediate) {
            m_fab.setTranslationX(target);
            if (!panelHidden) {
                m_fab.setVisibility(View.GONE);
            }
            return;
        }
        m_fab.animate().translationX(target).setDuration(DURATION_MS).withEndAction(() -> {
            if (!m_fabShown) {
                m_fab.setVisibility(View.GONE);
            }
        }).start();
    }
}
