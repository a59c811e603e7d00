/*
 * Base holder for one option-chain table cell: it resolves theme colors once when built, passes
 * each bound row to a subclass for coloring, and turns raw touches into row taps. updateValue acts
 * only on OptionChainRow items, picks either the frozen color pair or the normal pair, and hands
 * both to applyRowColors. onTouch records a down point and drops it once a move drifts 10px or
 * more. On up, it climbs the parent chain to the enclosing ListView and asks that adapter's owner
 * to place an order for the row. The static timers are shared by all holders and run only when
 * OptionChainDebugLog.debugEnabled is set.
 */
package app.optionchain;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.optionchain.OptionChainTableAdapter.SideCellAdapter;
import control.ContractKey;
import com.raltara.ContractStateHost;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import app.shared.ui.table.CellHolder;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import text.CoreUtils;
import text.Timer2;
import utils.NumberUtils;

import java.text.NumberFormat;
import java.text.ParseException;

public abstract class OptionChainRowViewHolder extends CellHolder implements View.OnTouchListener {
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance(NumberUtils.locale);

    public static Timer2 constructTimer = new Timer2();
    public static Timer2 bindTimer = new Timer2();

    /**
     * -1 in both coordinates means there is no down point, which hasDownPoint tests; a move that
     * leaves the tap area resets both to -1.
     */
    public float downX = -1; // start
    public float downY = -1; // start

	public final TextView primaryText;
    public final TextView secondaryText;
    public final int buyColor;
    public final int inTheMoneyColor;
    public final int redColor;
    public final int headerBgColor;
    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int buyColorLight;
    public final int redColorLight;
    public final boolean selectOnTap;
    public final int frozenFgColor;
    public final Context context2;

    /**
     * Passes enableClick as true, so this holder always installs itself as the container's touch
     * listener.
     */
    public OptionChainRowViewHolder(View container, boolean selectOnTap, ContractStateHost cStateHost) {
        this(container, selectOnTap, cStateHost, true);
    }

    public OptionChainRowViewHolder(View container, boolean selectOnTap, ContractStateHost cStateHost, boolean enableClick) {
        super(container);

        if (OptionChainDebugLog.debugEnabled) {
            constructTimer.start();
        }

        primaryTextColor = cStateHost.getColor(R.attr.primary_text);
        secondaryTextColor = cStateHost.getColor(R.attr.secondary_text);
        buyColor = cStateHost.getColor(sab.gt.app.R.attr.buy_blue_100);
        buyColorLight = cStateHost.getColor(R.attr.buy_blue_25);
        redColor = cStateHost.getColor(sab.gt.app.R.attr.common_red_100);
        redColorLight = cStateHost.getColor(R.attr.common_red_25);
        headerBgColor = cStateHost.getColor(sab.gt.app.R.attr.table_header_bg);
        inTheMoneyColor = cStateHost.getColor(sab.gt.app.R.attr.in_the_money);

        if (OptionChainDebugLog.debugEnabled) {
            constructTimer.stop();
        }

        primaryText = container.findViewById(R.id.primary_text);
        secondaryText = container.findViewById(R.id.secondary_text);

        // A layout without these ids leaves the fields null, so every use must null-check; the
        // views start blank until the first bind.
        if (primaryText != null) {
            primaryText.setText("");
        }
        if (secondaryText != null) {
            secondaryText.setText("");
        }

        this.selectOnTap = selectOnTap;
        if (enableClick) {
            container.setOnTouchListener(this);
        }
        context2 = container.getContext();
        // The frozen color is read from the container's own context theme, not from cStateHost
        // like the other colors.
        frozenFgColor = BaseUIUtil.getThemeColor(context2, R.attr.frozen_fg);
    }

    /**
     * Null or empty text, as judged by CoreUtils.isEmpty, comes back unchanged, and so does text
     * that fails to parse. parse reads only the leading number and longValue truncates, so "2.7"
     * becomes 2 before formatShort.
     */
    public static String formatNumber(String text) {
        if (CoreUtils.isEmpty(text)) {
            return text;
        }

        try {
            return NumberUtils.formatShort(numberFormat.parse(text).longValue());
        }
        catch (ParseException ignore) {
        }

        return text;
    }

    @Override
    public void updateValue(ListItem item) {
        if (!(item instanceof OptionChainRow)) {
            return;
        }

        if (OptionChainDebugLog.debugEnabled) {
            bindTimer.start();
        }

        OptionChainRow chainRow = (OptionChainRow) item;

        // A row counts as frozen when the vega it returns for selectOnTap is zero; then both text
        // colors become frozenFgColor.
        boolean isFrozen = ContractKey.isZero(chainRow.getVega(selectOnTap));
        int fg = isFrozen ? frozenFgColor : primaryTextColor;
        int fg2 = isFrozen ? frozenFgColor : secondaryTextColor;
        applyRowColors(chainRow, fg, fg2);

        if (OptionChainDebugLog.debugEnabled) {
            bindTimer.stop();
        }
    }

    public abstract void applyRowColors(OptionChainRow chainRow, int primaryTextColor, int secondaryTextColor);

    public final boolean isTapInside(MotionEvent event) {
        return hasDownPoint() && isNearDownPoint(event);
    }

    // A movement of less than 10px from the down point still counts as a tap
    public final boolean isNearDown(float x, float y) {
        // Each axis is checked on its own with a strict <. With a down point at (100,50), an up at
        // (109,50) is a tap, but an up at (110,50) is not.
        return Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10;
    }

    public final boolean isNearDownPoint(MotionEvent event) {
        return isNearDown(event.getX(), event.getY());
    }

    @Override
	public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isTapInside(event)) {
                    dispatchTapToRow(view, selectOnTap);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once the down point is cleared it stays at -1, so the later ACTION_UP is not a
                // tap; only a new ACTION_DOWN restores it.
                if (hasDownPoint() && !isNearDownPoint(event)) {
                    downX = -1;
                    downY = -1;
                }
                break;
            }
        }

        // Returning true consumes every event, which is what delivers MOVE and UP here; the view's
        // own click handling never sees them.
        return true;
    }

    /**
     * Assumes the list adapter is a SideCellAdapter; the row position lvp is passed on to the
     * owner's placeOrder.
     */
    public void setRowSelected(ListView lv, int lvp, boolean selectOnTap) {
    	SideCellAdapter adapter = (SideCellAdapter) lv.getAdapter();
    	adapter.getOwner().placeOrder(lvp, selectOnTap, false);
    }
    
    public final boolean hasDownPoint() {
        return downX != -1 && downY != -1;
    }

    /**
     * Climbs recursively until a ListView parent is found. A detached view (null parent) or a
     * position of -1 from getPositionForView ends the walk silently.
     */
    public final void dispatchTapToRow(View view, boolean selectOnTap) {
        ViewGroup parent = (ViewGroup) view.getParent();

        if (parent == null) {
            return;
        }

        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            int lvp = lv.getPositionForView(view);

            if (lvp == -1) {
                return;
            }

            setRowSelected(lv, lvp, selectOnTap);
        } else {
            dispatchTapToRow(parent, selectOnTap);
        }

    }
}
