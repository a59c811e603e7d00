/*
 * Fills an order preview panel from one preview response and wires its cost report, disclosure and
 * OCA parts. The constructor looks up the child views once and keeps them in fields.
 * bindOrderPreview then chooses between the summary list and the notice texts, and between cash
 * account rows and the caution, alert, report and explanation labels. It goes on to allocations,
 * the balance note, the converted-value row, the disclosure and the conditions controller, and it
 * ends with updateOca. clearPreview runs the same path with nulls. Cost report clicks go through
 * OrderUtils with a CostReportCallback that posts its result back to this panel's root view.
 */
package app.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import app.compat.AndroidResources;
import app.orders.oca.OcaManager;
import app.orders.oca.OcaOrder;
import app.shared.ui.OcaFooterViewHolder;
import app.shared.ui.component.LinkTextView;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import control.AllowedFeatures;
import control.Record;
import control.SecurityEventType;

import impact.state.CashAccounts;
import impact.state.OrderPreviewRequest.OrderPreviewResponse;
import impact.state.OrderSummary;

import res.ColorIds;
import res.DimenRes;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import orders.OrderRulesResponse;

import org.json.JSONObject;

import trading.activity.orders.AttachedOrderType;
import trading.activity.orders.OrderUiHelper;
import sab.gt.activity.orders.oca.OneCancelAnotherOrdersPreview;
import sab.gt.activity.orders.oca.OneCancelsAnotherOrderDescription;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;
import utils.StringHelper;
import utils.StringVector;
import utils.TextSpanUtils;

import app.contract2.ContractDetails;

public class OrderPreviewPanel {
    public final OrderEntryCallbacks host;
    public final Record record;
    public final View rootView;
    public final TextView titleView;
    public final LinearLayout headerLayout;
    public final LinearLayout detailsLayout;
    public final View euCostReportRow;
    public final RecyclerView descriptionList;
    public final View costReportRow;
    public final TextView conversionLink;
    /**
     * Holds the first notice of the last bind that had no order summary, or an empty string when
     * there were no notices. updateAmountText reads it to choose a debit or credit tag.
     */
    public String amountText;
    public final TextView amountView;
    public final TextView priceLabelView;
    public final TextView quantityView;
    public final TextView extraView;
    public final TextView row1Label;
    public final TextView row2Label;
    public final TextView row3Label;
    public final TextView row4Label;
    public final TextView row5Label;
    public final TextView row6Label;
    public final TextView row7Label;
    public final TextView row8Label;
    public final TextView row9Label;
    public final TextView row10Label;
    public final TextView row11Label;
    public final TextView row12Label;
    public final TextView clarificationView;
    public final View allocationsRow;
    public final ViewGroup accountsContainer;
    public final ViewGroup sectionTwoContainer;
    public final ViewGroup sectionThreeContainer;
    public final View infoRow;
    public final TextView infoValue;
    public final TextView noteView;
    public final View bagRow;
    public final TextView disclosureLabel;
    /**
     * Stays null until updateDisclosure first inflates the disclosure stub. After that it holds
     * the inflated container, which later binds reuse.
     */
    public View disclosureView;
    public final TextView ocaTitleView;
    public final TextView ocaDescriptionView;
    public final LinearLayout ocaLayout;
    /**
     * Taken from the host at construction. CostReportCallback.openReport uses it to download the
     * report PDF.
     */
    public final BaseOrderEditFragment.EUCostsDownloadManagerMediator euCostsDownloadManager;
    public final View ocaContainer;
    /**
     * Null when the order conditions feature is off or the layout has no conditions content view.
     * Every use below checks for null first.
     */
    public final OrderConditionsController conditionsController;
    public final OrderRowViews rowViews;

    public OrderPreviewPanel(final View panelView, final Record modelRecord, final OrderEntryCallbacks entryHost) {
        this.host = entryHost;
        this.record = modelRecord;
        this.rootView = panelView;
        this.titleView = panelView.findViewById(ViewIds.previewTitle);
        this.headerLayout = panelView.findViewById(ViewIds.cashAccountsPanel);
        this.detailsLayout = headerLayout.findViewById(ViewIds.itemsContainer);
        this.euCostReportRow = panelView.findViewById(ViewIds.cautionsPanel);
        this.descriptionList = panelView.findViewById(ViewIds.summaryList);

        this.costReportRow = panelView.findViewById(ViewIds.costReportRow);
        this.conversionLink = panelView.findViewById(ViewIds.costReportLink);
        // The arrow after the cost report caption is mirrored for right-to-left layouts.
        String costReportCaptionSuffix = BaseUIUtil.isRtlLayout() ? " ↖" : " ↗";
        conversionLink.setText(AndroidResources.getString(StringIds2.costReport) + costReportCaptionSuffix);
        this.bagRow = panelView.findViewById(ViewIds.noticesPanel);
        this.ocaTitleView = panelView.findViewById(ViewIds.amountCaption);
        this.amountView = panelView.findViewById(ViewIds.amountValue);
        this.priceLabelView = panelView.findViewById(ViewIds.priceCaption);
        this.quantityView = panelView.findViewById(ViewIds.quantityValue);
        this.extraView = panelView.findViewById(ViewIds.extraValue);

        this.disclosureLabel = panelView.findViewById(ViewIds.ocaDisclosure);
        this.clarificationView = panelView.findViewById(ViewIds.clarification);
        this.ocaDescriptionView = panelView.findViewById(ViewIds.secondaryCaption);

        this.row3Label = panelView.findViewById(ViewIds.previewRow3);
        this.row6Label = panelView.findViewById(ViewIds.previewRow6);
        this.row9Label = panelView.findViewById(ViewIds.previewRow9);
        this.row12Label = panelView.findViewById(ViewIds.previewRow12);
        this.row2Label = panelView.findViewById(ViewIds.previewRow2);
        this.row5Label = panelView.findViewById(ViewIds.previewRow5);
        this.row8Label = panelView.findViewById(ViewIds.previewRow8);
        this.row11Label = panelView.findViewById(ViewIds.previewRow11);
        this.row1Label = panelView.findViewById(ViewIds.previewRow1);
        this.row4Label = panelView.findViewById(ViewIds.previewRow4);
        this.row7Label = panelView.findViewById(ViewIds.previewRow7);
        this.row10Label = panelView.findViewById(ViewIds.previewRow10);

        this.allocationsRow = panelView.findViewById(ViewIds.allocationsRow);
        this.accountsContainer = panelView.findViewById(ViewIds.allocationAccounts);
        this.sectionTwoContainer = panelView.findViewById(ViewIds.allocationNotes);
        this.sectionThreeContainer = panelView.findViewById(ViewIds.allocationWarnings);
        this.infoRow = panelView.findViewById(ViewIds.infoRow);
        this.infoValue = infoRow.findViewById(ViewIds.infoValue);
        this.rowViews = new OrderRowViews(panelView);

        // The allocations row and the balance note start hidden. bindOrderPreview shows them only
        // when the response has legs or a non-empty balance note.
        allocationsRow.setVisibility(View.GONE);

        this.noteView = panelView.findViewById(ViewIds.balanceNote);
        BaseUIUtil.setVisibleOrGone(noteView, false);

        this.euCostsDownloadManager = entryHost.getEuCostsDownloadManager();

        View conditionsPanel = rootView.findViewById(ViewIds.conditionsPanel);
        View stubView = conditionsPanel.findViewById(ViewIds.conditionsContent);
        // The controller is built only when the feature is on and the content view exists. In that
        // case entryHost must be a FragmentOrderEntryHost, and a missing rules loader or fragment
        // makes requireNonNull throw here.
        if (AllowedFeatures.orderConditionsSetting.isEnabled(true) && stubView != null) {
            FragmentOrderEntryHost fragmentEntryHost = (FragmentOrderEntryHost) entryHost;
            conditionsController = new OrderConditionsController(
                    stubView,
                    entryHost,
                    null,
                    OrderConditionsController.DisplayMode.ORDER_PREVIEW,
                    Objects.requireNonNull(fragmentEntryHost.getEntryHost().getRulesLoader()),
                    Objects.requireNonNull(fragmentEntryHost.getFragment()).getViewLifecycleOwner()
            );
        } else {
            conditionsController = null;
        }

        // The OCA views are found inside the conditions panel, so that panel must be in the layout
        // even when no conditions controller is built.
        ocaContainer = conditionsPanel.findViewById(ViewIds.ocaPanel);
        ocaLayout = ocaContainer.findViewById(ViewIds.ocaOrdersList);
        ocaPresenter = new OcaFooterViewHolder(ocaContainer);
    }

    /**
     * Static accessors that CostReportCallback uses to reach the root view and the host.
     */
    public static View getRootView(OrderPreviewPanel panel) {
        return panel.rootView;
    }

    public static OrderEntryCallbacks getHost(OrderPreviewPanel panel) {
        return panel.host;
    }

    /**
     * Shows the rows of an OrderSummary in a RecyclerView, one item per row. Each item shows the
     * row's caption and value, and an info icon when the row has a tooltip.
     */
    public static class InfoRowAdapter extends RecyclerView.Adapter<InfoRowAdapter.InfoRowViewHolder> {
        public static class InfoRowViewHolder extends RecyclerView.ViewHolder {

            public final TextView labelView;
            public final TextView valueView;
            public final ImageView infoIcon;


            public InfoRowViewHolder(@NonNull LayoutInflater inflater,
                                     @Nullable ViewGroup view,
                                     boolean compactMode) {
                // Internal builds get the compact row layout. The item is inflated without
                // attaching it, because the RecyclerView adds item views itself.
                super(inflater.inflate(compactMode ? LayoutIds.summaryRowCompact : LayoutIds.summaryRow, view, false));
                labelView = itemView.findViewById(ViewIds.summaryRowLabel);
                valueView = itemView.findViewById(ViewIds.summaryRowValue);
                infoIcon = itemView.findViewById(ViewIds.summaryRowInfo);
            }
        }


        public final OrderSummary model;
        public final LayoutInflater inflater;
        public final boolean compactLayout;

        public InfoRowAdapter(final Context context, final OrderSummary summary) {
            // Chosen once per adapter, so every holder this adapter creates uses the same row
            // layout.
            this.compactLayout = AllowedFeatures.isInternalBuild();
            this.inflater = LayoutInflater.from(context);
            this.model = summary;
        }


        /**
         * Shows the tooltip text in a dialog titled with the info title string, built on the
         * icon's context.
         */
        public static void showInfoDialog(final InfoRowViewHolder infoHolder, final String message, View view) {
            Dialog dialog = BaseUIUtil.createDialogWithoutCount(
                    infoHolder.infoIcon.getContext(),
                    message,
                    StringIds2.infoTitle,
                    0, null, null
            );
            dialog.show();
        }

        /**
         * An empty tooltip hides the icon. Otherwise the icon is shown, and a click opens the
         * tooltip dialog. The holder's icon can be null, so the visible branch checks it first.
         */
        public final void bindInfoIcon(InfoRowViewHolder infoHolder, final String infoText) {
            if (CoreUtils.isNotEmpty(infoText)) {
                if (infoHolder.infoIcon != null) {
                    BaseUIUtil.setVisibleOrGone(infoHolder.infoIcon, true);
                    infoHolder.infoIcon.setOnClickListener(view -> showInfoDialog(infoHolder, infoText, view));
                }
            } else {
                BaseUIUtil.setVisibleOrGone(infoHolder.infoIcon, false);
            }

        }

        public void bindRow(InfoRowViewHolder holder, int position) {
            // position indexes model.getRows() directly, the same list whose size getItemCount
            // reports. Each element is cast to OrderSummaryRow.
            OrderSummary.OrderSummaryRow rowModel = (OrderSummary.OrderSummaryRow) model.getRows().get(position);
            holder.labelView.setText(rowModel.getCaption());
            holder.valueView.setText(rowModel.getValue());
            bindInfoIcon(holder, rowModel.getTooltip());
        }

        @NonNull
        @Override
        public InfoRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new InfoRowViewHolder(inflater, parent, compactLayout);
        }

        @Override
        public int getItemCount() {
            return model.getRows().size();
        }

        @Override
        public void onBindViewHolder(@NonNull InfoRowViewHolder holder, int position) {
            bindRow(holder, position);
        }
    }

    private static final String LOG_TAG = "OrderPreviewExpandHeader";
    public final OcaFooterViewHolder ocaPresenter;


    /**
     * Inflates one OCA entry for parentOrder. The parent description becomes link text styled for
     * the order side, and each nested description of stop-loss or profit-taker type fills that
     * type's fixed label. If two descriptions share a type, the later one overwrites the earlier.
     */
    public final void addOcaOrders(@NonNull LayoutInflater inflater,
                                   @NonNull OcaOrder parentOrder,
                                   @NonNull OneCancelsAnotherOrderDescription parentDescription,
                                   @NonNull List<OneCancelsAnotherOrderDescription> nestedDescriptions) {
        View ocaLayoutRoot = inflater.inflate(LayoutIds.ocaOrderItem, ocaLayout, false);
        SecurityEventType type = SecurityEventType.fromCode(parentOrder.getOrderParams().getSide());
        TextView parentDesc = ocaLayoutRoot.findViewById(ViewIds.descriptionText);
        parentDesc.setText(TextSpanUtils.createLinkText(parentDesc.getContext(), parentDescription.getDescription(), type));
        for (OneCancelsAnotherOrderDescription buffer : nestedDescriptions) {
            AttachedOrderType itemType = AttachedOrderType.getById(buffer.getBracketType());
            // Bracket ids that AttachedOrderType does not recognise are skipped.
            if (itemType == null) {
                continue;
            }
            String nestedText = buffer.getDescription();
            switch (itemType) {
                case STOP_LOSS: {
                    TextView tv = ocaLayoutRoot.findViewById(ViewIds.stopLossText);
                    OrderUiHelper.setAttachedOrderLabel(
                            tv,
                            nestedText,
                            parentOrder.getOrderParams(),
                            AttachedOrderType.STOP_LOSS
                    );
                    break;
                }
                case PROFIT_TAKER: {
                    TextView tv = ocaLayoutRoot.findViewById(ViewIds.profitTakerText);
                    OrderUiHelper.setAttachedOrderLabel(
                            tv,
                            nestedText,
                            parentOrder.getOrderParams(),
                            AttachedOrderType.PROFIT_TAKER
                    );
                    break;
                }
                default:
                    break;
            }
        }


        // The converted-value row stays in its layout default state when the symbol is empty; it
        // is only ever switched to visible. The symbol and converted flag are the OCA order's
        // contract record's, as the main preview row reads them.
        Record ocaRecord = parentOrder.getPrice().getRecord();
        showConvertedValue(ocaLayoutRoot, ocaRecord != null ? ocaRecord.getConversionSymbol() : null,
                ocaRecord != null && ocaRecord.hasSecondaryFlag());
        // The entry is added to the OCA list only after all its labels and its converted row are
        // filled.
        ocaLayout.addView(ocaLayoutRoot);
    }

    /**
     * Looks up the converted-amount row inside the given root, so it serves both OCA entries and
     * any other layout that contains that row. appendSuffix adds a suffix to the symbol according
     * to isConverted.
     */
    public static void showConvertedValue(View rootView, @Nullable String symbol, boolean isConverted) {
        View convertedAmountRoot = rootView.findViewById(ViewIds.convertedAmountRow);
        TextView value = convertedAmountRoot.findViewById(ViewIds.infoValue);
        if (CoreUtils.isNotEmpty(symbol)) {
            convertedAmountRoot.setVisibility(View.VISIBLE);
            value.setText(AndroidResources.getFormattedString(StringIds2.convertedValueFormat, BaseUIUtil.appendSuffix(symbol, isConverted)));
        }
    }

    /**
     * Rebuilds the cash account section from scratch on each call. Every account gets an inflated
     * item holding its label and a horizontal list of values.
     */
    public final void bindDetails(CashAccounts record) {
        if (detailsLayout != null) {
            detailsLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(detailsLayout.getContext());

            for (CashAccounts.CashAccount cashAccount : (java.util.List<CashAccounts.CashAccount>) record.getAccounts()) {
                View accountInfo = inflater.inflate(
                        LayoutIds.cashAccountItem,
                        detailsLayout,
                        false
                );
                detailsLayout.addView(accountInfo);

                TextView label = accountInfo.findViewById(ViewIds.descriptionText);
                label.setText(cashAccount.getLabel());

                LinearLayout valuesList = accountInfo.findViewById(ViewIds.itemsContainer);

                List<String> values = cashAccount.getValues();
                int count = values.size();
                // Each value gets the margin on its left side, and on its right side unless it is
                // the last one. With three values, the third has a right margin of 0, so the row
                // ends flush.
                for (int i = 0; i < count; i++) {
                    String value = values.get(i);

                    TextView valueView = (TextView) inflater.inflate(
                            LayoutIds.cashAccountValue,
                            valuesList,
                            false
                    );
                    valueView.setText(value);
                    int horizontalMarginSize = AndroidResources.getDimensionPixels(DimenRes.valueMargin);

                    ((ViewGroup.MarginLayoutParams) valueView.getLayoutParams()).setMargins(
                            horizontalMarginSize,
                            0,
                            i == count - 1 ? 0 : horizontalMarginSize,
                            0
                    );

                    valuesList.addView(valueView);
                }

                // Only the style "header" turns the item into a header. A header shows just the
                // header label and hides the values and the divider. Any other style gives a
                // normal account row.
                boolean header = CoreUtils.stringsEqual(cashAccount.getStyle(), "header");

                TextView accountLabel = accountInfo.findViewById(ViewIds.headerText);
                accountLabel.setText(cashAccount.getLabel());

                BaseUIUtil.setVisibleOrGone(valuesList, !header);
                BaseUIUtil.setVisibleOrGone(accountLabel, header);
                BaseUIUtil.setVisibleOrGone(accountInfo.findViewById(ViewIds.itemsDivider), !header);
            }
        }

    }

    /**
     * True only when this host is not itself an OCA secondary order and OcaManager holds saved
     * child orders. bindOrderPreview then hides the panel-level converted-value row.
     */
    public final boolean hasSecondaryRows() {
        return !host.isOCASecondaryOrder()
                && !OcaManager.getInstance().getSavedChildOrders().isEmpty();
    }

    /**
     * Asks the host for a new order preview that includes the EU cost report, instead of fetching
     * a report directly.
     */
    public final void onEuCostReportClick(View view) {
        host.requestOrderPreviewWithIbkrEuCostReport();
    }

    /**
     * Requests the report with GET for the record's account, passing the EU cost JSON from the
     * bound response. The callback later posts an error toast or the PDF download to this panel.
     */
    public final void onCostReportClick(final JSONObject response, View view) {
        OrderUtils.requestCostReportByType(
                record.getAccountId(), response,
                ICostReportCallback.CostReportType.GET,
                new CostReportCallback(this)
        );
    }

    /**
     * Shows the currency conversion disclosure when the row is present and enabled. A null row
     * counts as disabled.
     */
    public final void updateDisclosure(@Nullable final OrderSummaryRow disclosureRow) {
        boolean hasDisclosure = MessageUtils.orFalse(disclosureRow != null ? disclosureRow.getEnabled() : Boolean.FALSE, false);
        // The stub is inflated only on the first enabled bind, and the disclosure text and its FAQ
        // link are set up at that time only.
        if (hasDisclosure && disclosureView == null) {
            ViewStub stub = rootView.findViewById(ViewIds.disclosureStub);
            stub.setLayoutResource(LayoutIds.currencyDisclosure);
            stub.inflate();
            disclosureView = rootView.findViewById(ViewIds.disclosureContainer);

            LinkTextView disclosureText = disclosureView.findViewById(ViewIds.disclosureText);
            Spanned spannedText = BaseUIUtil.htmlToSpanned(
                    AndroidResources.getString(StringIds2.currencyConversionDisclosure)
            );
            disclosureText.setText(spannedText, TextView.BufferType.SPANNABLE);

            disclosureText.linkClickCallback(new Runnable() {
                @Override
                public void run() {
                    LinksUtils.openFaqByIndex("disclosure_auto_curr_conv", StringIds2.currencyConversionFaq);
                }
            }, true);

        }

        // While the upper section is visible, the disclosure loses its top margin.
        if (hasDisclosure && rootView.findViewById(ViewIds.upperSection).getVisibility() == View.VISIBLE) {
            ((LinearLayout.LayoutParams) disclosureView.getLayoutParams()).topMargin = 0;
        }
        BaseUIUtil.setVisibleOrGone(disclosureView, hasDisclosure);

    }

    /**
     * Tears down the conditions controller through onDestroy. It does nothing when no controller
     * was built.
     */
    public void refreshConditions() {
        if (conditionsController != null) {
            conditionsController.onDestroy();
        }
    }

    /**
     * For bag orders, takes the first space-separated token of amountText as the amount.
     * BaseUIUtil turns that amount and the host side into a debit or credit tip, and the tip word
     * is appended after a space in the matching theme colour. For any other order, or with no
     * token, the text is shown as it is.
     */
    public void updateAmountText() {
        BaseUIUtil.DebitCreditTip hint = BaseUIUtil.DebitCreditTip.NONE;
        if (host.isBag()) {
            if (this.amountText != null) {
                StringVector parts = StringHelper.splitToVector(this.amountText, " ");
                if (!parts.isEmpty()) {
                    // This local shadows the field only inside this block. The span offsets below
                    // use the field's full text.
                    String amountText = parts.getItem(0);
                    double amount = NumberUtils.parseAmount(amountText);
                    hint = BaseUIUtil.getDebitCreditTip(host.side(), amount);
                }
            }
        }

        SpannableStringBuilder amountTextBuilder = new SpannableStringBuilder(amountText);
        if (hint == BaseUIUtil.DebitCreditTip.CREDIT) {
            amountTextBuilder.append(" ").append(
                    AndroidResources.getString(StringIds2.credit)
            );
            // The span starts one character past the original text, skipping the added space, and
            // runs to the end, so only the tip word is coloured. For example, text of length 12
            // gives a span from 13 to the end.
            amountTextBuilder.setSpan(
                    new ForegroundColorSpan(
                            BaseUIUtil.getThemeColor(
                                    amountView.getContext(),
                                    ColorIds.creditColor
                            )),
                    amountText.length() + 1,
                    amountTextBuilder.length(),
                    0);
        } else if (hint == BaseUIUtil.DebitCreditTip.DEBIT) {
            amountTextBuilder.append(" ").append(
                    AndroidResources.getString(StringIds2.debit)
            );
            amountTextBuilder.setSpan(
                    new ForegroundColorSpan(
                            BaseUIUtil.getThemeColor(
                                    amountView.getContext(),
                                    ColorIds.debitColor
                            )),
                    amountText.length() + 1,
                    amountTextBuilder.length(),
                    0);
        }

        amountView.setText(amountTextBuilder);
    }


    /**
     * Shows the OCA section only when there is a response, a parent order and at least one saved
     * child order, and the response's info text parses to a preview with descriptions. In every
     * other case the section is hidden and the amount captions come back.
     */
    public final void updateOca(OrderPreviewResponse response) {
        LayoutInflater layoutInflater = LayoutInflater.from(ocaContainer.getContext());
        OcaOrder parentOcaOrder = OcaManager.getInstance().getParentOrder();
        List<OcaOrder> childOcaOrders = OcaManager.getInstance().getSavedChildOrders();
        if (response != null && parentOcaOrder != null && !childOcaOrders.isEmpty()) {
            // Gson returns null for a null info text, and the null check below treats that as
            // having no descriptions.
            OneCancelAnotherOrdersPreview ocoPreview = new GsonBuilder().create().fromJson(response.getInfoText(), OneCancelAnotherOrdersPreview.class);
            List<OneCancelsAnotherOrderDescription> descriptions = ocoPreview != null ? ocoPreview.getDescriptions() : null;
            if (descriptions == null || descriptions.isEmpty()) {
                setOcaVisible(false);
                return;
            }
            ocaLayout.removeAllViews();

            setOcaVisible(true);

            OneCancelsAnotherOrderDescription lastParentDescription = null;


            // Index 0 is the parent order and the saved children follow in order, so the Nth
            // description without a bracket type maps to the Nth entry here.
            List<OcaOrder> ocaOrderRefs = new ArrayList<>();
            ocaOrderRefs.add(parentOcaOrder);
            ocaOrderRefs.addAll(childOcaOrders);

            // A description without bracket type starts the next order; the following ones are attached to it
            int parentIndex = -1;
            List<OneCancelsAnotherOrderDescription> nestedDescriptions = new ArrayList<>();
            Iterator<OneCancelsAnotherOrderDescription> iterator = descriptions.iterator();
            OneCancelsAnotherOrderDescription nextDescription;
            // For example, descriptions [P0, SL, PT, P1, SL2] call addOcaOrders(parent, P0, [SL,
            // PT]) when P1 arrives, and addOcaOrders(first child, P1, [SL2]) after the last
            // element. Bracketed descriptions seen before any parent are cleared at the first
            // parent and never shown.
            while (iterator.hasNext()) {
                nextDescription = iterator.next();
                if (nextDescription.getBracketType() == null) {
                    if (parentIndex != -1) {
                        addOcaOrders(layoutInflater, ocaOrderRefs.get(parentIndex), lastParentDescription, nestedDescriptions);
                    }
                    // Clearing after the flush is fine because addOcaOrders reads the list at once
                    // and keeps no reference to it.
                    nestedDescriptions.clear();
                    lastParentDescription = nextDescription;
                    parentIndex++;
                } else {
                    nestedDescriptions.add(nextDescription);
                }

                // No later parent will flush the last group, so it is added when the iterator runs
                // out. If there was no parent description at all, nothing is added.
                if (!iterator.hasNext() && lastParentDescription != null) {
                    addOcaOrders(layoutInflater, ocaOrderRefs.get(parentIndex), lastParentDescription, nestedDescriptions);
                }
            }
            // The footer is bound to the group type saved in OcaManager.
            ocaPresenter.bindParams(new OcaFooterViewHolder.BindParams(
                    OcaManager.getInstance().getSavedGroupType()
            ));

        } else {
            setOcaVisible(false);
        }
    }


    /**
     * Toggles the OCA container and the disclosure label together, and swaps the title and
     * subtitle between the OCA strings and the amount strings, so the captions match the section
     * shown.
     */
    public final void setOcaVisible(boolean value) {
        BaseUIUtil.setVisibleOrGone(ocaContainer, value);
        BaseUIUtil.setVisibleOrGone(disclosureLabel, value);
        ocaTitleView.setText(value ? StringIds2.ocaOrdersTitle : StringIds2.amountTitle);
        ocaDescriptionView.setText(value ? StringIds2.ocaOrdersSubtitle : StringIds2.amountSubtitle);
    }


    /** Drops the shown preview: rebinds the panel with no response (the fallback views with empty texts). */
    public void clearPreview() {
        bindOrderPreview(null, null, null);
    }

    /**
     * Fills the whole panel from one response. A null response, disclosure row or rules object
     * each lead to hidden sections or empty texts, as clearPreview relies on.
     */
    public void bindOrderPreview(OrderPreviewResponse response, final OrderSummaryRow disclosureRow, final OrderRulesResponse orderRules) {
        OrderSummary orderSummary = response != null ? response.getOrderSummary() : null;
        boolean hasChildOrders = orderSummary != null;
        CashAccounts cashAccounts = response != null ? response.getAccountData() : null;
        boolean hasCashAccounts = cashAccounts != null;
        JSONObject euCostReport = response != null ? response.getEuCostReport(): null;
        boolean hasEuCostReportField = euCostReport != null;

        // An order summary shows the row list and hides the notice block. Cash accounts show the
        // account header and hide the caution labels. These two choices are made independently.
        BaseUIUtil.setVisibleOrGone(bagRow, !hasChildOrders);
        BaseUIUtil.setVisibleOrGone(descriptionList, hasChildOrders);
        BaseUIUtil.setVisibleOrGone(headerLayout, hasCashAccounts);
        BaseUIUtil.setVisibleOrGone(euCostReportRow, !hasCashAccounts);

        // The cost report row shows if the response has an EU cost report or the rules report
        // available price increment rules. When both hold, the rules branch wins, and a click
        // requests a fresh preview instead of the report.
        boolean hasEuCostReportRules = orderRules != null && orderRules.getPriceIncrementRules() != null && orderRules.getPriceIncrementRules().isAvailable();

        BaseUIUtil.setVisibleOrGone(costReportRow, hasEuCostReportField || hasEuCostReportRules);
        if (hasEuCostReportRules) {
            conversionLink.setOnClickListener(view -> onEuCostReportClick(view));
        } else if (hasEuCostReportField) {
            conversionLink.setOnClickListener(view -> onCostReportClick(euCostReport,view));
        }

        String amounts = null;
        String text;
        String textSuffix;
        String textPrefix;
        if (hasChildOrders) {
            text = orderSummary.getHeader();
            if (text != null) {
                titleView.setText(text);
            } else {
                titleView.setText(StringIds2.orderPreview);
            }

            descriptionList.setAdapter(new InfoRowAdapter(descriptionList.getContext(), orderSummary));
            // The divider decoration is added only once, so repeated binds keep a single divider.
            if (descriptionList.getItemDecorationCount() == 0) {
                descriptionList.addItemDecoration(new DividerItemDecoration(descriptionList.getContext(), DividerItemDecoration.VERTICAL));
            }

            // The clarification is shown as HTML only when the summary has one; otherwise the view
            // is hidden.
            if (orderSummary.getClarification() != null) {
                clarificationView.setVisibility(View.VISIBLE);
                clarificationView.setText(Html.fromHtml(orderSummary.getClarification()));
            } else {
                clarificationView.setVisibility(View.GONE);
            }

        } else {

            titleView.setText(StringIds2.orderPreview);
            // Notices are used by position: index 0 goes to the amount with its debit or credit
            // tip, 1 to the quantity view and 2 to the extra view. Missing entries become empty
            // strings.
            List<String> notices = response != null ? response.getNotices() : null;
            if (notices != null && notices.size() > 0) {
                amountText = notices.get(0);
            } else {
                amountText = "";
            }
            updateAmountText();

            if (notices != null && notices.size() > 1) {
                amounts = notices.get(1);
            } else {
                amounts = "";
            }

            ContractDetails details = this.record.getContractDetails();
            // Contract details flagged by isFlagged switch the price caption to the flagged
            // string.
            int labelSuffix = details != null && details.isFlagged() ? StringIds2.flaggedPriceCaption : StringIds2.priceCaption;
            priceLabelView.setText(labelSuffix);
            quantityView.setText(amounts);

            if (notices != null && notices.size() > 2) {
                amounts = notices.get(2);
            } else {
                amounts = "";
            }
            extraView.setText(amounts);
            clarificationView.setVisibility(View.GONE);
        }

        if (hasCashAccounts) {
            bindDetails(cashAccounts);
        } else {
            // Each list fills three labels in order, and missing entries are blanked: cautions go
            // to rows 1 to 3, alerts to 4 to 6, reports to 7 to 9 and explanations to 10 to 12.
            // With two cautions, for example, row 3 is set to an empty string.
            List<String> cautions = response != null ? response.getCautions() : null;
            textPrefix = cautions != null && cautions.size() > 0 ? cautions.get(0) : "";
            textSuffix = cautions != null && cautions.size() > 1 ? cautions.get(1) : "";
            String text2 = cautions != null && cautions.size() > 2 ? cautions.get(2) : "";

            row1Label.setText(textPrefix);
            row2Label.setText(textSuffix);
            row3Label.setText(text2);

            List<String> alerts = response != null ? response.getAlerts() : null;
            textPrefix = alerts != null && alerts.size() > 0 ? alerts.get(0) : "";
            textSuffix = alerts != null && alerts.size() > 1 ? alerts.get(1) : "";
            text2 = alerts != null && alerts.size() > 2 ? alerts.get(2) : "";

            row4Label.setText(textPrefix);
            row5Label.setText(textSuffix);
            row6Label.setText(text2);

            List<String> reports = response != null ? response.getReports() : null;
            textPrefix = reports != null && reports.size() > 0 ? reports.get(0) : "";
            textSuffix = reports != null && reports.size() > 1 ? reports.get(1) : "";
            text2 = reports != null && reports.size() > 2 ? reports.get(2) : "";

            row7Label.setText(textPrefix);
            row8Label.setText(textSuffix);
            row9Label.setText(text2);

            List<String> explanations = response != null ? response.getExplanations() : null;
            textPrefix = explanations != null && explanations.size() > 0 ? explanations.get(0) : "";
            textSuffix = explanations != null && explanations.size() > 1 ? explanations.get(1) : "";
            String text3 = explanations != null && explanations.size() > 2 ? explanations.get(2) : "";

            row10Label.setText(textPrefix);
            row11Label.setText(textSuffix);
            row12Label.setText(text3);
        }

        List<String> legs = response != null ? response.getLegs() : null;
        // A non-empty legs list can only come from a non-null response, so the response calls in
        // the else branch always have a response.
        if (MessageUtils.isEmptyCollection(legs)) {
            allocationsRow.setVisibility(View.GONE);
        } else {
            allocationsRow.setVisibility(View.VISIBLE);
            accountsContainer.removeAllViews();
            sectionTwoContainer.removeAllViews();
            sectionThreeContainer.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(allocationsRow.getContext());

            for (String allocationId : legs) {
                // The item is inflated with a null parent and added afterwards, so the layout
                // params on the root of its XML are not applied.
                View row = inflater.inflate(LayoutIds.allocationItem, null);
                TextView name = row.findViewById(ViewIds.itemText);
                accountsContainer.addView(row);

                // Each leg string is looked up as an account id or name. One that is not found is
                // logged and shown as the raw string.
                Account account = AllocationDataHolder.findAccountByIdOrName(allocationId);
                if (account != null) {
                    name.setText(account.getName());
                    if (name instanceof PrivacyModeTextView) {
                        PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) name, account);
                    }
                } else {
                    MessageUtils.logError(LOG_TAG + ".updateOderPreviewData: failed to find allocation by ID=" + allocationId);
                    name.setText(allocationId);
                }
            }


            // Leg notes fill the second section and leg warnings fill the third, one inflated item
            // per string, after the containers were emptied above.
            List<String> legNotes = response.getLegNotes();
            for (String legNote : legNotes) {
                View orderLeg = inflater.inflate(LayoutIds.legItem, null);

                TextView title = orderLeg.findViewById(ViewIds.itemText);
                sectionTwoContainer.addView(orderLeg);
                title.setText(legNote);
            }


            List<String> legWarnings = response.getLegWarnings();
            for (String legWarning : legWarnings) {
                View orderLeg = inflater.inflate(LayoutIds.legItem, null);

                TextView title = orderLeg.findViewById(ViewIds.itemText);
                sectionThreeContainer.addView(orderLeg);
                title.setText(legWarning);
            }
        }

        String balanceNote = response != null ? response.getBalanceNote() : null;
        // The note is shown as HTML only when it is non-empty. Otherwise it is hidden and keeps
        // its old text.
        BaseUIUtil.setVisibleAll(CoreUtils.isNotEmpty(balanceNote), noteView);
        if (CoreUtils.isNotEmpty(balanceNote)) {
            noteView.setText(Html.fromHtml(balanceNote), TextView.BufferType.SPANNABLE);
        }

        // rowViews receives the response even when it is null.
        rowViews.bind(response);

        // The panel-level converted-value row uses the record's conversion symbol. It is hidden
        // while OCA child orders exist, because addOcaOrders gives each OCA entry its own row.
        String conversionSymbol = record.getConversionSymbol();
        if (CoreUtils.isNotEmpty(conversionSymbol) && !hasSecondaryRows()) {
            infoRow.setVisibility(View.VISIBLE);
            infoValue.setText(AndroidResources.getFormattedString(StringIds2.convertedValueFormat, BaseUIUtil.appendSuffix(conversionSymbol, record.hasSecondaryFlag())));
        } else {
            infoRow.setVisibility(View.GONE);
        }
        updateDisclosure(disclosureRow);

        if (conditionsController != null) {
            conditionsController.onRulesLoaded(orderRules);
            // With a null response, the conditions value is set to null.
            conditionsController.setConditionsValue(response != null ? response.getLineId() : null);
        }

        // updateOca runs last. It sets the OCA section's visibility and the title and subtitle
        // captions from OcaManager's saved orders.
        updateOca(response);

    }

}
