/*
 * Adds a collapsible tooltip to a contract-details section. Once the content is inflated, it finds
 * the tooltip views and wires a click that toggles the text between one line and unlimited lines.
 * The current record supplies the text. refreshText lets OptionExerciseHelper show or hide the
 * container, and sets the text only when that call returns true. Until setRecord runs, clicks and
 * refreshes do nothing.
 */
package app.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contract2.ContractDescription2;

import control.Control;
import control.Record;
import fix.message.OrderResponseBuilder;
import fix.tag.FieldTags;

import sab.gt.app.R;
import app.shared.util.OptionExerciseHelper;

import text.CoreUtils;

/**
 * Section base that manages an expandable tooltip text view.
 */
public abstract class ExpandableTooltipSection extends BaseCdSectionWrapper {

    public View tooltipContainer;
    public TextView tooltipText;
    public Record currentRecord;

    public ExpandableTooltipSection(String sectionId, ViewGroup container, ContractDetailsHost host,
                                    ContractDescription2 quote, int layoutResId, String header, boolean onTouchScrollable) {
        super(sectionId, container, host, quote, layoutResId, header, onTouchScrollable);
    }

    public final void setupTooltip() {
        // Runs from onContentInflated, so the tooltip views stay null until the layout is
        // inflated.
        tooltipContainer = getRootView().findViewById(R.id.zigzagTooltip);
        tooltipText = tooltipContainer.findViewById(R.id.tooltip);
        tooltipContainer.setOnClickListener(v -> onTooltipClicked(v));
    }

    public final void onTooltipClicked(View v) {
        // Clicks do nothing when there is no record or its tooltip text is blank.
        if (CoreUtils.isNotBlank(currentRecord != null ? currentRecord.getTooltipText() : null)) {
            // True when the text currently shows one line, so the click expands it to
            // Integer.MAX_VALUE lines. Any other line limit collapses it back to 1.
            boolean expanded = tooltipText.getMaxLines() == 1;
            tooltipText.setMaxLines(expanded ? Integer.MAX_VALUE : 1);
        }
    }

    public void setRecord(Record record) {
        this.currentRecord = record;
    }

    /**
     * Physical delivery can be requested for the record's contract (the feature is on and the contract is deliverable):
     * the delivery button shows, and a position section shows even without a position.
     */
    public boolean shouldShow(Record record) {
        return Control.getInstance().allowedFeatures().deliveryEnabled()
                && OrderResponseBuilder.isTrueValue(record.getFieldValue(FieldTags.DELIVERABLE.getCode()));
    }

    public void refreshText() {
        if (currentRecord != null) {
            String tooltip = currentRecord.getTooltipText();
            // The helper decides the container's visibility from the tooltip text. The text is
            // written only when it returns true.
            if (OptionExerciseHelper.applyOptionExerciseVisibility(tooltipContainer, tooltip)) {
                tooltipText.setText(tooltip);
            }
        }
    }

    @Override public void onContentInflated() {
        setupTooltip();
    }
}
