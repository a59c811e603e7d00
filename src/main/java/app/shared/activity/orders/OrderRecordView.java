/*
 * Binds one record to a card: a colored title, optional left and right detail rows, a price and
 * sub-value colored by sign and contract kind, and action buttons. The editable flag chooses
 * between a bottom panel and the expanded and detail panels. enable can switch editable on, and
 * nothing switches it back off. In editable mode, the primary action's enabled state comes from
 * checking the latest record, fetched by conid, through TimedProgressAnimation. That check is
 * given a task that re-runs refreshEnabled.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.Control;
import control.ContractKey;
import control.Record;

import res.ColorIds;
import res.ColorRes;
import res.ViewIds;

import app.shared.ui.component.TimedProgressAnimation;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public class OrderRecordView {
    private final Activity activity;
    public final Record sourceRecord;
    private boolean editable;
    public final View rootView;
    private final TextView titleView;
    private final TextView valueView;
    private final TextView subValueView;
    private final View detailRow;
    private final TextView leftDetailView;
    private final TextView leftDetailValue;
    private final View detailRowExtra;
    private final TextView rightDetailView;
    private final TextView rightDetailValue;
    private final View primaryAction;
    private final View secondaryAction;
    private final TimedProgressAnimation optionsPanel;
    private final View expandedPanel;
    private final View bottomPanel;

    private final TextView statusLabel;
    private final TextView statusValue;
    private final View detailsContainer;
    private final int accentColor;
    private final int defaultTextColor;
    private final int neutralColor;
    private final int positiveColor;
    private final int leftColor;
    private final int rightColor;
    private final int warningColor;
    /**
     * Passed to startIfNeeded as its callback, leading back into refreshEnabled.
     */
    private final Runnable updateEnabledTask = new Runnable() {
        public void run() {
            refreshEnabled();
        }
    };

    public OrderRecordView(Activity activity, View rootView, View.OnClickListener listener, boolean isEditable, Record sourceRecord) {
        this.activity = activity;
        this.sourceRecord = sourceRecord;
        this.editable = isEditable;
        // rootView is the inner view found by id, not the root passed in; bind calls requestLayout
        // on it.
        this.rootView = rootView.findViewById(ViewIds.y6);
        this.titleView = (TextView) rootView.findViewById(ViewIds.Vc);
        this.valueView = (TextView) rootView.findViewById(ViewIds.s6);
        this.subValueView = (TextView) rootView.findViewById(ViewIds.r6);
        this.detailRow = rootView.findViewById(ViewIds.s4);
        this.leftDetailView = (TextView) rootView.findViewById(ViewIds.w4);
        this.leftDetailValue = (TextView) rootView.findViewById(ViewIds.x4);
        this.detailRowExtra = rootView.findViewById(ViewIds.E3);
        this.rightDetailView = (TextView) rootView.findViewById(ViewIds.J3);
        this.rightDetailValue = (TextView) rootView.findViewById(ViewIds.K3);
        this.primaryAction = rootView.findViewById(ViewIds.fi);
        this.secondaryAction = rootView.findViewById(ViewIds.G8);
        this.expandedPanel = rootView.findViewById(ViewIds.Jj);
        View extraButton = rootView.findViewById(ViewIds.Mj);

        // Wraps the detail row views by their ids rather than through the fields looked up above.
        this.optionsPanel = new TimedProgressAnimation(rootView, ViewIds.s4, ViewIds.E3, ViewIds.w4, ViewIds.x4, ViewIds.y4, ViewIds.v4, -1, ViewIds.J3, ViewIds.K3, ViewIds.L3, ViewIds.I3, -1);
        this.bottomPanel = rootView.findViewById(ViewIds.ce);
        this.statusLabel = (TextView) rootView.findViewById(ViewIds.O9);
        this.statusValue = (TextView) rootView.findViewById(ViewIds.Fl);
        this.detailsContainer = rootView.findViewById(ViewIds.Lh);

        // Read before any bind changes it, so it keeps the layout's own title color.
        this.defaultTextColor = this.titleView.getCurrentTextColor();
        this.accentColor = AndroidResources.getColor(ColorRes.G);
        this.neutralColor = BaseUIUtil.getThemeColor(this.activity, ColorIds.I0);
        this.positiveColor = BaseUIUtil.getThemeColor(this.activity, ColorIds.g0);
        this.leftColor = BaseUIUtil.getThemeColor(this.activity, ColorIds.e0);
        this.rightColor = BaseUIUtil.getThemeColor(this.activity, ColorIds.J0);
        this.warningColor = BaseUIUtil.getThemeColor(this.activity, ColorIds.L0);

        // One listener serves all three buttons, so it must tell them apart by view.
        this.primaryAction.setOnClickListener(listener);
        this.secondaryAction.setOnClickListener(listener);
        extraButton.setOnClickListener(listener);
        this.updateVisibility();
    }

    public void setPanelAlpha(float alpha) {
        this.expandedPanel.setAlpha(alpha);
    }

    /**
     * Editable shows the detail and expanded panels and hides the bottom panel; non-editable does
     * the reverse.
     */
    private void updateVisibility() {
        BaseUIUtil.setVisibleOrGone(this.bottomPanel, !this.editable);
        BaseUIUtil.setVisibleOrGone(this.detailsContainer, this.editable);
        BaseUIUtil.setVisibleOrGone(this.expandedPanel, this.editable);
    }

    private CharSequence formatTitle(int precision, String title) {
        return BaseUIUtil.formatSpanned(BaseUIUtil.formatStatusText(precision, title), precision);
    }

    private Record loadCurrentRecord() {
        return Control.getInstance().getRecordByConidEx(this.sourceRecord.getConidEx());
    }

    private boolean isValidRecord(Record record) {
        // A non-editable view always counts as valid; otherwise the result of startIfNeeded
        // decides.
        return !this.editable || this.optionsPanel.startIfNeeded(record, this.updateEnabledTask);
    }

    public void enable() {
        if (!this.editable) {
            this.editable = true;
            this.updateVisibility();
        }

    }

    public void bind(Record record) {
        int statusCode = BaseUIUtil.getOrderStatusCode(record, record.getStatusField(), false);
        this.titleView.setBackgroundColor(BaseUIUtil.getOrderBackgroundColor(statusCode, this.accentColor, true, this.titleView.getContext()));
        this.titleView.setTextColor(BaseUIUtil.getSideColor(statusCode, this.defaultTextColor, true, this.titleView.getContext()));
        int precision = record.getPrecision();
        this.titleView.setText(this.formatTitle(precision, record.getHeadline()));
        String tradesText = record.getLeftDetail();
        String subText = record.getRightDetail();
        // The detail rows show when either side's text exists; the other side, even if null, still
        // goes through formatPipsPrice.
        boolean hasSubText = tradesText != null || subText != null;
        BaseUIUtil.setVisibleAll(hasSubText, this.detailRow);
        BaseUIUtil.setVisibleAll(hasSubText, this.detailRowExtra);
        if (hasSubText) {
            CharSequence leftText = BaseUIUtil.formatPipsPrice(tradesText, precision);
            this.leftDetailView.setText(leftText);
            CharSequence rightText = BaseUIUtil.formatPipsPrice(subText, precision);
            this.rightDetailView.setText(rightText);
            if (this.leftDetailValue != null) {
                this.leftDetailValue.setText(record.getLeftDetailValue());
            }

            if (this.rightDetailValue != null) {
                this.rightDetailValue.setText(record.getRightDetailValue());
            }
        }

        boolean isZero = ContractKey.isZero(record.getContractCode());
        String priceText = record.getPriceText();
        int color;
        // A positive or non-numeric price uses the neutral color. A negative price uses the left
        // color for a zero contract key and the right color otherwise. Any other price uses the
        // positive color for a zero key and the warning color otherwise. The same color then
        // applies to both the price and the sub-value.
        if (BaseUIUtil.isPositiveOrNonNumeric(priceText)) {
            color = this.neutralColor;
        } else if (BaseUIUtil.isNegative(priceText)) {
            color = isZero ? this.leftColor : this.rightColor;
        } else {
            color = isZero ? this.positiveColor : this.warningColor;
        }

        BaseUIUtil.setTextAndColor(BaseUIUtil.formatSpanned(priceText, precision), this.valueView, color);
        BaseUIUtil.setTextAndColor(CoreUtils.sanitize(record.getSubValueText()), this.subValueView, color);
        this.bindActionButtons(record);
        // Status links show only in editable mode.
        if (this.editable) {
            this.statusLabel.setVisibility(View.VISIBLE);
            BaseUIUtil.setOrderLinks(this.activity, this.statusLabel, this.statusValue, record);
        } else {
            this.statusLabel.setVisibility(View.GONE);
        }

        this.rootView.requestLayout();
    }

    public void refreshEnabled() {
        // Does nothing without an activity. Otherwise the check runs on the UI thread, so the
        // method can be called from any thread.
        Activity current = this.activity;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                public void run() {
                    boolean enabled;
                    // Without editing or a source record, the primary action is simply enabled.
                    if (editable && sourceRecord != null) {
                        enabled = isValidRecord(loadCurrentRecord());
                    } else {
                        enabled = true;
                    }
                    primaryAction.setEnabled(enabled);
                }
            });
        }

    }

    /**
     * Both buttons stay hidden unless the cache manager enables contract actions.
     */
    private void bindActionButtons(Record record) {
        boolean showPrimary = false;
        boolean showSecondary = false;
        boolean allowEnable = false;
        if (Control.getInstance().getCacheManager().isContractActionsEnabled()) {
            String contract = record.getContractCode();
            // hasId holds when editable, or when the contract is null or at least two characters
            // long and ContractKey.isProfessional accepts it.
            boolean hasId = this.editable || !(contract != null && contract.length() < 2 || !ContractKey.isProfessional(contract));
            showSecondary = !this.editable && ContractKey.isPaper(contract);
            // Non-editable views show the primary action only with hasId and the secondary only
            // for paper contracts. Editable views hide both and run the validity check instead.
            if (hasId) {
                showPrimary = !this.editable;
                allowEnable = this.editable;
            }
        }

        BaseUIUtil.setVisibleOrGone(this.primaryAction, showPrimary);
        BaseUIUtil.setVisibleOrGone(this.secondaryAction, showSecondary);
        if (allowEnable) {
            this.isValidRecord(this.loadCurrentRecord());
        }

    }
}
