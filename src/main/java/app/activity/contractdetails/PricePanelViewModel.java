/*
 * Drives the price panel of a contract screen. The constructor looks up every price, bid/ask,
 * yield, exchange and snapshot view under rootView, and record updates arriving through the
 * RecordTextBinder hooks (bindRecord, applyStateText, applyStateAndColor, bindTexts) fill those
 * views in. Shared fields such as expanded, exchangesVisible, snapshotDisabled and currentRecord
 * decide which groups of views are shown, and updateExpanded and setExchangesEnabled recompute
 * exchangesVisible from them. A global layout listener checks for overlap after each layout pass
 * and hides or re-anchors labels that collide. The nested CollapsingButtonViewModel shows one
 * button whose mode comes from snapshot and bond-report rules, and a TimedProgressAnimation over
 * the bid/ask views drives snapshot progress.
 */
package app.activity.contractdetails;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;
import control.ContractKey;
import control.QuoteSessionManager;
import control.Record;

import app.compat.AndroidResources;
import app.bratalia.BboExchangesDialog;
import app.contract2.ContractDescription2;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import sab.gt.app.R;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.RecordTextBinder;
import app.shared.ui.TwsCollapsingLayout;
import app.shared.ui.component.TimedProgressAnimation;
import app.shared.ui.table.ChartRowViewHolder;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.BaseLogger;
import utils.MessageUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * View model of the price panel on the contract details screen.
 */
public abstract class PricePanelViewModel extends RecordTextBinder
{
    /**
     * Logger whose prefix includes this instance's toString, so messages from several panels can
     * be told apart.
     */
    public final BaseLogger log;
    {
        // Set in an instance initializer, which runs before the constructor body, so log is ready
        // for the error logging the constructor may do.
        log = new BaseLogger("PricePanelViewModel "+this+":");
    }

    /**
     * Format applied with String.format to a sanitized exchange name for the last, bid and ask
     * exchange labels; it is read once, when the class is initialised.
     */
    public static final String exchangesShortFormat = AndroidResources.getString(R.string.EXCHANGES_SHORT);

    /**
     * Animates the bid/ask area during a snapshot; it is created as the last constructor step, so
     * it is still null while the earlier steps run.
     */
    public TimedProgressAnimation progressAnimation;
    public final Activity activity;
    public final View rootView;
    /**
     * Views shown or hidden together by setSnapshotEnabled: the progress separator, both refresh
     * icons, the refresh text, the progress bar and the time text.
     */
    public final View[] snapshotViews;

    /**
     * Each quote value has an S and a T view, and the update methods write the same text to both.
     */
    public final TextView priceS;
    public final TextView priceT;
    public final TextView changeS;
    public final TextView changeT;
    public final TextView changePercentS;
    public final TextView changePercentT;
    /**
     * Visible only when both high and low prices are known (hasDetails) and the panel does not
     * overlap the change texts.
     */
    public final View highLowPanelS;
    public final TextView highPriceS;
    public final TextView lowPriceS;

    public final TextView askPriceS;
    public final TextView askPriceT;
    public final TextView askVolumeS;
    public final TextView askVolumeT;
    public final View askXS;
    public final View askXT;
    public final TextView bidPriceS;
    public final TextView bidPriceT;
    public final TextView bidVolumeS;
    public final TextView bidVolumeT;
    public final View bidXS;
    public final View bidXT;

    public final View askLabelS;
    public final View bidLabelS;
    public final TextView lastYieldValue;
    public final TextView askYieldValue;
    public final View askYieldLabel;
    public final TextView bidYieldValue;
    public final View bidYieldLabel;
    public final ViewGroup lastYieldContainer;
    public final ViewGroup askYieldContainer;
    public final ViewGroup bidYieldContainer;
    /**
     * Every view that setBidAskVisibility switches as one group, including the two backgrounds,
     * which are looked up by id and not kept in fields, and the three yield containers.
     */
    public View[] bidAskViews;

    public final ViewGroup lastExchangeContainer;
    public final TextView lastExchangeText;
    public final TextView lastXText;
    public final TextView lastSizeText;
    public final ViewGroup bidExchangeContainer;
    public final TextView bidExchangeText;

    public final ViewGroup askExchangeContainer;
    public final TextView askExchangeText;

    public final TextView descriptionS;
    public final TextView positionHolder;
    public final View infoIconS;

    public final View snapshotExchangesContainerS;
    public final TextView exchangeText;
    public final TextView timeText;

    /**
     * exchangesVisible gates the last, bid and ask exchange rows; updateExpanded and
     * setExchangesEnabled make it true only while collapsed and not snapshotDisabled, while
     * setExchangesVisible sets it directly. snapshotExchangesVisible simply follows expanded.
     */
    public boolean exchangesVisible, snapshotExchangesVisible;

    public final CollapsingButtonViewModel collapsingButton;

    public final View snapshotRefreshText;
    public final View snapshotRefreshIconS;

    /** Whether the panel is expanded; snapshot views are shown only then. */
    public boolean expanded;

    /** Whether the app bar scroll flag is set; it is cleared while no last, bid or ask price is known. */
    public boolean appBarScrollable = true;

    /** Last text shown in the description view. */
    public String contractDescription;
    /**
     * Last text given to positionHolder; it starts as an empty string, so a null from the first
     * update still counts as a change and is passed to setStatusText.
     */
    public String positionHolderText = "";

    /**
     * conidEx of the bound record; getSnapshotMode offers a snapshot button only when it is
     * non-empty, and buildSubtitle checks it for legs.
     */
    public String currentCode;
    /**
     * Ticker of the bound record, passed to the exchanges dialog on clicks.
     */
    public String currentTicker;
    /**
     * Last record passed to bindRecord; while it is null, updateDescription and buildSubtitle fall
     * back to descriptionSource.
     */
    public Record currentRecord;
    /**
     * Set only by disableExchanges; once true, updateExpanded and setExchangesEnabled keep
     * exchangesVisible false, getSnapshotMode gives GONE while collapsed, and the info icon stays
     * hidden.
     */
    public boolean snapshotDisabled = false;

    /**
     * True when both high and low prices are non-empty; written by updatePriceRanges and read by
     * the layout listener before it re-shows the high/low panel.
     */
    public boolean hasDetails = false;

    /**
     * Anchors of askLabelS's ALIGN_BOTTOM and BELOW rules, saved when the price row is hidden and
     * restored when it reappears; 0 means the rule is not set.
     */
    public int savedAlignBottomRule;
    public int savedBelowRule;

    /** Contract description used in the header when no record is bound. */
    public final ContractDescription2 descriptionSource;

    /**
     * Host side of the panel: told when the panel's own layout state flips, so the host can lay
     * out around it (for example resize what sits below the panel).
     */
    public interface Listener
    {
        /** The panel switched between expanded and collapsed (see updateExpanded). */
        void onExpandedChanged(PricePanelViewModel panel, boolean expanded);

        /**
         * The app bar scroll flag was set or cleared (see updateAppBarScrollFlags): the panel can
         * scroll away again, or stays while no last, bid or ask price is known.
         */
        void onScrollableChanged(PricePanelViewModel panel, boolean scrollable);
    }

    /** The host's listener, or null (cleared while the host is paused). */
    public Listener listener;

    /**
     * Replaces any previous listener; null stops the callbacks.
     */
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Views missing from the layout leave null fields. The initial expanded state is applied while
     * listener is still null, so no callback fires during construction.
     */
    public PricePanelViewModel(
            Activity activity,
            View rootView,
            ContractDescription2 description,
            boolean expanded)
    {
        super(rootView);
        this.rootView = rootView;
        this.activity = activity;

        // Each view gets a fixed key through setDescriptionByMode right after its lookup.
        priceS = (TextView) rootView.findViewById(R.id.priceS);
        BaseUIUtil.setDescriptionByMode(priceS, null, "PRICE_S");
        priceT = (TextView) rootView.findViewById(R.id.priceT);
        BaseUIUtil.setDescriptionByMode(priceT, null, "PRICE_T");
        changeS = (TextView) rootView.findViewById(R.id.changeS);
        BaseUIUtil.setDescriptionByMode(changeS, null, "CHANGE_S");
        changeT = (TextView) rootView.findViewById(R.id.changeT);
        BaseUIUtil.setDescriptionByMode(changeT, null, "CHANGE_T");
        changePercentS = (TextView) rootView.findViewById(R.id.changePercentS);
        BaseUIUtil.setDescriptionByMode(changePercentS, null, "CHANGE_PERCENT_S");
        changePercentT = (TextView) rootView.findViewById(R.id.changePercentT);
        BaseUIUtil.setDescriptionByMode(changePercentT, null, "CHANGE_PERCENT_T");
        highLowPanelS = rootView.findViewById(R.id.highLowPanelS);
        BaseUIUtil.setDescriptionByMode(highLowPanelS, null, "HIGH_LOW_PANEL_S");
        highPriceS = (TextView) rootView.findViewById(R.id.highPriceS);
        BaseUIUtil.setDescriptionByMode(highPriceS, null, "HIGH_PRICE_S");
        lowPriceS = (TextView) rootView.findViewById(R.id.lowPriceS);
        BaseUIUtil.setDescriptionByMode(lowPriceS, null, "LOW_PRICE_S");

        bidPriceS = (TextView) rootView.findViewById(R.id.bidPriceS);
        BaseUIUtil.setDescriptionByMode(bidPriceS, null, "BID_PRICE_S");
        bidPriceT = (TextView) rootView.findViewById(R.id.bidPriceT);
        BaseUIUtil.setDescriptionByMode(bidPriceT, null, "BID_PRICE_T");
        bidVolumeS = (TextView) rootView.findViewById(R.id.bidVolumeS);
        BaseUIUtil.setDescriptionByMode(bidVolumeS, null, "BID_VOLUME_S");
        bidVolumeT = (TextView) rootView.findViewById(R.id.bidVolumeT);
        BaseUIUtil.setDescriptionByMode(bidVolumeT, null, "BID_VOLUME_T");
        bidXS = rootView.findViewById(R.id.bidXS);
        bidXT = rootView.findViewById(R.id.bidXT);

        bidLabelS = rootView.findViewById(R.id.bidLabelS);

        askPriceS = (TextView) rootView.findViewById(R.id.askPriceS);
        BaseUIUtil.setDescriptionByMode(askPriceS, null, "ASK_PRICE_S");
        askPriceT = (TextView) rootView.findViewById(R.id.askPriceT);
        BaseUIUtil.setDescriptionByMode(askPriceT, null, "ASK_PRICE_T");
        askVolumeS = (TextView) rootView.findViewById(R.id.askVolumeS);
        BaseUIUtil.setDescriptionByMode(askVolumeS, null, "ASK_VOLUME_S");
        askVolumeT = (TextView) rootView.findViewById(R.id.askVolumeT);
        BaseUIUtil.setDescriptionByMode(askVolumeT, null, "ASK_VOLUME_T");

        BaseUIUtil.setDescriptionByMode(bidXS, null, "BID_X_S");
        BaseUIUtil.setDescriptionByMode(bidXT, null, "BID_X_T");

        askXS = rootView.findViewById(R.id.askXS);
        BaseUIUtil.setDescriptionByMode(askXS, null, "ASK_X_S");
        askXT = rootView.findViewById(R.id.askXT);
        askLabelS = rootView.findViewById(R.id.askLabelS);

        lastYieldContainer = (ViewGroup) rootView.findViewById(R.id.lastYieldContainer);
        lastYieldValue = (TextView) rootView.findViewById(R.id.lastYieldValue);
        BaseUIUtil.setDescriptionByMode(lastYieldValue, null, "LAST_YIELD");
        askYieldContainer = (ViewGroup) rootView.findViewById(R.id.askYieldContainer);
        askYieldValue = (TextView) rootView.findViewById(R.id.askYieldValue);
        askYieldLabel = rootView.findViewById(R.id.askYieldLabel);
        BaseUIUtil.setDescriptionByMode(askYieldValue, null, "ASK_YIELD");
        bidYieldContainer = (ViewGroup) rootView.findViewById(R.id.bidYieldContainer);
        bidYieldValue = (TextView) rootView.findViewById(R.id.bidYieldValue);
        bidYieldLabel = rootView.findViewById(R.id.bidYieldLabel);
        BaseUIUtil.setDescriptionByMode(bidYieldValue, null, "BID_YIELD");

        // The order carries no meaning, since setBidAskVisibility gives every entry the same
        // visibility.
        bidAskViews = new View[] {
                bidPriceS, bidPriceT, bidLabelS, bidVolumeS, bidVolumeT, bidXS, bidXT,
                rootView.findViewById(R.id.bidBackgroundS),
                askPriceS, askPriceT, askLabelS, askVolumeS, askVolumeT, askXS, askXT,
                rootView.findViewById(R.id.askBackgroundS),
                lastYieldContainer, askYieldContainer, bidYieldContainer
        };

        BaseUIUtil.setDescriptionByMode(askXT, null, "ASK_X_T");

        lastExchangeContainer = (ViewGroup) rootView.findViewById(R.id.lastExchangeContainer);
        BaseUIUtil.setDescriptionByMode(lastExchangeContainer, null, "LAST_EXCHANGE_CONTAINER");
        // The three exchange containers use the same child ids, so each child is looked up inside
        // its own container rather than from rootView.
        lastExchangeText = (TextView) lastExchangeContainer.findViewById(R.id.exchange);
        BaseUIUtil.setDescriptionByMode(lastExchangeText, null, "LAST_EXCHANGE");
        lastXText = (TextView) lastExchangeContainer.findViewById(R.id.lastX);
        BaseUIUtil.setDescriptionByMode(lastXText, null, "LAST_X");
        lastSizeText = (TextView) lastExchangeContainer.findViewById(R.id.lastSize);
        BaseUIUtil.setDescriptionByMode(lastSizeText, null, "LAST_SIZE");

        bidExchangeContainer = (ViewGroup) rootView.findViewById(R.id.bidExchangeContainer);
        BaseUIUtil.setDescriptionByMode(bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER");
        bidExchangeText = (TextView) bidExchangeContainer.findViewById(R.id.exchange);
        BaseUIUtil.setDescriptionByMode(bidExchangeText, null, "BID_EXCHANGE");
        askExchangeContainer = (ViewGroup) rootView.findViewById(R.id.askExchangeContainer);
        BaseUIUtil.setDescriptionByMode(askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER");
        askExchangeText = (TextView) askExchangeContainer.findViewById(R.id.exchange);
        BaseUIUtil.setDescriptionByMode(askExchangeText, null, "ASK_EXCHANGE");

        descriptionS = (TextView) rootView.findViewById(R.id.descriptionS);
        positionHolder = (TextView) rootView.findViewById(R.id.ext_pos_holder);
        infoIconS = rootView.findViewById(R.id.infoIconS);

        snapshotExchangesContainerS = rootView.findViewById(R.id.snapshotExchangesContainerS);
        exchangeText = (TextView) rootView.findViewById(R.id.exchange_text);
        timeText = (TextView) rootView.findViewById(R.id.time_text);

        // Runs before collapsingButton and the click listeners are set up, so it only sets
        // expanded and the two exchange flags.
        updateExpanded(expanded);

        // Each click reads currentTicker and currentRecord at click time, not at construction.
        lastExchangeContainer.setOnClickListener(v -> openLastExchange(v));
        bidExchangeContainer.setOnClickListener(v -> openBidExchange(v));
        askExchangeContainer.setOnClickListener(v -> openAskExchange(v));

        // The button's constructor starts it in GONE, hiding both labels and both icons.
        collapsingButton = new CollapsingButtonViewModel(
                (TextView) rootView.findViewById(R.id.collapsingButtonLabelS),
                (TextView) rootView.findViewById(R.id.collapsingButtonLabelT),
                (ImageView) rootView.findViewById(R.id.collapsingButtonIconS),
                (ImageView) rootView.findViewById(R.id.collapsingButtonIconT)
        );

        // Kept only as an entry of snapshotViews.
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.snapshot_progress);

        snapshotRefreshText = rootView.findViewById(R.id.snapshot_refresh_text);
        snapshotRefreshIconS = rootView.findViewById(R.id.snapshot_refresh_iconS);

        snapshotViews = new View[] {
                rootView.findViewById(R.id.snapshot_progress_separator),
                snapshotRefreshIconS,
                snapshotRefreshText,
                progressBar,
                timeText,
                rootView.findViewById(R.id.snapshotRefreshIconT)
        };

        // Must be set before updateDescription, which falls back to it while no record is bound.
        this.descriptionSource = description;
        updateDescription();
        // The listener sits on priceS's view tree observer, so it is called after every global
        // layout pass and re-aligns the labels against the new positions.
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new LayoutListener();
        priceS.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        // Logs the array and the whole view tree once, on the first null entry, to help find ids
        // missing from the layout.
        for (View view : bidAskViews) {
            if (view == null) {
                log.err("Some view not found! Views:" + Arrays.toString(bidAskViews));
                logViewTree(this.rootView);
                break;
            }
        }

        // The animation is given view ids under rootView rather than the view fields.
        progressAnimation = new TimedProgressAnimation(
                rootView,
                R.id.bidBackgroundS,
                R.id.askBackgroundS,
                R.id.bidPriceS,
                R.id.bidVolumeS,
                R.id.bidXS,
                R.id.bidLabelS,
                R.id.bidPriceT,
                R.id.askPriceS,
                R.id.askVolumeS,
                R.id.askXS,
                R.id.askLabelS,
                R.id.askPriceT
        );
    }

    /**
     * Listener for price panel layout changes.
     */
    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Both steps read positions from the layout just finished; alignBidAskTags requests a new
         * layout only when it changes a tag, so repeated passes settle once the tags match the
         * overlap.
         */
        @Override
        public void onGlobalLayout()
        {
            alignPriceViews();
            alignBidAskTags();
        }

        /**
         * Aligns Bid/Ask and H/L panels.
         */
        public final void alignPriceViews()
        {
            // True when the high/low panel overlaps the wider of the change and change-percent
            // texts. In left-to-right layout, a panel left edge of 300 against change right 280
            // and percent right 320 gives 300 < 320, so it overlaps; right-to-left mirrors the
            // test.
            boolean changeTextHL = BaseUIUtil.isRtlLayout()
                    ? highLowPanelS.getRight() > Math.min(changeS.getLeft(), changePercentS.getLeft())
                    : highLowPanelS.getLeft() < Math.max(changeS.getRight(), changePercentS.getRight());
            // INVISIBLE keeps the panel's space. With no overlap the panel is re-shown only when
            // hasDetails, so a panel hidden for missing high or low prices stays hidden.
            if (changeTextHL) {
                highLowPanelS.setVisibility(View.INVISIBLE);
            } else if (hasDetails) {
                // Show the panel only when both high and low prices are known
                highLowPanelS.setVisibility(View.VISIBLE);
            }

            // Skipped while askLabelS is GONE, so labels hidden by setBidAskVisibility are not
            // made visible again from here.
            if (askLabelS.getVisibility() != View.GONE) {
                // True when the ask volume reaches into the ask label, e.g. left-to-right volume
                // right edge 410 against label left edge 400. Then the ask label and ask yield
                // label are hidden and the volume is aligned to the end of the ask background;
                // otherwise that rule is removed.
                boolean bidAskVert = BaseUIUtil.isRtlLayout()
                        ? askVolumeS.getLeft() < askLabelS.getRight()
                        : askVolumeS.getRight() > askLabelS.getLeft();
                askLabelS.setVisibility(bidAskVert ? View.INVISIBLE : View.VISIBLE);
                if (bidAskVert) {
                    ((RelativeLayout.LayoutParams) askVolumeS.getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_END, R.id.askBackgroundS);
                } else {
                    ((RelativeLayout.LayoutParams) askVolumeS.getLayoutParams()).removeRule(RelativeLayout.ALIGN_END);
                }

                askYieldLabel.setVisibility(bidAskVert ? View.INVISIBLE : View.VISIBLE);

                // The bid test is negated: the volume counts as clear when its left edge is at or
                // past the label's right edge (left-to-right), so touching edges such as 200 and
                // 200 do not collide.
                bidAskVert = !(BaseUIUtil.isRtlLayout()
                        ? bidVolumeS.getRight() <= bidLabelS.getLeft()
                        : bidVolumeS.getLeft() >= bidLabelS.getRight());
                bidLabelS.setVisibility(bidAskVert ? View.INVISIBLE : View.VISIBLE);
                // The bid volume is aligned to the start of the bid background on collision; the
                // rule change applies from the next layout pass.
                if (bidAskVert) {
                    ((RelativeLayout.LayoutParams) bidVolumeS.getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_START, R.id.bidBackgroundS);
                } else {
                    ((RelativeLayout.LayoutParams) bidVolumeS.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                }

                bidYieldLabel.setVisibility(bidAskVert ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * Aligns Change% and Bid/Ask tags.
         */
        public final void alignBidAskTags()
        {
            // True when the bid T price and the change-percent T text overlap horizontally, e.g.
            // left-to-right bid left edge 150 against percent right edge 180.
            boolean tagsIntersect = BaseUIUtil.isRtlLayout()
                    ? changePercentT.getLeft() < bidPriceT.getRight()
                    : bidPriceT.getLeft() < changePercentT.getRight();
            // On overlap both S prices get the tag "transparent", and once clear they take back
            // the tags of their T views. Each branch acts only when the bid S tag is not yet in
            // the target state, so layout is requested only on a change.
            if (tagsIntersect) {
                if (bidPriceS.getTag().equals(bidPriceT.getTag())) {
                    bidPriceS.setTag("transparent");
                    askPriceS.setTag("transparent");
                    bidPriceS.requestLayout();
                    askPriceS.requestLayout();
                }
            } else {
                if (!bidPriceS.getTag().equals(bidPriceT.getTag())) {
                    bidPriceS.setTag(bidPriceT.getTag());
                    askPriceS.setTag(askPriceT.getTag());
                    bidPriceS.requestLayout();
                    askPriceS.requestLayout();
                }
            }
        }
    }

    /**
     * Fixed tag, unlike log's prefix, which includes the instance.
     */
    @Override
    public String getLogTag()
    {
        return "PricePanelViewModel";
    }

    /**
     * Toggles visibility of the snapshot views.
     */
    public final void setSnapshotEnabled(final boolean enabled)
    {
        // All snapshot views switch together; the refresh icon and text are then hidden again
        // while the progress animation runs.
        BaseUIUtil.setVisibleAll(enabled, snapshotViews);
        if (enabled) {
            if (progressAnimation.isRunning()) {
                // hide the refresh controls while the animation runs
                BaseUIUtil.setVisibleOrGone(snapshotRefreshIconS, false);
                BaseUIUtil.setVisibleOrGone(snapshotRefreshText, false);
            }
            // loadCurrentRecord reads currentRecord.conidEx(), so enabling expects a bound record.
            updateBidAskHighlight(loadCurrentRecord());
        }
    }

    /** @return Whether expandedness has been toggled. {@code true} for change from expanded to collapsed or vice versa;
     * {@code false} otherwise. */
    public boolean updateExpanded(boolean expanded)
    {
        // The flags are recomputed even when the state is unchanged, so a changed
        // display-cash-rows setting is picked up; the listener hears only real changes.
        boolean changed = expanded != this.expanded;
        this.expanded = expanded;
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        // For example, collapsed with no user storage gives false, and so does any expanded state.
        exchangesVisible = !snapshotDisabled && !this.expanded && settings != null && settings.isDisplayCashRows();
        snapshotExchangesVisible = this.expanded;
        if (changed && listener != null) {
            listener.onExpandedChanged(this, expanded);
        }
        return changed;
    }

    /**
     * One listener serves the refresh text and the button's DETAILS and SNAPSHOT modes.
     */
    public void setSnapshotRefreshListener(View.OnClickListener snapshotRefreshListener)
    {
        snapshotRefreshText.setOnClickListener(snapshotRefreshListener);
        collapsingButton.setDetailsListener(snapshotRefreshListener);
    }

    /** Click on the panel's price area (the "source" view); null removes it. */
    public void setOnSourceClickListener(View.OnClickListener listener)
    {
        // Looked up on each call; nothing happens if the layout has no source view.
        View source = rootView.findViewById(R.id.source);
        if (source != null) {
            source.setOnClickListener(listener);
        }
    }

    public void setExchangesEnabled(boolean showExchanges)
    {
        // Same rule as updateExpanded but with the caller's flag instead of the stored setting;
        // the bound record, if any, is then handed to updateFromRecord again.
        exchangesVisible = !snapshotDisabled && !expanded && showExchanges;
        if (currentRecord != null) {
            updateFromRecord(currentRecord);
        }
    }

    public void setRootVisible(boolean visible)
    {
        BaseUIUtil.setVisibleOrGone(rootView, visible);
    }

    public final boolean updateBidAskHighlight(Record r)
    {
        // Collapsed returns true without touching the animation. Expanded asks the animation to
        // start for r if needed, with snapshotButtonUpdater as its callback, and returns its
        // answer.
        boolean visible = !expanded || progressAnimation.startIfNeeded(r, snapshotButtonUpdater);
        return visible;
    }

    /**
     * One button with S and T labels and icons whose text, icon and click target depend on mode;
     * only the S label and S icon get click listeners and enabled state.
     */
    public static class CollapsingButtonViewModel
    {
        /** Current Mode settings of CollapsingButton. */
        public Mode mode;

        /** Label on the button. */
        public final TextView labelS, labelT;

        /** Icon on the button. */
        public final ImageView iconS, iconT;

        /** Listener to invoke when mode is Mode.DETAILS or Mode.SNAPSHOT. */
        public View.OnClickListener detailsListener;

        /**
         * mode is null at first, so the setMode(GONE) call here always applies and leaves all four
         * views hidden with no click listeners.
         */
        public CollapsingButtonViewModel(
                TextView labelS,
                TextView labelT,
                ImageView iconS,
                ImageView iconT
        )
        {
            this.labelS = labelS;
            this.labelT = labelT;
            this.iconS = iconS;
            this.iconT = iconT;

            setMode(Mode.GONE);
        }

        /**
         * The listener may be set before or after the mode; it is re-applied for the current mode
         * either way.
         */
        public void setBondReportListener(View.OnClickListener bondReportListener)
        {
            this.bondReportListener = bondReportListener;
            applyClickListeners(mode);
        }

        public View.OnClickListener bondReportListener;

        /**
         * Changes only the S label and icon, and only while the button is still in the given mode;
         * otherwise it logs a warning, so a late update for a mode that has been replaced is
         * dropped.
         */
        public void setEnabledForMode(
                boolean enabled, Mode mode)
        {
            if (this.mode == mode) {
                labelS.setEnabled(enabled);
                iconS.setEnabled(enabled);
            } else MessageUtils.logWarning("CollapsingButtonViewModel.setEnabled(...) is skipped, because current Mode != incoming " +
                    "Mode parameter.");
        }

        /**
         * Sets the mode and updates the views and click listeners.
         */
        public void setMode(Mode mode)
        {
            // The early return for the same mode keeps any disabled state from setEnabledForMode;
            // a new mode re-enables the S views before text, icon and listeners are applied.
            if (this.mode == mode) return;
            this.mode = mode;

            labelS.setEnabled(true);
            iconS.setEnabled(true);

            Mode.applyToViews(this.mode, labelS, labelT, iconS, iconT);
            applyClickListeners(mode);
        }

        public void setDetailsListener(View.OnClickListener detailsListener)
        {
            this.detailsListener = detailsListener;
            applyClickListeners(mode);
        }

        /**
         * BOND_REPORT uses bondReportListener, DETAILS and SNAPSHOT share detailsListener, and
         * GONE clears both; either listener may still be null when applied.
         */
        public final void applyClickListeners(Mode mode)
        {
            switch (mode)
            {
                case BOND_REPORT:
                    labelS.setOnClickListener(bondReportListener);
                    iconS.setOnClickListener(bondReportListener);
                    break;
                case DETAILS:
                case SNAPSHOT:
                    labelS.setOnClickListener(detailsListener);
                    iconS.setOnClickListener(detailsListener);
                    break;
                default:
                    labelS.setOnClickListener(null);
                    iconS.setOnClickListener(null);
                    break;
            }
        }

        /**
         * Each mode carries a label text and an icon resource; GONE has neither, and SNAPSHOT and
         * DETAILS reuse label constants from ChartRowViewHolder.
         */
        public enum Mode
        {
            GONE(),
            SNAPSHOT(ChartRowViewHolder.PRIMARY_LABEL, R.drawable.refresh),
            DETAILS(ChartRowViewHolder.SECONDARY_LABEL, R.drawable.help_vec),
            /**
             * The BOND_REPORT text is read from resources when the enum is initialised.
             */
            BOND_REPORT(AndroidResources.getString(R.string.BOND_REPORT), 2131230951);

            /** Text to show on CollapsingButton */
            private final String m_text;

            /** Icon to show on CollapsingButton */
            private final int m_iconId;

            Mode(String text, int iconId)
            {
                m_text = text;
                m_iconId = iconId;
            }

            /**
             * Used by GONE: null text and icon 0, which setupViews treats as hidden.
             */
            Mode()
            {
                this( null, 0);
            }

            /**
             * Applies mode based logic for views configurations.
             */
            public static void applyToViews(
                    Mode mode, TextView labelS, TextView labelT, ImageView iconS, ImageView iconT
            )
            {
                // Delegates to the instance, so the per-mode text and icon fields stay private.
                mode.setupViews(labelS, labelT, iconS, iconT);
            }

            /**
             * Writes the same text and icon to the S and T views, so the two variants always
             * match.
             */
            private void setupViews(
                    TextView labelS, TextView labelT, ImageView iconS, ImageView iconT
            )
            {
                // only a mode with both text and icon is shown
                if (m_text != null && m_iconId != 0) {
                    labelS.setVisibility(View.VISIBLE);
                    labelT.setVisibility(View.VISIBLE);
                    labelS.setText(m_text);
                    labelT.setText(m_text);

                    iconS.setVisibility(View.VISIBLE);
                    iconT.setVisibility(View.VISIBLE);
                    iconS.setImageResource(m_iconId);
                    iconT.setImageResource(m_iconId);
                } else {
                    labelS.setVisibility(View.GONE);
                    labelT.setVisibility(View.GONE);
                    iconS.setVisibility(View.GONE);
                    iconT.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates info icon visibility in collapsed mode.
     */
    public void updateInfoIconVisibility(Record record)
    {
        // Expanded or snapshotDisabled always hides the icon; otherwise it shows only when
        // getOrderStatusCode for the record's order status returns 8.
        if (expanded || snapshotDisabled) {
            setInfoIconVisible(false);
        } else {
            // record must be non-null here, as its orderStatus is read directly.
            final boolean rejected = BaseUIUtil.getOrderStatusCode(
                    record, record.orderStatus(), false) == 8;
            setInfoIconVisible(rejected);
        }
    }

    public void setInfoIconVisible(boolean visible)
    {
        BaseUIUtil.setVisibleOrGone(infoIconS, visible);
        // The click listener is attached only while the icon is visible and cleared when hidden.
        infoIconS.setOnClickListener(visible ? infoIconClickListener : null);
    }

    /**
     * Shows the info dialog when the info icon is clicked.
     */
    public final View.OnClickListener infoIconClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Asks the activity for its managed dialog with id 162; the activity builds that
            // dialog.
            activity.showDialog(162);
        }
    };

    /**
     * Applies the record state to the price views.
     */
    @Override
    public void applyStateText(Record changedRecord, int state)
    {
        // With neither a last price nor an error text the price row is hidden and the superclass
        // is not called; otherwise the superclass applies the state first and the row and exchange
        // rows are then updated.
        if ((changedRecord.lastPrice() == null && changedRecord.errorText() == null)) {
            // Hide quote panel if quote and error were not received
            if (priceS != null && priceS.getVisibility() != View.GONE) {
                priceS.setVisibility(View.GONE);
                priceT.setVisibility(View.GONE);
                if (askLabelS == null) {
                    View view = rootView.findViewById(R.id.askLabelS);
                    log.err("askLabelS is null, additional search:"+view);
                    logViewTree(rootView);
                }
                // Despite the variable name, these are askLabelS's params; the label is anchored
                // below lastYieldContainer and its bottom alignment cleared with 0.
                RelativeLayout.LayoutParams bidLabelLayoutParams = (RelativeLayout.LayoutParams)askLabelS.getLayoutParams();
                savedAlignBottomRule = bidLabelLayoutParams.getRules()[RelativeLayout.ALIGN_BOTTOM];
                savedBelowRule = bidLabelLayoutParams.getRules()[RelativeLayout.BELOW];

                bidLabelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                bidLabelLayoutParams.addRule(RelativeLayout.BELOW, R.id.lastYieldContainer);
            }
            
            lastExchangeContainer.setVisibility(View.GONE);
        } else {
            super.applyStateText(changedRecord, state);
            
            // Runs only on the transition back to visible and puts back the anchors saved on
            // hiding; before any hide both saved values are still 0.
            if (priceS != null && priceS.getVisibility() != View.VISIBLE) {
                priceS.setVisibility(View.VISIBLE);
                priceT.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams bidLabelLayoutParams = (RelativeLayout.LayoutParams)askLabelS.getLayoutParams();
                bidLabelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, savedAlignBottomRule);
                bidLabelLayoutParams.addRule(RelativeLayout.BELOW, savedBelowRule);
            }

            // The X mark and size are shown only when a last size is present; the exchange name is
            // always sanitized and formatted.
            if (exchangesVisible) {
                lastExchangeContainer.setVisibility(View.VISIBLE);
                lastExchangeText.setText(String.format(exchangesShortFormat, CoreUtils.sanitize(changedRecord.lastExchange())));
                String lastSize = changedRecord.lastSize();
                if (CoreUtils.isNotEmpty(lastSize)) {
                    lastSizeText.setText(lastSize);
                    lastSizeText.setVisibility(View.VISIBLE);
                    lastXText.setVisibility(View.VISIBLE);
                } else {
                    lastSizeText.setVisibility(View.GONE);
                    lastXText.setVisibility(View.GONE);
                }
            } else {
                lastExchangeContainer.setVisibility(View.GONE);
            }

            // While expanded, exchangeText and timeText are handed with the record to
            // setOrderLinks.
            if (snapshotExchangesVisible) {
                snapshotExchangesContainerS.setVisibility(View.VISIBLE);
                BaseUIUtil.setOrderLinks(activity, exchangeText, timeText, changedRecord);
            } else {
                snapshotExchangesContainerS.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Returns the bond report mode if the record has a bond report link.
     */
    public final CollapsingButtonViewModel.Mode getBondReportMode(Record record)
    {
        // No link gives null, meaning no bond opinion; a link beginning with "http", which
        // includes "https", gives BOND_REPORT; any other link is logged and gives GONE.
        // setBondReportVisible is told the outcome each time.
        if (record.bondReportLink() != null) {
            if (record.bondReportLink().startsWith("http")) {
                setBondReportVisible(true);
                return CollapsingButtonViewModel.Mode.BOND_REPORT;
            }
            MessageUtils.logError("bond report link is invalid");
            setBondReportVisible(false);
            return CollapsingButtonViewModel.Mode.GONE;
        }
        setBondReportVisible(false);
        return null;
    }

    /**
     * Both helpers always run, because each has side effects: getSnapshotMode shows or hides the
     * snapshot views and getBondReportMode calls setBondReportVisible.
     */
    public final void updateCollapsingButton(Record record)
    {
        CollapsingButtonViewModel.Mode snapshotMode = null;
        CollapsingButtonViewModel.Mode bondReportMode = null;

        // GONE is a non-null mode, so when expanded (snapshot mode GONE) the button always ends
        // GONE, and an invalid bond link (GONE) still sets GONE.
        snapshotMode = getSnapshotMode(record);
        bondReportMode = getBondReportMode(record);

        if (snapshotMode != null && bondReportMode != null) {
            // We could not have Snapshot and BondRecord decorations together in the same CollapsingButton.
            // Fall back to Snapshot decoration.
            MessageUtils.logError("We could not have Snapshot and BondRecord decorations in PricePanel in the same time, because " +
                    "both represented in the same CollapsingButtonViewHolder. Fallback to Snapshot decoration.");
            collapsingButton.setMode(snapshotMode);
        } else if (snapshotMode != null) {
            collapsingButton.setMode(snapshotMode);
        } else if (bondReportMode != null) {
            collapsingButton.setMode(bondReportMode);
        } else {
            collapsingButton.setMode(CollapsingButtonViewModel.Mode.GONE);
        }
    }

    @Override
    public void applyStateAndColor(Record changedRecord, int state)
    {
        // The button and scroll flags follow the record just applied by the superclass.
        super.applyStateAndColor(changedRecord, state);
        updateCollapsingButton(changedRecord);
        updateAppBarScrollFlags(changedRecord);
    }

    public void setExchangesVisible(boolean visible)
    {
        // Sets the flag directly, without the snapshotDisabled and expanded checks, and switches
        // only the last-exchange row; the bid/ask rows follow on their next update.
        this.exchangesVisible = visible;
        BaseUIUtil.setVisibleOrGone(lastExchangeContainer, visible);
    }

    @Override
    public void bindRecord(Record record, int state)
    {
        // Record, code and ticker are stored before the superclass is called, and
        // updateDescription runs last so the header uses the new record.
        currentRecord = record;
        if (expanded && QuoteSessionManager.isQuoteSession(record)) {
            // Posts updateSnapshotState to the UI thread.
            updateSnapshotButton();
        }
        currentCode = record.conidEx();
        currentTicker = record.ticker();
        super.bindRecord(record, state);
        updateDescription();
    }

    /**
     * rootView's params are cast to AppBarLayout.LayoutParams, so the panel must be a direct child
     * of an AppBarLayout.
     */
    public final void updateAppBarScrollFlags(Record changedRecord)
    {
        // Valid data means any one of last, bid or ask price is present.
        boolean haveValidData = changedRecord.lastPrice() != null
                || changedRecord.bidPrice() != null || changedRecord.askPrice() != null;
        if (!haveValidData) {
            if (appBarScrollable) {
                appBarScrollable = false;
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
                // Clearing SCROLL_FLAG_SCROLL keeps the other flags unchanged. For example, flags
                // 0b0011 with the scroll flag 0b0001 give 0b0010. appBarScrollable makes this run
                // once per change rather than on every update.
                params.setScrollFlags(params.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                // Requesting layout applies the changed flags.
                rootView.requestLayout();
                if (listener != null) {
                    listener.onScrollableChanged(this, false);
                }
            }
        } else {
            if (!appBarScrollable) {
                appBarScrollable = true;
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
                // OR sets only the scroll bit again, e.g. 0b0010 becomes 0b0011.
                params.setScrollFlags(params.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                rootView.requestLayout();
                if (listener != null) {
                    listener.onScrollableChanged(this, true);
                }
            }
        }
    }

    /**
     * Shows the snapshot views when expanded and picks the collapsing button mode for snapshots.
     */
    public final CollapsingButtonViewModel.Mode getSnapshotMode(Record record)
    {
        // Returns null for no snapshot opinion and GONE to force the button hidden. Collapsed and
        // allowed with a non-empty currentCode, a realCode of length 0 or 1 or an indicative one
        // gives null, a professional one SNAPSHOT, a paper one DETAILS, and any other null.
        CollapsingButtonViewModel.Mode ret = null;

        if (expanded) {
            setSnapshotEnabled(true);
            ret = CollapsingButtonViewModel.Mode.GONE;
        } else {
            setSnapshotEnabled(false);
            if (snapshotDisabled) {
                ret = CollapsingButtonViewModel.Mode.GONE;
            } else {
                if (Control.getInstance().getCacheManager().isSnapshotAllowed() && CoreUtils.isNotEmpty(currentCode)) {

                    String realCode = record.realCode();
                    if (realCode != null && realCode.length() < 2) {
                        return null;
                    }

                    if (ContractKey.isIndicative(realCode)) {
                        return null;
                    }

                    if (ContractKey.isProfessional(realCode)) {
                        ret = CollapsingButtonViewModel.Mode.SNAPSHOT;
                    } else if (ContractKey.isPaper(realCode)) {
                        ret = CollapsingButtonViewModel.Mode.DETAILS;
                    }
                }
            }
        }

        return ret;
    }
    
    @Override
    public void bindTexts(Record changedRecord, int state)
    {
        // High/low, bid/ask and the info icon are refreshed from the same record after the
        // superclass binds its texts.
        super.bindTexts(changedRecord, state);
        
        updatePriceRanges(changedRecord);

        updateBidAskViews(changedRecord);

        updateInfoIconVisibility(changedRecord);
    }

    public TextView getDescriptionView()
    {
        return descriptionS;
    }

    /**
     * Return subtitle for contract description.
     */
    public CharSequence buildSubtitle(final Context context)
    {
        // Null for a BAG portfolio, a code whose ContractDescriptor has legs, or a record with the
        // name updateDescription shows in positionHolder. A bound record otherwise always uses
        // getTotalLabel and never descriptionSource.
        if ((this.currentRecord != null) && SecType.BAG.equals(SecType.fromCode(this.currentRecord.getPortfolio()))) {
            return null;
        } else if ((this.currentCode != null) && new ContractDescriptor(this.currentCode).hasLegs()) {
            return null;
        } else if ((this.currentRecord != null) && (this.currentRecord.getPaxosName() != null)) {
            return null;
        } else if (this.currentRecord != null) {
            return BaseUIUtil.getTotalLabel(context, this.currentRecord);
        } else if (this.descriptionSource != null) {
            return BaseUIUtil.getOrderTextWithSuffix(context, this.descriptionSource);
        }
        return null;
    }

    public TextView getPositionHolder()
    {
        return positionHolder;
    }

    /**
     * The change-percent views are given as detail views, the change views as title views and the
     * price views as value views.
     */
    @Override
    public List getDetailViews()
    {
        return RecordTextBinder.nonNullViews(changePercentS, changePercentT);
    }

    @Override
    public List getTitleViews()
    {
        return RecordTextBinder.nonNullViews(changeS, changeT);
    }

    @Override
    public List getValueViews()
    {
        return RecordTextBinder.nonNullViews(priceS, priceT);
    }

    public final void updateSnapshotState()
    {
        // With no bound record the snapshot button is enabled.
        boolean progressReturned = true;
        if (currentRecord != null) {
            Record recordToUse = loadCurrentRecord();
            // true while collapsed; expanded it is the animation's answer.
            progressReturned = updateBidAskHighlight(recordToUse);
        }

        // Ignored unless the button is currently in SNAPSHOT mode.
        collapsingButton.setEnabledForMode(progressReturned, CollapsingButtonViewModel.Mode.SNAPSHOT);
    }

    private Record loadCurrentRecord()
    {
        // Fetches the record by conidEx from Control rather than using currentRecord itself;
        // currentRecord must be non-null.
        String symbol = currentRecord.conidEx();
        return Control.getInstance().getRecordByConidEx(symbol);
    }

    /**
     * Logs each ViewGroup's child count and then its children depth-first; views that are not
     * groups are logged only as a child of their parent.
     */
    public final void logViewTree(View view)
    {
        if (!(view instanceof ViewGroup)) return;

        ViewGroup group = (ViewGroup)view;
        log.err(view+"getChildCount() == "+group.getChildCount());

        for (int i = 0; i < group.getChildCount(); i += 1) {
            View view1 = group.getChildAt( i );
            log.err("childAt["+i+"] == "+view1);
            logViewTree(view1);
        }

    }

    /**
     * Update bid/ask section, which shows bid and ask price, volume, exchange, and X factor.
     */
    public final void updateBidAskViews(Record changedRecord)
    {
        // With neither a bid nor an ask price, every bid/ask view is hidden and nothing else is
        // updated.
        final boolean topCondition = changedRecord.bidPrice() != null || changedRecord.askPrice() != null;
        setExchangeContainersVisible(topCondition);

        if (topCondition) {
            setBidAskVisibility(View.VISIBLE);
            /* Update static text */
            CharSequence bidStr = BaseUIUtil.formatPipsPrice(changedRecord.bidPrice(), changedRecord.getPrecision());
            String bidSizeStr = changedRecord.bidSize();
            bidPriceS.setText(bidStr);
            bidPriceT.setText(bidStr);
            bidVolumeS.setText(bidSizeStr);
            bidVolumeT.setText(bidSizeStr);

            final String bidExchangeString = changedRecord.bidExchange();
            bidExchangeText.setText(String.format(exchangesShortFormat, CoreUtils.sanitize(bidExchangeString)));

            // The bid X keeps its space (invisible rather than gone) when both the bid price and
            // bid size are empty.
            boolean showXBid = CoreUtils.isNotEmpty(bidStr) || CoreUtils.isNotEmpty(bidSizeStr);
            BaseUIUtil.setInvisibleOrVisible(bidXS, showXBid);
            BaseUIUtil.setInvisibleOrVisible(bidXT, showXBid);

            CharSequence askStr = BaseUIUtil.formatPipsPrice(changedRecord.askPrice(), changedRecord.getPrecision());
            String askSizeStr = changedRecord.askSize();
            askPriceS.setText(askStr);
            askPriceT.setText(askStr);
            askVolumeS.setText(askSizeStr);
            askVolumeT.setText(askSizeStr);

            final String askExchangeString = changedRecord.askExchange();
            askExchangeText.setText(String.format(exchangesShortFormat, CoreUtils.sanitize(askExchangeString)));

            // Applies to both exchange containers and overrides what setExchangeContainersVisible
            // set above: shown only when exchangesVisible and at least one of the bid or ask
            // exchange names is non-empty.
            int bidXVis = exchangesVisible
                    ? (CoreUtils.isNotEmpty(bidExchangeString) || CoreUtils.isNotEmpty(askExchangeString) ? View.VISIBLE : View.GONE)
                    : View.GONE;
            // The ask X becomes INVISIBLE, keeping its space, when both the ask price and ask size
            // are empty.
            int xVis = CoreUtils.isNotEmpty(askStr) || CoreUtils.isNotEmpty(askSizeStr) ? View.VISIBLE : View.INVISIBLE;
            bidExchangeContainer.setVisibility(bidXVis);
            askExchangeContainer.setVisibility(bidXVis);
            askXS.setVisibility(xVis);
            askXT.setVisibility(xVis);

            // Yield eligibility comes from currentRecord's portfolio, not changedRecord's; with no
            // bound record the type is null.
            final String contractType = currentRecord != null ? currentRecord.getPortfolio() : null;
            final boolean isYieldRecord = ContractDetailsState.isEligibleSymbol(contractType);
            BaseUIUtil.setVisibleOrGone(lastYieldContainer, isYieldRecord);
            BaseUIUtil.setVisibleOrGone(bidYieldContainer, isYieldRecord);
            BaseUIUtil.setVisibleOrGone(askYieldContainer, isYieldRecord);
            if (isYieldRecord) {
                lastYieldValue.setText(changedRecord.lastYield());
                bidYieldValue.setText(changedRecord.bidYield());
                askYieldValue.setText(changedRecord.askYield());
            }
        } else {
            setBidAskVisibility(View.GONE);
        }
    }

    public final boolean setBidAskVisibility(int visibility)
    {
        // bidPriceS acts as the marker for the whole group: if it already has the requested
        // visibility nothing changes and false is returned, so labels the layout listener hid are
        // not reset.
        boolean result = bidPriceS.getVisibility() != visibility;
        if (result) {
            for (int i = 0; i < bidAskViews.length; i++) {
                if (bidAskViews[i] == null) {
                    log.err("bidAskViews["+i+"] is null");
                    logViewTree(rootView);
                }
                bidAskViews[i].setVisibility( visibility );
            }
        }

        return result;
    }

    /** Called with whether a bond report is offered; does nothing by default. */
    public void setBondReportVisible(boolean visible)
    {
    }
    /**
     * Callback for the progress animation; it reaches updateSnapshotState through the UI thread.
     */
    public final Runnable snapshotButtonUpdater = this::updateSnapshotButton;

    public void setBondReportListener(View.OnClickListener listener)
    {
        collapsingButton.setBondReportListener(listener);
    }

    /**
     * Update state of refresh button on the UI thread.
     */
    public void updateSnapshotButton()
    {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so this
        // may be called from any thread.
        this.activity.runOnUiThread(this::updateSnapshotState);
    }

    /**
     * Updates contract and position description header labels.
     */
    public void updateDescription()
    {
        // The header comes from the bound record, else from descriptionSource, where a CFD with a
        // symbol gets the symbol before its order label, else from an empty string.
        String tmpContractDescription = null;
        String tmpPositionHolderText = null;
        if (currentRecord != null) {
            tmpContractDescription = BaseUIUtil.formatCurrencySymbol(ContractDescription2.describeRecord(currentRecord), currentRecord.getPortfolio());
            tmpPositionHolderText = currentRecord.getPaxosName();
        }
        if (CoreUtils.isEmpty(tmpContractDescription)) {
            // Fall back to the contract description, if any
            if (descriptionSource != null) {
                tmpContractDescription = CoreUtils.equals(SecType.CFD.getCode(), this.descriptionSource.getSecType())
                        && CoreUtils.isNotEmpty(descriptionSource.getSymbol())
                        ? descriptionSource.getSymbol() + " " + BaseUIUtil.getOrderLabel(descriptionSource)
                        : BaseUIUtil.getOrderLabel(descriptionSource);
            } else {
                tmpContractDescription = "";
            }
        }

        // A trailing copy of the subtitle is removed before it is added back as a small suffix;
        // for example "X Y" with subtitle "Y" becomes "X " followed by the suffix "Y".
        CharSequence formattedDescription = buildSubtitle(descriptionS.getContext());
        String sanitizedDescription = CoreUtils.sanitize(tmpContractDescription);
        CharSequence fullDescription = sanitizedDescription;
        if (CoreUtils.isNotEmpty(formattedDescription)) {
            if (sanitizedDescription.endsWith(formattedDescription.toString())) {
                sanitizedDescription = sanitizedDescription.substring(0, sanitizedDescription.length() - formattedDescription.length());
            }
            fullDescription = BaseUIUtil.formatWithSmallSuffix(sanitizedDescription, formattedDescription);
        }

        final String formattedDescriptionString = fullDescription.toString();
        // The view and its description are updated only when the text differs from the last one
        // shown.
        if (!formattedDescriptionString.equals(this.contractDescription)) {
            this.contractDescription = formattedDescriptionString;
            descriptionS.setText(fullDescription);
            BaseUIUtil.setDescriptionByMode(descriptionS, formattedDescriptionString, "CONTRACT_DESC");
        }

        // Objects.equals treats two nulls as equal, so a null name is applied only once.
        if (!Objects.equals(positionHolderText, tmpPositionHolderText)) {
            positionHolderText = tmpPositionHolderText;
            BaseUIUtil.setStatusText(positionHolder, tmpPositionHolderText);
        }

    }

    public final void setExchangeContainersVisible(boolean visible)
    {
        // Both containers show only when exchangesVisible and the caller's flag are both true.
        final int exchVis = exchangesVisible && visible ? View.VISIBLE : View.GONE;
        bidExchangeContainer.setVisibility(exchVis);
        askExchangeContainer.setVisibility(exchVis);
    }

    public void setCollapsed(boolean expanded, final boolean isAnimate)
    {
        // rootView must be a TwsCollapsingLayout; the flag is passed unchanged as setExpanded's
        // argument.
        TwsCollapsingLayout collapsingLayout = (TwsCollapsingLayout) rootView;
        collapsingLayout.setExpanded(expanded, isAnimate);
    }

    public void disableExchanges()
    {
        // No view is hidden here; the flags take effect on later updates and updateExpanded calls.
        snapshotDisabled = true;
        exchangesVisible = false;
    }

    /**
     * Update values for high and low prices. If either price is null
     * or an empty string, the high and low panel is hidden.
     */
    public final void updatePriceRanges(Record changedRecord)
    {
        hasDetails = CoreUtils.isNotEmpty(changedRecord.highPrice()) && CoreUtils.isNotEmpty(changedRecord.lowPrice());
        if (!hasDetails) {
            // INVISIBLE keeps the panel's space, e.g. a high of "12.5" with an empty low hides it
            // this way.
            highLowPanelS.setVisibility(View.INVISIBLE);
        } else {
            highLowPanelS.setVisibility(View.VISIBLE);
            CharSequence highS = BaseUIUtil.formatSpanned(changedRecord.highPrice(), changedRecord.getPrecision());
            highPriceS.setText(highS);
            CharSequence lowS = BaseUIUtil.formatSpanned(changedRecord.lowPrice(), changedRecord.getPrecision());
            lowPriceS.setText(lowS);
        }
    }

    private void openLastExchange(View v)
    {
        // Passes the current ticker and the bound record's last exchange, or null when no record
        // is bound.
        BboExchangesDialog.showIfNotEmpty(activity, currentTicker, currentRecord != null ? currentRecord.lastExchange() : null);
    }

    private void openBidExchange(View v)
    {
        // Same as openLastExchange, with the bid exchange.
        BboExchangesDialog.showIfNotEmpty(activity, currentTicker, currentRecord != null ? currentRecord.bidExchange() : null);
    }

    private void openAskExchange(View v)
    {
        // Same as openLastExchange, with the ask exchange.
        BboExchangesDialog.showIfNotEmpty(activity, currentTicker, currentRecord != null ? currentRecord.askExchange() : null);
    }
}
