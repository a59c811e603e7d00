/*
 * A table column for FYI notification rows. createCell builds each cell's view holder through the
 * subclass's createViewHolder and attaches one shared CheckToggleListener to the holder's expand
 * target. FyiRowViewHolder binds each FyiTableRow either as a summary line or as a detail row. For
 * a detail row it fills the texts, checkbox and name typeface, wires button listeners that forward
 * to the FyiSubscription, then recomputes which parts are visible from the row's expand and
 * disclaimer state. A click on the expand target goes through the list logic's authenticateAndRun
 * before the checkbox is flipped and subscribeExpandedRow is called.
 */
package app.shared.fyi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.graphics.TypefaceCompat;

import res.ColorIds;
import res.ViewIds;

import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.shared.ui.component.LinkTextView;
import app.shared.ui.table.CellHolder;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

/**
 * Base holder for a single FYI row.
 */
public abstract class BaseFyiRowHolder extends Column {
    public final BaseFyiListLogic logic;
    /**
     * A single listener instance serves every cell this column creates, so it must not hold
     * per-row state; it finds the checkbox from the clicked view instead.
     */
    public final OnClickListener rowClickListener = new CheckToggleListener(this);

    public BaseFyiRowHolder(BaseFyiListLogic logic) {
        this.logic = logic;
    }

    /**
     * Static accessor that CheckToggleListener uses to reach the logic of the holder it was built
     * with.
     */
    public static BaseFyiListLogic getLogic(BaseFyiRowHolder holder) {
        return holder.logic;
    }

    @Override
    public CellHolder createCell(View cell) {
        // create the view holder for the cell
        FyiRowViewHolder holder = createViewHolder(cell, logic.getSubscription());

        // register the listeners for the components in the viewholder
        View expandView = FyiRowViewHolder.getExpandTarget(holder);
        // Only the expand target gets a listener here; the row-specific button listeners are
        // attached later, on every bind, in bindActions.
        expandView.setOnClickListener(rowClickListener);

        return holder;
    }

    /**
     * Subclasses supply the concrete holder; the listener passed in is the logic's subscription,
     * and the holder keeps it for all its button callbacks.
     */
    public abstract FyiRowViewHolder createViewHolder(View cell, FyiSubscription listener);

    /**
     * Caches every sub-view of one FYI cell once, so binding a row only sets values and
     * visibilities. A null listener turns all button callbacks into no-ops.
     */
    public static class FyiRowViewHolder extends CellHolder {

        public final Object lock = new Object();

        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView nameView;
        public final LinkTextView descriptionView;
        public final CompoundButton checkBox;
        public final View detailContainer;
        public final View expandTarget;
        public final Button actionButton;
        public final TextView notesView;
        public final ChevronView chevron;
        public final TextView footerView;
        public final Button secondaryButton;

        public final View divider;

        public final TextView summaryView;
        public final TextView helpView;
        public final ViewGroup extraContainer;
        /**
         * Holds the value resolved from the fyi_help_color color id, which is later handed to
         * applyTouchHighlight for the help view.
         */
        public int touchSlop;

        public final FyiSubscription listener;

        public FyiRowViewHolder(View view, FyiSubscription listener) {
            super(view);
            titleView = view.findViewById(ViewIds.fyi_title);
            subtitleView = view.findViewById(ViewIds.fyi_subtitle);
            nameView = view.findViewById(ViewIds.fyi_name);
            descriptionView = view.findViewById(ViewIds.fyi_description);
            checkBox = view.findViewById(ViewIds.fyi_checkbox);
            // The checkbox ignores its own taps: its state is flipped only by CheckToggleListener
            // after the expand target is clicked and authentication passes.
            checkBox.setClickable(false);

            expandTarget = view.findViewById(ViewIds.fyi_expand_target);
            detailContainer = view.findViewById(ViewIds.fyi_detail_container);
            actionButton = view.findViewById(ViewIds.fyi_action_button);
            notesView = view.findViewById(ViewIds.fyi_notes);
            chevron = view.findViewById(ViewIds.fyi_chevron);
            footerView = view.findViewById(ViewIds.fyi_footer);
            secondaryButton = view.findViewById(ViewIds.fyi_secondary_button);

            divider = view.findViewById(ViewIds.fyi_divider);

            summaryView = view.findViewById(ViewIds.fyi_summary);
            helpView = view.findViewById(ViewIds.fyi_help);

            extraContainer = view.findViewById(ViewIds.fyi_extra_container);
            touchSlop = BaseUIUtil.resolveColor(view, ColorIds.fyi_help_color);
            this.listener = listener;
        }

        public static View getExpandTarget(FyiRowViewHolder holder) {
            return holder.expandTarget;
        }

        @Override
        public void updateValue(ListItem val) {
            bindRow((FyiTableRow) val);
        }

        public OnClickListener createRowClickListener(final FyiTableRow rowData) {
            return v -> {
                // notify of the fyi disclaimer click
                FyiRowViewHolder.this.onRowClicked(rowData, v);
            };
        }

        public void updateVisibility(FyiTableRow row) {
            // A null row yields isExpanded false, and every later access to row sits behind
            // isExpanded, so a null row just collapses the cell. Example: expanded with the
            // disclaimer not accepted gives isDisclaimerRead true, which shows notes, footer and
            // action button and hides description, help and secondary button. Expanded, accepted
            // and isDisclaimerShown true gives isKnownFyi, which shows description and notes;
            // accepted but not shown hides the notes.
            boolean isExpanded = row != null && row.getExpandState().isOpened();
            boolean isDisclaimerRead = isExpanded && !row.getNotification().isDisclaimerAccepted();
            boolean isKnownFyi = isExpanded && !isDisclaimerRead && row.isDisclaimerShown();
            boolean needsNotes = isDisclaimerRead || isKnownFyi;
            boolean needsFooters = isExpanded && row.hasDetails();
            boolean needsActionButtons = isExpanded && row.isEditable();
            int footerVisibility = needsFooters ? View.VISIBLE : View.GONE;
            // The action group needs both: an expanded editable row without details keeps the
            // expand target and divider gone.
            int actionVisibility = needsFooters && needsActionButtons ? View.VISIBLE : View.GONE;

            Chevron.Direction direction = isExpanded ? Chevron.Direction.UP : Chevron.Direction.DOWN;
            chevron.setDirection(direction);
            detailContainer.setVisibility(footerVisibility);
            expandTarget.setVisibility(actionVisibility);
            divider.setVisibility(actionVisibility);
            descriptionView.setVisibility(isExpanded && !isDisclaimerRead ? View.VISIBLE : View.GONE);
            helpView.setVisibility(isExpanded && !isDisclaimerRead && row.getNotification().hasExtendedHtml() ? View.VISIBLE : View.GONE);
            secondaryButton.setVisibility(isExpanded && !isDisclaimerRead ? View.VISIBLE : View.GONE);
            footerView.setVisibility(isDisclaimerRead ? View.VISIBLE : View.GONE);
            actionButton.setVisibility(isDisclaimerRead ? View.VISIBLE : View.GONE);
            notesView.setVisibility(needsNotes ? View.VISIBLE : View.GONE);
            BaseUIUtil.setVisibleOrGone(extraContainer, isExpanded);

            // Notes text is only set when the notes view is visible, so a hidden notes view may
            // still hold a previous row's text.
            if (needsNotes) {
                notesView.setText(BaseUIUtil.fromHtml(row.getNotification().getNotes()), TextView.BufferType.SPANNABLE);
            }
        }

        /**
         * Asks the subscription to flip the disclaimer for this row's key, sending the inverse of
         * isDisclaimerShown; with no listener nothing happens.
         */
        public final void onRowClicked(FyiTableRow row, View v) {

            if (listener != null) {
                listener.onDisclaimerToggled(row.getKey(), !row.isDisclaimerShown());
            }
        }


        /**
         * Listeners capture the row being bound, so they are replaced on every bind; this is how a
         * recycled holder stops acting on its previous row.
         */
        public void bindActions(final FyiTableRow row) {
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify of the fyi action click
                    if (listener != null) {
                        listener.markDisclaimerRead(row);
                    }
                }
            });

            secondaryButton.setOnClickListener(createRowClickListener(row));
            // Without extended HTML the help listeners from an earlier bind are left in place, but
            // updateVisibility then hides the help view.
            if (row.getNotification().hasExtendedHtml()) {
                helpView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // request the extended html of the fyi
                        if (listener != null) {
                            listener.showExtendedHtml(row.getKey());
                        }
                    }
                });
                // Returning true from an OnTouchListener consumes the event, so the result of
                // applyTouchHighlight decides whether the click still reaches the view.
                helpView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // the highlight consumes nothing: the view's own touch handling clicks it
                        return BaseUIUtil.applyTouchHighlight(v, event, touchSlop);
                    }
                });
            }
        }

        /**
         * Bind the row contents to the view holder.
         *
         * @param rowData the row to show.
         */
        public void bindRow(final FyiTableRow rowData) {

            // Summary rows only set the summary text; everything else in the cell, including
            // visibility, is left as it was.
            if (!rowData.isSummary()) {
                bindDetails(rowData);
            } else {
                bindSummary(rowData);
            }
        }

        public void bindSummary(final FyiTableRow rowData) {
            summaryView.setText(rowData.rowLayoutId);
        }

        public void bindDetails(final FyiTableRow rowData) {
            nameView.setText(rowData.getName());
            descriptionView.setText(BaseUIUtil.fromHtml(rowData.getDescription()), TextView.BufferType.SPANNABLE);

            boolean enableState = rowData.isEditable();
            // Non-editable rows always show a checked, disabled box whatever isSubscribed says;
            // only editable rows reflect the subscription.
            checkBox.setChecked(enableState ? rowData.isSubscribed() : true);
            checkBox.setEnabled(enableState);

            boolean isDisclaimerRead = rowData.getNotification().isRead();
            // The new typeface is derived from the current one, so a bold name left over from an
            // unread row returns to normal once the notification is read.
            Typeface typeface = TypefaceCompat.create(getViewContext(), nameView.getTypeface(), isDisclaimerRead ? Typeface.NORMAL : Typeface.BOLD);
            nameView.setTypeface(typeface);

            rowData.isSelected();

            // A non-null tag marks the container as holding added views; they are removed and the
            // tag cleared so a reused cell does not keep another row's extras.
            if (extraContainer.getTag() != null) {
                extraContainer.removeAllViews();
                extraContainer.setTag(null);
            }
            // bind the action buttons
            bindActions(rowData);
            // Runs after bindActions so that visibility is settled last, using the same row the
            // listeners were bound with.
            updateVisibility(rowData);
        }

    }


    /**
     * Click handler for the expand target; it takes the column holder explicitly and reaches the
     * list logic through getLogic.
     */
    public class CheckToggleListener implements OnClickListener {
        private final BaseFyiRowHolder holder;

        public CheckToggleListener(BaseFyiRowHolder holder) {
            this.holder = holder;
        }

        /**
         * The checkbox is looked up inside the clicked view, so it must be that view or one of its
         * descendants. After flipping it, subscribeExpandedRow is called on the logic.
         */
        public final void toggleCheckBox(View view, Context ctx) {
            CompoundButton button = view.findViewById(ViewIds.fyi_checkbox);
            button.setChecked(!button.isChecked());
            getLogic(holder).subscribeExpandedRow();
        }

        @Override
        public void onClick(final View view)
        {
            // The toggle runs only through authenticateAndRun; the object it supplies is cast to a
            // Context and passed on.
            getLogic(holder).authenticateAndRun(c -> toggleCheckBox(view, (Context) c));
        }
    }
}
