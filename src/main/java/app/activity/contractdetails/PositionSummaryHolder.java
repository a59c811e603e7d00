/*
 * Binds a record's position line and P&L text into views found under a parent view, colouring them
 * with the colours inherited from ContractTextStyler. bind is the entry point: it stores the
 * record and derives the position value. It hides the position and P&L views when that value is
 * zero, then calls bindMarketValue and bindPnl. The label, view id and background hooks can be
 * overridden by subclasses. The stored record also drives the option-exercise icon and its click.
 */
package app.activity.contractdetails;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import control.Control;
import control.Record;

import text.CoreUtils;

import app.client.Client;
import app.compat.AndroidResources;
import app.contract2.SecType;
import app.bratalia.PriceCell;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.util.BaseUIUtil;
import app.shared.util.OptionExerciseHelper;
import portfolio.PositionUtils;

import sab.gt.app.R;

public class PositionSummaryHolder extends ContractTextStyler {
    /**
     * Last record given to setShownRecord; while null, the exercise icon gets a null tag and a
     * click passes null to the exercise screen.
     */
    public Record record;
    public PriceCell privacyView;
    public final View zigzagIconView;
    public TextView pnlLabelView;
    public TextView pnlValueView;

    public PositionSummaryHolder(View parentView) {
        super(parentView.getContext());
        // Integer.MIN_VALUE from an override means no position label cell; privacyView then stays
        // null and bindMarketValue skips it.
        int positionLabelId = positionLabelId();
        if (positionLabelId != Integer.MIN_VALUE) {
            privacyView = new PriceCell(parentView, positionLabelId, PrivacyDisplayMode.HIDE_PASSTHROW_CLICK);
        }
        zigzagIconView = parentView.findViewById(R.id.zigzagIcon);
        if (zigzagIconView != null) {
            zigzagIconView.setOnClickListener(this::onZigzagClick);
        }
        // The P&L views are looked up only when fully logged in; otherwise they stay null and
        // bindPnl does nothing.
        if (Client.getInstance().isFullyLoggedIn()) {
            pnlValueView = (TextView) parentView.findViewById(R.id.pnl_value);
            pnlLabelView = (TextView) parentView.findViewById(R.id.pnl_label);
            if (pnlLabelView != null) {
                pnlLabelView.setText(R.string.PnL);
            }
        }
    }

    // Picks the position field that applies to the record's security type.
    public static String positionValue(Record record) {
        return SecType.usesAltPosition(SecType.fromCode(record.getSecTypeCode())) ? record.getAltPosition() : record.getS();
    }

    private void onZigzagClick(View view) {
        OptionExerciseHelper.openOptionExerciseScreen(this.record);
    }

    public int longLabelRes() {
        return R.string.LONG_2;
    }

    public int positionLabelId() {
        return R.id.position_label;
    }

    public int shortLabelRes() {
        return R.string.SHORT_2;
    }

    /**
     * Background of the position label cell, applied by bindMarketValue.
     */
    public int getBackgroundColor() {
        return this.expandedBackgroundColor;
    }

    public void setShownRecord(Record record2) {
        this.record = record2;
    }

    /** Keeps the record the holder shows (the zigzag click and the exercise tag read it). */
    public void bindRecord(Record record2) {
        setShownRecord(record2);
    }

    /**
     * direction 1 selects the short background and direction 6 the alternate palette of colorFor;
     * a trading restriction overrides both with the highlight colours, and locked sets the italic
     * style (2).
     */
    public void bindPnl(String pnl, boolean tradingRestricted, int direction, boolean locked) {
        if (pnlValueView != null) {
            boolean isShortPosition = direction == 1;
            boolean isZeroChange = direction == 6;
            int backgroundColor = tradingRestricted ? highlightBackgroundColor : isShortPosition ? shortBackgroundColor : defaultBackgroundColor;
            this.pnlValueView.setText(CoreUtils.sanitize(pnl));
            int textColor = tradingRestricted ? this.highlightTextColor : colorFor(isZeroChange, pnl);
            this.pnlValueView.setTextColor(textColor);
            this.pnlValueView.setBackgroundColor(backgroundColor);
            this.pnlValueView.setTypeface(null, locked ? 2 : 0);
        }
    }

    public void bindMarketValue(String marketValue, boolean isHidden) {
        if (marketValue == null) {
            marketValue = "0";
        }
        // Only the exact string "0" counts as zero and drops the long/short label; "-5" gets the
        // short label, while "5" or "0.00" get the long one.
        boolean zeroValue = marketValue.equals("0");
        boolean ccInvrsPos = marketValue.startsWith("-");
        SpannableString sp = BaseUIUtil.formatSuperscriptText((zeroValue ? "" : AndroidResources.getString(ccInvrsPos ? shortLabelRes() : longLabelRes()) + " ") + BaseUIUtil.bidiWrapDefault(marketValue), isHidden);
        int backgroundColor = getBackgroundColor();
        if (this.privacyView != null) {
            this.privacyView.setTextAndColor(sp, backgroundColor);
        }
        if (this.zigzagIconView != null) {
            // The tag is read from the record last set, so bind must call setShownRecord before this
            // runs.
            Record record2 = this.record;
            String exerciseTag = null;
            if (record2 != null) {
                exerciseTag = record2.getExerciseTag();
            }
            OptionExerciseHelper.applyOptionExerciseVisibility(this.zigzagIconView, exerciseTag);
        }
    }

    public void bind(Record record2, int direction) {
        setShownRecord(record2);
        String marketValue = positionValue(record2);
        // A zero position hides the label cell and both P&L views; the record's E1 flag is passed
        // separately as formatSuperscriptText's hidden flag.
        boolean isHidden = !PositionUtils.isNonZeroValue(marketValue);
        if (this.privacyView != null) {
            this.privacyView.setVisibilityValue(isHidden ? View.GONE : View.VISIBLE);
        }
        BaseUIUtil.setVisibleAll(!isHidden, this.pnlValueView, this.pnlLabelView);
        bindMarketValue(marketValue, record2.isE1True());
        // Daily P&L text is empty unless fully logged in; the restricted highlight is dropped in
        // read-only mode, and the H1 flag sets the italic style.
        bindPnl(Client.getInstance().isFullyLoggedIn() ? record2.getX() : "", record2.isTradeRestricted() && !Control.getInstance().getCacheManager().isReadOnlyMode(), direction, record2.isH1Set());
    }
}
