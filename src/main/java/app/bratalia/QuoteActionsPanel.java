/*
 * Drives a quote screen's action area by finding its views by id in root, showing or hiding them,
 * and sending clicks to a QuoteActions callback. Each setXVisible call goes through
 * bindVisibleClick, which acts only when the visibility really changes and then recomputes whether
 * the trade actions row and container show. Each bind also registers a one-shot layout listener on
 * root. After the next layout, that listener shrinks the watchlist button to "  +  " when the room
 * left beside measureView is narrower than the widest button width seen so far.
 */
package app.bratalia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;
import control.Control;
import res.StringIds2;
import res.ViewIds;
import app.shared.persistent.AppConfig;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;

/**
 * Quote actions panel
 */
public class QuoteActionsPanel {

    public final ViewGroup root;
    public final TextView optionsChainView;
    public final TextView optionsChainIcon;
    public final TextView webOptionsChainView;
    public final View optionsGroup;
    public final View optionsChainDivider;
    public final TextView calteLorView;
    public final View alraFenContainer;
    public final TextView alraFenView;
    public final View exerciseView;
    public final View tradeActionsRow;
    public final View tradeActionsContainer;
    public final TextView watchlistButton;
    public final View measureView;
    /**
     * This is the widest watchlist button width seen so far, and it only grows. After the text
     * shrinks to "  +  ", the threshold still uses the full-text width, so the full text comes
     * back only when that width fits.
     */
    public int maxPlusWidth = 0;
    public QuoteActions actions;

    /**
     * Constructor
     *
     * @param root    - root view
     * @param actions - actions
     */
    public QuoteActionsPanel(ViewGroup root, QuoteActions actions) {
        this.root = root;
        optionsChainView = (TextView) root.findViewById(ViewIds.optionsChain);
        optionsChainIcon = (TextView) root.findViewById(ViewIds.optionsChainIcon);
        webOptionsChainView = (TextView) root.findViewById(ViewIds.webOptionsChain);
        optionsGroup = root.findViewById(ViewIds.optionsGroup);
        optionsChainDivider = root.findViewById(ViewIds.optionsChainDivider);
        calteLorView = (TextView) root.findViewById(ViewIds.calteLor);
        alraFenContainer = root.findViewById(ViewIds.alraFenContainer);
        alraFenView = (TextView) root.findViewById(ViewIds.alraFen);
        exerciseView = root.findViewById(ViewIds.exercise);
        tradeActionsRow = root.findViewById(ViewIds.tradeActionsRow);
        tradeActionsContainer = root.findViewById(ViewIds.tradeActionsContainer);
        watchlistButton = (TextView) root.findViewById(ViewIds.watchlistButton);

        UserPersistentStorage.getInstance();
        measureView = root.findViewById(ViewIds.measureView);

        this.actions = actions;
    }

    /**
     * This goes straight to bindClick, so the button is always made visible and rebound on every
     * call, and row visibility is not recomputed.
     */
    public void bindWatchlistButton() {
        bindClick(watchlistButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.addTickerToWatchlist();
            }
        }, true);
    }

    public void setAlraFenVisible(boolean visible) {
        bindVisibleClick(alraFenView, view -> onAlraFenClick(view), visible);
    }

    public void setExerciseVisible(boolean visible) {
        bindVisibleClick(exerciseView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.exerciseOption();
            }
        }, visible);
    }

    public void setCalteLorVisible(boolean visible) {
        bindVisibleClick(calteLorView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.openCalteLorScreen();
            }
        }, visible);
    }

    /**
     * optionsGroup follows visible on every call. AppConfig picks which entry is offered. Without
     * legacy chains, the web chain view is the only entry and the legacy view, icon and divider
     * are hidden. With legacy chains, the legacy view is the entry, and the icon and divider
     * appear as a web chain shortcut only when visible is true and the cache manager reports the
     * web chain as available.
     */
    public void setOptionsChainVisible(boolean visible) {
        optionsGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!AppConfig.instance.getShowLegacyOptionChains()) {
            bindVisibleClick(webOptionsChainView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.openWebAppOptionsChainScreen();
                }
            }, visible);
            // These views are hidden with setVisibility directly, which does not trigger
            // updateRowVisibility.
            optionsChainDivider.setVisibility(View.GONE);
            optionsChainView.setVisibility(View.GONE);
            optionsChainIcon.setVisibility(View.GONE);
        } else {
            bindVisibleClick(optionsChainView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.openOptionsChainScreen();
                }
            }, visible);
            // The icon listener is set again on every call in which the shortcut is shown.
            webOptionsChainView.setVisibility(View.GONE);
            if (visible && Control.getInstance().getCacheManager().isWebOptionsChainAvailable()) {
                optionsChainIcon.setVisibility(View.VISIBLE);
                optionsChainDivider.setVisibility(View.VISIBLE);
                optionsChainIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actions.openWebAppOptionsChainScreen();
                    }
                });
            } else {
                optionsChainIcon.setVisibility(View.GONE);
                optionsChainDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Because == binds tighter than ^, this is true only when the current state differs from the
     * requested one. For example, a VISIBLE view with visible=true gives true^true=false and
     * nothing happens. A GONE or INVISIBLE view with visible=true gives a change. When nothing
     * changes, the view keeps its earlier listener.
     */
    public final void bindVisibleClick(View view, View.OnClickListener listener, boolean visible) {
        boolean fieldChanged = view.getVisibility() == View.VISIBLE ^ visible;

        if (fieldChanged) {
            bindClick(view, listener, visible);
            updateRowVisibility();
        }
    }

    /**
     * A null view is skipped. The layout listener removes itself on its first callback, so
     * repeated binds do not pile up listeners on root.
     */
    public final void bindClick(final View view, View.OnClickListener listener, boolean visible) {
        if (view != null) {
            BaseUIUtil.setVisibleOrGone(view, visible);
            view.setOnClickListener(listener);

            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    refreshWidth();
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Example: root 400px, measureView 250px, so 150px is left. With maxPlusWidth 180 the button
     * shows "  +  ", and with 120 it shows the full text. requestLayout is called because the new
     * text can change the button width.
     */
    public final void refreshWidth() {
        int width = root.getWidth();
        int plusWidth = watchlistButton.getWidth();
        maxPlusWidth = Math.max(maxPlusWidth, plusWidth);
        if (width - measureView.getWidth() < maxPlusWidth) {
            watchlistButton.setText("  +  ");
        } else {
            watchlistButton.setText(AndroidResources.getString(StringIds2.watchlistButtonText));
        }

        watchlistButton.requestLayout();
    }

    public final void onAlraFenClick(View v) {
        actions.openAlraFen();
    }

    /**
     * The row shows only when the alraFen view and at least one of the options chain, web options
     * chain or calteLor views are visible. The container shows only when the exercise view and at
     * least one of those four views are visible.
     */
    public final void updateRowVisibility() {
        if (alraFenView.getVisibility() == View.VISIBLE && (optionsChainView.getVisibility() == View.VISIBLE || calteLorView.getVisibility() == View.VISIBLE || webOptionsChainView.getVisibility() == View.VISIBLE)) {
            tradeActionsRow.setVisibility(View.VISIBLE);
        } else {
            tradeActionsRow.setVisibility(View.GONE);
        }
        if (((optionsChainView.getVisibility() == View.VISIBLE) || (calteLorView.getVisibility() == View.VISIBLE) || (webOptionsChainView.getVisibility() == View.VISIBLE) || (alraFenView.getVisibility() == View.VISIBLE)) && exerciseView.getVisibility() == View.VISIBLE) {
            tradeActionsContainer.setVisibility(View.VISIBLE);
        } else {
            tradeActionsContainer.setVisibility(View.GONE);
        }
    }
}
