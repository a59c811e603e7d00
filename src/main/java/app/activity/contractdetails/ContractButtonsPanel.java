/*
 * Builds and refreshes the trade area of a contract screen inside a ViewGroup supplied by a
 * PanelHost. The constructor finds the child views, wires their listeners, re-adds them to the
 * panel in a configured order and runs updatePanel once. updatePanel chooses what is visible from
 * the host's trading flag and the record's trading permission, then stores whether anything
 * visible remains in isPanelEmpty. Taps on listed permission ids open trading permissions, other
 * taps go to the host, and the reasons button opens a sheet of ineligibility reasons created by
 * the subclass.
 */
package app.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import control.AllowedFeatures;
import control.Record;

import text.Logger;

import res.StringIds2;
import res.ViewIds;

import app.compat.AndroidResources;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

import links.LinksDescriptor;

import ui.links.LinkButtons;

import portfolio.PositionUtils;

import utils.BaseLogger;
import utils.DebugSettings;
import utils.FeaturesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ContractButtonsPanel
{

    /**
     * Static, so one flag is shared by every panel; in updatePanel it only has an effect together
     * with enabled debug settings.
     */
    public static final AtomicBoolean isBusy = new AtomicBoolean();
    /**
     * Taps on these ids open trading permissions instead of reaching host.onButtonClicked; because
     * ACTION_BUTTON is listed, an action button tap never reaches the host through
     * actionClickListener.
     */
    public static final List reasonsIds
            =
            Arrays.asList(ViewIds.ACTION_BUTTON,
                    ViewIds.INFO_VIEW,
                    ViewIds.PERMISSIONS_BUTTON);


    public final PanelHost host;

    public TextView priceText, statusText, quantityText;
    public TextView actionButton;
    public boolean isPanelEmpty;
    public View reasonsButton, infoView;

    public ViewGroup panel;
    public final Logger logger;

    /**
     * The host must return a non-null ViewGroup: null is logged and rejected with
     * IllegalArgumentException, and any other View type fails the cast. Overridable methods such
     * as getLoggerName, and through updatePanel showNoRecordState or allowsPriceDisplay, run here
     * before a subclass's own field initialisers.
     */
    public ContractButtonsPanel(PanelHost host)
    {
        this.host = host;
        this.logger = new BaseLogger(getLoggerName() + "@" + hashCode());
        View panelContainer = host.getPanelView();
        if (panelContainer == null)
        {
            getLogger().err(".constructor buttonsPanelContainer is null. Initialization stopped");
            throw new IllegalArgumentException();
        }
        panel = (ViewGroup) panelContainer;
        // Views are looked up before resetPanel clears the panel; afterwards only these saved
        // references are re-added, so a child that no lookup covers is dropped.
        findTextViews();

        // Adds views to the panel
        resetPanel();
        // update panel
        updatePanel();

    }

    /**
     * Instance initialisers run before the constructor body wherever they appear, so both
     * listeners already exist when findActionViews attaches them.
     */
    public final View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int buttonId = v.getId();
            if (getButtonIds().contains(buttonId))
            {
                SsoTradingUtils.openTradingPermissionsFor(
                        host.record(), host.getActivity());
            }
            else
            {
                host.onButtonClicked(buttonId);
            }
            panel.requestLayout();
        }
    };

    public final View.OnClickListener reasonsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // updatePanel and updateReasonsButtons make the reasons button visible only while
            // getIneligibilityReasons returns non-null.
            CharSequence ineligibilityReasonsHtml = SsoTradingUtils.joinHtmlLines(host.record().getIneligibilityReasons());
            BaseTradingRestrictedBottomSheetDialog
                    modalSheetMessageDialogFragment = createReasonsSheet(ineligibilityReasonsHtml);

            modalSheetMessageDialogFragment.show(host.getActivity().getSupportFragmentManager(),
                                                 "TRADING_INELIGIBILITY_REASONS_TAG");
        }
    };


    public static List getButtonIds()
    {
        return reasonsIds;
    }

    /**
     * Final order: reasons button, then quantity before price when the sell-buy setting is on
     * (price first otherwise), status text, action button, info view; missing views are skipped.
     * Event contracts get event-specific price and quantity labels.
     */
    public void addAllViews()
    {
        boolean isSideSequence = AppConfig.instance.getTradeButtonSellBuy();

        addViewIfPresent(reasonsButton);

        if (isSideSequence)
        {
            addViewIfPresent(quantityText);
            addViewIfPresent(priceText);
        }
        else
        {
            addViewIfPresent(priceText);
            addViewIfPresent(quantityText);
        }
        addViewIfPresent(statusText);

        addViewIfPresent(actionButton);
        addViewIfPresent(infoView);

        if (host.record().isEventContract())
        {
            ContractUiUtils.setTextRes(priceText, StringIds2.EVENT_PRICE_LABEL);
            ContractUiUtils.setTextRes(quantityText, StringIds2.EVENT_QUANTITY_LABEL);
        }
    }

    public final void addViewIfPresent(View view)
    {
        if (view != null) panel.addView(view);
    }

    public boolean showsTradeButton()
    {
        return true;
    }

    /**
     * The list may hold nulls for views the layout lacks; the emptiness scan in updatePanel skips
     * them.
     */
    public List collectViews()
    {
        List views = new ArrayList();
        views.add(priceText);
        views.add(quantityText);
        views.add(actionButton);
        views.add(infoView);
        views.add(reasonsButton);
        views.add(statusText);
        return views;
    }

    /**
     *
     * @return whether layout has views in visible state
     */
    public boolean hasVisibleContent()
    {
        return ! isPanelEmpty;
    }

    public View getPanel()
    {
        return panel;
    }

    public abstract void showNoRecordState();

    public void hideTextViews()
    {
        priceText.setVisibility(View.GONE);

        quantityText.setVisibility(View.GONE);
    }

    /**
     * The action and reasons buttons are required, since their listeners are set unconditionally;
     * the permissions button is optional and shares actionClickListener, so its taps open
     * permissions too.
     */
    public void findActionViews()
    {
        statusText = panel.findViewById(ViewIds.STATUS_TEXT);
        actionButton = panel.findViewById(ViewIds.ACTION_BUTTON);
        actionButton.setOnClickListener(actionClickListener);

        reasonsButton = panel.findViewById(ViewIds.REASONS_BUTTON);
        reasonsButton.setOnClickListener(reasonsClickListener);

        infoView = panel.findViewById(ViewIds.INFO_VIEW);
        View notUiV2PermittedButton = panel.findViewById(ViewIds.PERMISSIONS_BUTTON);
        if (notUiV2PermittedButton != null)
            notUiV2PermittedButton
                    .setOnClickListener(actionClickListener);
    }

    public void findTextViews()
    {
        priceText = panel.findViewById(ViewIds.PRICE_TEXT);
        quantityText = panel.findViewById(ViewIds.QUANTITY_TEXT);
        findActionViews();
    }

    public Logger getLogger()
    {
        return logger;
    }

    public abstract String getLoggerName();

    public void resetPanel()
    {
        panel.removeAllViews();
        addAllViews();
    }

    public boolean allowsPriceDisplay()
    {
        return true;
    }

    /**
     * Two top-level cases: when trading is allowed, the record's permission picks what shows;
     * otherwise the no-record state and the reasons or status view take over. isPanelEmpty is
     * recomputed at the end in both cases.
     */
    public void updatePanel()
    {
        if (host.isTradingAllowed())
        {
            priceText.setVisibility(View.VISIBLE);
            priceText.setOnClickListener(actionClickListener);
            quantityText.setVisibility(View.VISIBLE);
            quantityText.setOnClickListener(actionClickListener);
            statusText.setVisibility(View.GONE);
            reasonsButton.setVisibility(View.GONE);
            Record record = host.record();

            // && binds tighter than ||, so this reads (busy and debug enabled) or positive
            // permission; a positive record keeps price and quantity visible and hides the action
            // button and info view.
            if (isBusy.get() && DebugSettings.instance().isEnabled() || SsoTradingUtils.isPositive(record))
            {
                BaseUIUtil.setVisibleOrGone(infoView, false);
                actionButton.setVisibility(View.GONE);
            }
            else
            {
                // Price and quantity are hidden in every case below: no desktop session hides
                // everything, zero permission shows the action button, negative permission with
                // showsTradeButton binds the info view as a deposit link, and any other value is
                // logged.
                hideTextViews();

                if (!AllowedFeatures.isDesktopSessionActive())
                {
                    BaseUIUtil.setVisibleOrGone(infoView, false);
                    actionButton.setVisibility(View.GONE);
                }
                else if (SsoTradingUtils.isZero(record))
                {
                    BaseUIUtil.setVisibleOrGone(infoView, false);
                    actionButton.setVisibility(View.VISIBLE);
                }
                else if (showsTradeButton() && SsoTradingUtils.isNegative(record))
                {
                    actionButton.setVisibility(View.GONE);
                    // Only the link binding touches infoView in this branch; its visibility is not
                    // set here.
                    if (infoView != null)
                    {
                        LinkButtons.bindLinkButton(infoView, LinksDescriptor.TRANSFER_FUNDS_DEPOSIT, null);
                    }
                }
                else
                {
                    actionButton.setVisibility(View.GONE);
                    BaseUIUtil.setVisibleOrGone(infoView, false);
                    getLogger().err(".showPanelUpdate Invalid hasTradingPermission value = " + record.getTradingPermission());
                }
            }


            // Runs after the permission branches, so for an event contract it can make quantity
            // visible again after hideTextViews. A disallowed price display, or a price text that
            // parses to 0.0, turns the price view into the event trader link and hides quantity.
            if (record.isEventContract())
            {
                if (!allowsPriceDisplay() || (BaseUIUtil.parsePrice(record.getPriceText()).doubleValue() == 0.0))
                {
                    ContractUiUtils.setLinkText(priceText,
                            AndroidResources.getFormattedString(StringIds2.EVENT_TRADER_LINK,
                                    FeaturesHelper.EventTraderInfo.label()));
                    quantityText.setVisibility(View.GONE);
                }
                else
                {
                    ContractUiUtils.setTextRes(priceText, StringIds2
                            .EVENT_PRICE_LABEL);
                    quantityText.setVisibility(View.VISIBLE);
                    ContractUiUtils.setTextRes(quantityText, StringIds2
                            .EVENT_QUANTITY_LABEL);
                }
            }
        }
        else
        {
            // The reasons button and status text are exclusive: reasons show when the record's
            // reasons are non-null, status when they are null.
            priceText.setVisibility(View.GONE);
            quantityText.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            BaseUIUtil.setVisibleOrGone(infoView, false);
            showNoRecordState();
            String[] reasons = host.record().getIneligibilityReasons();
            BaseUIUtil.setVisibleOrGone(reasonsButton, reasons != null);
            BaseUIUtil.setVisibleOrGone(statusText, reasons == null);
        }

        // Empty means none of the collected views is VISIBLE; statusText is among them.
        boolean emptyAfterShow = true;
        // The scan stops at the first VISIBLE view; INVISIBLE views count as empty, like GONE
        // ones.
        for (Object collected : collectViews())
        {
            View viewForCheck = (View) collected;
            if (viewForCheck != null && viewForCheck.getVisibility() == View.VISIBLE)
            {
                emptyAfterShow = false;
                break;
            }
        }
        isPanelEmpty = emptyAfterShow;
        panel.requestLayout();
    }

    /**
     * What the panel needs from its screen: the container view, the record, the activity for
     * sheets and permission screens, click forwarding and the trading flag.
     */
    public interface PanelHost
    {

        View getPanelView();

        Record record();

        Record getRecordSnapshot();

        FragmentActivity getActivity();

        void onButtonClicked(int actionButtonViewId);

        boolean isTradingAllowed();

        default boolean isCompact()
        {
            return false;
        }

    }

    public abstract BaseTradingRestrictedBottomSheetDialog createReasonsSheet(CharSequence ineligibilityReasonsHtml);

    /**
     * Acts only on a record with positive permission; for any other record nothing changes. With
     * no reasons the button hides; with reasons it shows, and price shows for a long position,
     * quantity for any other position, neither without a position.
     */
    public void updateReasonsButtons()
    {
        Record record = host.record();
        if (SsoTradingUtils.isPositive(record))
        {
            if (record.getIneligibilityReasons() == null)
            {
                reasonsButton.setVisibility(View.GONE);
            }
            else
            {
                reasonsButton.setVisibility(View.VISIBLE);
                if (PositionUtils.hasPosition(record))
                {
                    boolean isPrice = PositionUtils.isLong(
                            record);
                    BaseUIUtil.setVisibleOrGone(priceText, isPrice);
                    BaseUIUtil.setVisibleOrGone(quantityText, !isPrice);
                }
                else
                {
                    BaseUIUtil.setVisibleOrGone(priceText, false);
                    BaseUIUtil.setVisibleOrGone(quantityText, false);
                }
            }
        }

    }

}
