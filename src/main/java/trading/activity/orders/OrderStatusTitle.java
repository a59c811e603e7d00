/*
 * Keeps an order screen's title text in step with the collapse state of an app bar. The
 * constructor takes the container's first child as the title view and registers an offset
 * listener. Each changed offset marks the title collapsed when the offset is nonzero and then
 * redraws it. setSide picks the expanded text and the collapsed format resource from the side and
 * the OCA flag. refreshTitle shows a quantity line when collapsed; otherwise it shows the plain
 * text, with an end icon and a clickable container unless lock() was called.
 */
package trading.activity.orders;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.appbar.AppBarLayout;

import sab.gt.app.R;

import app.compat.AndroidResources;
import utils.MessageUtils;

//============================================================================
public class OrderStatusTitle
{
    public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts at -1, which no callback compares equal to, so the first callback, even one with
         * offset 0, always refreshes the title.
         */
        public int lastOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset != lastOffset) {
                // Any nonzero offset counts as collapsed: an offset of -1 pixel already switches
                // to the quantity title.
                setCollapsed(OrderStatusTitle.this, (lastOffset = verticalOffset) != 0);
                updateTitle(OrderStatusTitle.this);
            }
        }
    }

    // Members
    public final LinearLayout m_container;
    public final int          m_iconRes;
    public TextView           m_titleView = null;
    /**
     * Once lock() sets m_locked, nothing in this class clears it.
     */
    public boolean            m_collapsed,
            m_locked;
    public final boolean      m_oca;
    public String             m_titleText;
    public int                m_titleRes;
    public CharSequence       m_quantityText;

    // Implementation
    public OrderStatusTitle(LinearLayout container, AppBarLayout titleBar,
                     String quantity, @DrawableRes int iconRes, boolean oca) {
        m_container = container;
        // If the first child is not a TextView, the cast throws; the error is only logged, and
        // m_titleView keeps its null default.
        try {
            m_titleView = (TextView)container.getChildAt(0);
        }
        catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }
        m_iconRes      = iconRes;
        m_quantityText = quantity;
        m_oca          = oca;
        // m_titleText and m_titleRes stay unset until setSide runs.
        titleBar.addOnOffsetChangedListener(new OffsetListener());
    }

    public static void setCollapsed(OrderStatusTitle title, boolean collapsed) {
        title.m_collapsed = collapsed;
    }

    public static void updateTitle(OrderStatusTitle title) {
        title.refreshTitle();
    }

    public void applyTextColor(int color) {
        m_titleView.setTextColor(color);

        // getCompoundDrawables returns four slots, and the empty ones are null.
        for (Drawable drawable : m_titleView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setTint(color);
            }
        }
    }

    public boolean isCollapsed() {
        return m_collapsed;
    }

    public void lock() {
        m_locked = true;
        m_container.setClickable(false);
        setIconVisible(false);
    }

    public boolean isLocked() {
        return m_locked;
    }

    public void setQuantityText(String t) {
        m_quantityText = t;
    }

    public final void setIconVisible(boolean visible) {
        if (visible) {
            // The drawable goes in the end slot, the third argument.
            m_titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(m_titleView.getContext(), m_iconRes), null);
            // The new icon gets the current text colour, so a colour set earlier through
            // applyTextColor carries over to it.
            applyTextColor(m_titleView.getCurrentTextColor());
        }
        else {
            m_titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    public void setSide(char side) {
        switch (side) {
        case 'B':
            if (m_oca) {
                m_titleText = AndroidResources.getString(R.string.ATTACH_OCA_BUY_ORDER);
                m_titleRes = R.string.ATTACH_OCA_BUY;
            }
            else {
                m_titleText = AndroidResources.getString(R.string.BUY_ORDER);
                m_titleRes = R.string.BUY_SG;
            }
            break;
        case 'S':
            if (m_oca) {
                m_titleText = AndroidResources.getString(R.string.ATTACH_OCA_SELL_ORDER);
                m_titleRes = R.string.ATTACH_OCA_SELL;
            }
            else {
                m_titleText = AndroidResources.getString(R.string.SELL_ORDER);
                m_titleRes = R.string.SELL_SG;
            }
            break;
        // Any side other than 'B' or 'S' falls back to the order-status strings.
        default:
            m_titleText = AndroidResources.getString(R.string.ORDER_STATUS);
            m_titleRes = R.string.ORDER_STATUS_OF_SG;
        }
        refreshTitle();
    }

    public final void refreshTitle() {
        if (isCollapsed()) {
            // The quantity goes in with a trailing space: quantity "100" is passed as "100 " to
            // the format resource.
            m_titleView.setText(AndroidResources.getFormattedString(m_titleRes, m_quantityText + " "));
            setIconVisible(false);
            m_container.setClickable(false);
        }
        else {
            m_titleView.setText(m_titleText);

            // A locked title keeps its icon hidden and its container non-clickable, even when
            // expanded.
            if (!isLocked()) {
                setIconVisible(true);
                m_container.setClickable(true);
            }
        }
    }
}
