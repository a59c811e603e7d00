/*
 * Binds a record to the header panel of a contract screen. The constructor inflates either a fund
 * header or a contract header into a stub, looks up the panel's views, and wires the back button
 * and the info anchor. update refreshes the titles, names, dates, status, summary, badge and
 * warning from one record, and keeps that record so the info anchor can open a
 * RecordTooltipController for it. Some text views are null-checked before use and others are used
 * directly. The badge remembers the last value it parsed, so it is restyled only when that value
 * changes.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.Record;

import text.CoreUtils;

import res.ColorIds;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.activity.contractdetails.ContractTextStyler;
import app.shared.util.TradeUtils;
import app.shared.activity.login.LanguageManager;
import app.shared.ui.CheckableImageView;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.shared.util.OrderPolicy;

import utils.MessageUtils;
import utils.DateFormats;

import app.contract2.ContractDescription2;
import app.contract2.ContractDetails;
import app.contract2.SecType;

public class TopPanelHolder extends ContractTextStyler {
    public final Activity activity;
    public final ViewGroup rootView;
    public final ViewGroup tooltipParent;
    public final ImageView thumbnail;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView titleText;
    public final TextView titleTextSecondary;
    public final TextView nameText;
    public final TextView nameTextSecondary;
    public final TextView codeText;
    public final TextView codeTextSecondary;
    public final TextView dateText;
    public final TextView dateTextSecondary;
    public final TextView statusText;
    public final ImageView statusIcon;
    public final View divider;
    public final View infoAnchor;
    public final TextView summaryText;
    public final TextView summaryTextSecondary;
    public final TextView badgeText;
    public final TextView warningText;
    /**
     * Holds exactly two entries, tabView1 and then tabView2, in that order; toggleButtons follows
     * the same pattern.
     */
    public final List<View> tabViews;
    public final List<CheckableImageView> toggleButtons;
    /**
     * The record most recently passed to update; showTooltip does nothing while it is null.
     */
    public Record record;
    /**
     * Starts at -1, so the first parsed value of 0 or more always differs and styles the badge. A
     * parsed -1 matches the initial value, so it neither restyles the badge nor shows it.
     */
    public int lastBadgeValue = -1;

    /**
     * Replaced with a new controller on each showTooltip call and set to null by dismissTooltip.
     */
    public RecordTooltipController tooltipController;

    public TopPanelHolder(Activity activity, ViewGroup rootView, ViewGroup tooltipParent, SecType secType) {
        super(activity);
        this.activity = activity;
        this.rootView = rootView;
        this.tooltipParent = tooltipParent;
        // The stub is inflated before any lookup, so every findViewById below searches a tree that
        // already contains the chosen header layout.
        inflateStub(rootView, secType);
        infoAnchor = setupInfoAnchor(rootView);

        ImageView backButton = rootView.findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this::onBackClicked);
        // Auto-mirroring flips the back icon in right-to-left layouts.
        backButton.getDrawable().setAutoMirrored(true);
        BaseUIUtil.setDescriptionOrRes(backButton, StringIds2.backDescription, "BACK");

        thumbnail = rootView.findViewById(ViewIds.thumbnail);
        primaryText = rootView.findViewById(ViewIds.primaryText);
        secondaryText = rootView.findViewById(ViewIds.secondaryText);
        titleText = rootView.findViewById(ViewIds.titleText);
        titleTextSecondary = rootView.findViewById(ViewIds.titleTextSecondary);
        nameText = rootView.findViewById(ViewIds.nameText);
        nameTextSecondary = rootView.findViewById(ViewIds.nameTextSecondary);
        codeText = rootView.findViewById(ViewIds.codeText);
        codeTextSecondary = rootView.findViewById(ViewIds.codeTextSecondary);
        dateText = rootView.findViewById(ViewIds.dateText);
        dateTextSecondary = rootView.findViewById(ViewIds.dateTextSecondary);
        statusText = rootView.findViewById(ViewIds.statusText);
        statusIcon = rootView.findViewById(ViewIds.statusIcon);
        divider = rootView.findViewById(ViewIds.divider);
        summaryText = rootView.findViewById(ViewIds.summaryText);
        summaryTextSecondary = rootView.findViewById(ViewIds.summaryTextSecondary);
        tabViews = new ArrayList<>();
        tabViews.add(rootView.findViewById(ViewIds.tabView1));
        tabViews.add(rootView.findViewById(ViewIds.tabView2));
        toggleButtons = new ArrayList<>();
        toggleButtons.add(rootView.findViewById(ViewIds.toggleButton1));
        toggleButtons.add(rootView.findViewById(ViewIds.toggleButton2));
        badgeText = rootView.findViewById(ViewIds.badgeText);
        warningText = rootView.findViewById(ViewIds.warningText);
        AccessibilityUtils.postPausedMarketDataDelegate(rootView.findViewById(ViewIds.pausedMarketDataView));
    }

    // Enlarges the touch area of the view inside its parent
    public static void expandTouchTarget(View touchTarget, int left, int top, int right, int bottom,
                                          int oldLeft, int oldTop, int oldRight, int oldBottom){
        Rect rect = new Rect();
        touchTarget.getHitRect(rect);
        View parent = (View) touchTarget.getParent();
        // A negative inset grows every side of the hit rectangle. For example, with an expansion
        // of 8 px a hit rect of (10,10,50,50) becomes (2,2,58,58), and the new delegate replaces
        // the parent's previous one after each layout. The cast requires the parent to be a View.
        int delta = -1 * touchTarget.getResources().getDimensionPixelSize(DimenRes.touchTargetExpansion);
        rect.inset(delta, delta);
        TouchDelegate delegate = new TouchDelegate(rect, touchTarget);
        parent.setTouchDelegate(delegate);

    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * The name views are shown or hidden according to whether the company name is meaningful. The
     * code views are touched only when the sub-description is non-null and the company name is
     * meaningful; otherwise they keep their previous text and visibility.
     */
    public final void updateNames(Record record){
        CharSequence companyName = BaseUIUtil.formatSpanned(record.getDescription(), record.getPrecision());
        BaseUIUtil.setVisibleOrGone(nameText, CoreUtils.isMeaningful(companyName));
        BaseUIUtil.setVisibleOrGone(nameTextSecondary, CoreUtils.isMeaningful(companyName));
        nameText.setText(BaseUIUtil.bidiWrapDefault(companyName));
        nameTextSecondary.setText(BaseUIUtil.bidiWrapDefault(companyName));
        nameText.setContentDescription(AndroidResources.getFormattedString(StringIds2.companyNameDescription, companyName));
        nameTextSecondary.setContentDescription(AndroidResources.getFormattedString(StringIds2.companyNameDescription, companyName));
        String code = record.getSubDescription();
        if (code != null && CoreUtils.isMeaningful(companyName)) {
            BaseUIUtil.setVisibleOrGone(codeText, CoreUtils.isMeaningful(code));
            BaseUIUtil.setVisibleOrGone(codeTextSecondary, CoreUtils.isMeaningful(code));
            codeText.setText(BaseUIUtil.bidiWrapDefault(code));
            codeTextSecondary.setText(BaseUIUtil.bidiWrapDefault(code));
        }
    }

    public void bindHeader(Record record, SecType secType, String dim, CharSequence symbol) {
        // Funds get a title built from the market name and the symbol, with the company name as
        // primary text. Other types get one short description, written to both the primary and
        // secondary views, that uses the record's description suffix when it is non-empty and dim
        // otherwise.
        if (SecType.isFund(secType)) {
            ContractDetails contractDetails = record.getContractDetails();
            this.updatePrimary(contractDetails.getMarketName(), contractDetails.getCompanyName(), symbol);
        } else {
            String symbolText =  ContractDescription2.
                    buildShortDescription(record.getContractDescriptor(), secType.getCode(), record.getSymbol(),
                            CoreUtils.isNotEmpty(record.getDescriptionSuffix()) ? record.getDescriptionSuffix() : dim,
                            record.getCategoryText(),
                            record.getIndustryText(),
                            record.isEventTrader()).toString();
            if (primaryText != null) {
                primaryText.setText(symbolText);
            }
            if (secondaryText != null) {
                secondaryText.setText(symbolText);
            }
        }
    }

    public List<View> getTabViews() {
        return tabViews;
    }

    public List<CheckableImageView> getToggleButtons() {
        return toggleButtons;
    }

    public void showTooltip() {
        // Builds a new controller on each call, anchored to the info anchor, and shows the stored
        // record.
        if (record != null) {
            tooltipController = new RecordTooltipController(this.tooltipParent, infoAnchor);
            tooltipController.show(record);
        }
    }

    /**
     * Cancels the tooltip whatever its state and drops the controller, unlike hideTooltip, which
     * closes only a showing tooltip and keeps the controller.
     */
    public void dismissTooltip(){
        if (tooltipController != null) {
            tooltipController.dismiss();
            tooltipController = null;
        }
    }

    public boolean hideTooltip() {
        // Returns false when no controller exists or when the tooltip was not in the SHOWING
        // state.
        return tooltipController != null && tooltipController.dismissIfShowing();
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnail.setImageBitmap(BaseUIUtil.scaleCompanyLogo(bitmap, thumbnail));
        BaseUIUtil.setVisibleOrGone(thumbnail, true);
        // Requests a layout of the whole root so the thumbnail, which has just become visible, is
        // measured and placed.
        rootView.requestLayout();
    }

    /**
     * ViewStub.inflate removes the stub from its parent, so this can succeed only once per root
     * view; a second call finds no stub to inflate.
     */
    public final void inflateStub(View view, SecType secType) {
        ViewStub stub = view.findViewById(ViewIds.headerStub);
        stub.setLayoutResource(SecType.isFund(secType) ? LayoutIds.fundHeader : LayoutIds.contractHeader);
        stub.inflate();
    }

    public final View setupInfoAnchor(ViewGroup view) {
        View outerView = view.findViewById(ViewIds.infoAnchor);
        // The listener recomputes the enlarged touch area after every layout of the anchor, so it
        // follows changes in size and position.
        outerView.addOnLayoutChangeListener(TopPanelHolder::expandTouchTarget);
        // The click listener is set only when no accessibility service is enabled; with a service
        // enabled, this method does not make the anchor open the tooltip.
        if (!AccessibilityUtils.hasEnabledAccessibilityService(view.getContext())) {
            outerView.setOnClickListener(this::onInfoClicked);
        }
        return outerView;
    }

    public final void onInfoClicked(View ignore) {
        showTooltip();
    }

    public void updatePrimary(String marketName, String symbolName, CharSequence nameExt) {
        // Both title views are written only when both exist; the title combines the market name
        // with nameExt.
        if (titleText != null && titleTextSecondary != null) {
            Context context = titleText.getContext();
            CharSequence longTitle = OrderPolicy.combineWithSmallSecondPart(context, marketName, nameExt);
            longTitle = BaseUIUtil.bidiWrapDefault(longTitle);
            this.titleText.setText(longTitle);
            this.titleTextSecondary.setText(longTitle);
        }

        if (primaryText != null) {
            primaryText.setText(symbolName);
        }
    }

    public void update(Record record, String dim) {
        // The record is stored before the refreshes, so a tooltip opened afterwards uses this
        // record. The update steps read only the record and do not depend on each other.
        this.record = record;
        this.updateTitles(record, dim);
        updateNames(record);
        updateDates(record);
        updateStatus(record);
        updateSummary(record);
        updateBadge(record);
        updateWarning(record);
    }

    public final void updateWarning(Record r){
        String warningDate = r.getWarningDate();
        String description = r.getDescription();
        // A warning needs a non-empty warning date, a stock security type, and a meaningful
        // description that starts with "C".
        boolean hasWarning = CoreUtils.isNotEmpty(warningDate) &&
                SecType.isStock(SecType.fromCode(r.getSecType())) &&//drop warning for types other than STK
                CoreUtils.isMeaningful(description) &&
                description.startsWith("C");
        // The text and visibility are changed only when BaseUIUtil.isVisibilityMatch returns true
        // for warningText and hasWarning.
        if (BaseUIUtil.isVisibilityMatch(warningText, hasWarning)){
            if (hasWarning){
                try {
                    DateFormat formatWithYear = DateFormats.getLocalizedDateFormat();
                    // The warning date is parsed with the compact format and shown again in the
                    // localized format. If parsing or formatting fails, the exception is swallowed
                    // and the previous text remains, but the visibility below is still applied.
                    Date time = DateFormats.compactDateFormat.parse(warningDate);
                    String dateStr = formatWithYear.format(Objects.requireNonNull(time));
                    CharSequence text =  AndroidResources.getFormattedString(StringIds2.dateWarning, dateStr);
                    text = BaseUIUtil.bidiWrapDefault(Html.fromHtml(String.valueOf(text), Html.FROM_HTML_MODE_LEGACY));
                    warningText.setText(text);
                } catch (Exception e){
                    //just ignore
                }
            }
            BaseUIUtil.setVisibleOrGone(warningText, hasWarning);
        }
    }

    public final void updateBadge(Record r) {
        String t1 = r.getBadgeValue();
        boolean showBadge = false;
        // The badge is evaluated only when the record has a contract, the value is non-empty and
        // the badge view exists; otherwise showBadge stays false.
        if (r.hasContract() && CoreUtils.isNotEmpty(t1) && badgeText != null) {
            try {
                int newBadgeValue = Integer.parseInt(t1);
                // The badge is restyled only when the parsed value differs from the last one. A
                // repeated value keeps its text and style but can still be shown.
                if (newBadgeValue != lastBadgeValue) {
                    lastBadgeValue = newBadgeValue;
                    CharSequence badgeString;
                    // A value of 0 uses the empty-badge string. Any other value is wrapped for
                    // bidi display and placed in an English or non-English count string, according
                    // to the current language.
                    if (newBadgeValue == 0) {
                        badgeString = AndroidResources.getString(StringIds2.badgeEmpty);
                    } else {
                        boolean english = LanguageManager.isEnglishOrUnsupported();
                        int interpolateId = english ? StringIds2.badgeCountEnglish : StringIds2.badgeCountOther;
                        CharSequence amount = BaseUIUtil.bidiWrapDefault(Integer.toString(newBadgeValue));
                        badgeString = AndroidResources.getFormattedString(interpolateId, amount);
                    }
                    badgeText.setText(badgeString);
                    // Values above 5 get the high background and text color, and values up to 5
                    // get the low ones; for example, 3 is styled low and 7 is styled high.
                    boolean moreTwoDigitNumber = newBadgeValue > 5;
                    int badgeBackground = moreTwoDigitNumber ? Drawables.badgeBackgroundHigh : Drawables.badgeBackgroundLow;
                    int badgeTextColorRes =
                            moreTwoDigitNumber ? ColorIds.badgeTextColorHigh : ColorIds.badgeTextColorLow;
                    int badgeTextColor = BaseUIUtil.getThemeColor(badgeText.getContext(), badgeTextColorRes);
                    badgeText.setBackgroundResource(badgeBackground);
                    badgeText.setTextColor(badgeTextColor);
                }

                // Any value of 0 or more makes the badge visible. A negative value, or text that
                // does not parse (which is logged), leaves it hidden.
                if (newBadgeValue > -1) {
                    showBadge = true;
              }

            } catch (NumberFormatException e) {
                MessageUtils.logError("TopPanelHolder.updateUiFromRecord. Can't parse string '" + t1 + "' to int");
            }
        }

        if (BaseUIUtil.isVisibilityMatch(badgeText,showBadge)) {

            BaseUIUtil.setVisibleOrGone(badgeText, showBadge);
        }
    }

    public void bind(Record record) {
        // The record's display name becomes the fallback title text used by updateTitles.
        this.update(record, record.getDisplayName());
    }

    public void updateSummary(Record record) {
        BaseUIUtil.setStatusText(summaryText, record.getSummary());
        BaseUIUtil.setStatusText(summaryTextSecondary, record.getSummary());
    }

    public final void updateDates(Record record) {
        SecType secType = SecType.fromCode(record.getSecTypeCode());
        // Funds hide both date views and the status text. Other types bind the record into both
        // date views and show the status text only when the status info is non-empty.
        if (SecType.isFund(secType)) {
            dateText.setVisibility(View.GONE);
            dateTextSecondary.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        } else {
            bindRecord(dateText, record);
            bindRecord(dateTextSecondary, record);
            BaseUIUtil.setVisibleOrGone(statusText, CoreUtils.isNotEmpty(record.getStatusInfo()));
        }
    }

    public final void updateTitles(Record record, String secDim) {
        // Only non-fund titles are set here; fund titles are set through bindHeader and
        // updatePrimary. The company name is used when it is non-empty, and secDim otherwise.
        if (!SecType.isFund(SecType.fromCode(record.getSecType()))) {
            String longName = record.getContractDetails().getCompanyName();
            CharSequence longTitle = CoreUtils.isNotEmpty(longName) ? longName : secDim;

            if (titleText != null) {
                titleText.setText(longTitle);
            }

            if (titleTextSecondary != null) {
                titleTextSecondary.setText(longTitle);
            }
        }

    }

    public final void updateStatus(Record record) {
        final String lvl1 = record.getStatusChar();
        final boolean showIcon;
        final boolean showDivider;
        final boolean showAnchor;
        int formattedStatusStringId = BaseUIUtil.formattedStatusStringIdForStatusChar(record, lvl1, true);
        // The icon and its content description both come from one formatted status id; the icon is
        // shown only when that id maps to a real icon resource.
        int iconResId = BaseUIUtil.getTradeIconRes(formattedStatusStringId);
        statusIcon.setImageResource(iconResId);
        int typeStringRes = BaseUIUtil.getOrderTypeColorRes(formattedStatusStringId);
        CharSequence typeString = AndroidResources.getString(typeStringRes);
        statusIcon.setContentDescription(typeString);
        showIcon = iconResId != Resources.ID_NULL;
        showDivider = TradeUtils.hasDetails(record);
        // The info anchor is visible when there is an icon or details to show. For example, with
        // no icon and no details it is hidden, and the tooltip cannot be opened from it.
        showAnchor = showIcon || showDivider;
        BaseUIUtil.setVisibleOrGone(statusIcon, showIcon);
        BaseUIUtil.setVisibleOrGone(divider, showDivider);
        // The anchor's visibility is written only when it actually changes, so an anchor that is
        // already correct is left untouched.
        boolean visibilityChanged = (infoAnchor.getVisibility() == View.VISIBLE) !=showAnchor;
        if (visibilityChanged) {
            BaseUIUtil.setVisibleOrGone(infoAnchor, showAnchor);
        }
    }
}
