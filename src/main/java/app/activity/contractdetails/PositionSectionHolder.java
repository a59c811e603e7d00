/*
 * Adds to the P&L table a collapsible section, a two-column button grid, an exit-strategy button
 * and a crypto clarification area, all wired in the constructor. In enhanced mode the average
 * price, unrealized and daily P&L cells open a computation sheet for the shown record.
 * bindPositionRow stores the record before delegating to the table binding. It then shows or hides
 * the position block by value, applies the H1 text style and shows the clarification for crypto
 * records. Subclasses supply openExitStrategy and may replace createComputationSheet.
 */
package app.activity.contractdetails;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import text.CoreUtils;

import app.activity.contractdetails2.AccountChangeClickGuard;
import app.activity.contractdetails2.ContractDetailsHost;
import app.activity.contractdetails2.PnLComputationBottomSheetFragment;
import app.contract.clarification.ContractClarificationUILogic;
import app.contract2.SecType;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import portfolio.PortfolioPosition;
import portfolio.PositionBook;
import portfolio.PositionUtils;

import sab.gt.app.R;

public abstract class PositionSectionHolder extends TablePnLSectionHolder {
    public final ButtonsAdapter buttonAdapter;
    public final Button exitStrategyButton;
    public final ChevronView expandChevron;
    public final View.OnClickListener expandClickListener;
    public final ContractDetailsHost hostActivity;
    public RecyclerView buttonRecycler;
    public final ContractClarificationUILogic clarificationController;
    public final View positionHolderView;
    public final View rootView;
    /**
     * Starts true; only the expand listener changes it, together with the wrapper visibility and
     * the chevron direction.
     */
    public boolean sectionExpanded = true;

    public abstract void openExitStrategy();

    public PositionSectionHolder(View root, ContractDetailsHost host) {
        // super(root) builds the table cells and calls the overridable hooks before any field here
        // is assigned, so overrides must not rely on these fields.
        super(root);
        this.expandClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View innerContainer = PositionSectionHolder.this.rootView.findViewById(R.id.position_section_wrapper);
                // If the layout has no wrapper view the click does nothing, leaving the state and
                // the chevron unchanged.
                if (innerContainer != null) {
                    if (PositionSectionHolder.this.sectionExpanded) {
                        PositionSectionHolder.this.sectionExpanded = false;
                        innerContainer.setVisibility(View.GONE);
                        PositionSectionHolder.this.expandChevron.setDirection(Chevron.Direction.DOWN);
                        return;
                    }
                    PositionSectionHolder.this.sectionExpanded = true;
                    innerContainer.setVisibility(View.VISIBLE);
                    PositionSectionHolder.this.expandChevron.setDirection(Chevron.Direction.UP);
                }
            }
        };
        this.rootView = root;
        this.hostActivity = host;
        this.expandChevron = (ChevronView) root.findViewById(R.id.position_expand_button);
        this.positionHolderView = root.findViewById(R.id.position_holder);
        // Enhanced mode turns the value cells into buttons for the computation sheet; daily P&L is
        // skipped when that cell was not created.
        if (Control.getInstance().getCacheManager().isEnhancedMode()) {
            View.OnClickListener listener = this::showComputationSheet;
            getAvgPxCell().applyIcon();
            getUnrlPnlCell().applyIcon();
            getAvgPxCell().getView().setOnClickListener(listener);
            getUnrlPnlCell().getView().setOnClickListener(listener);
            if (getDailyPnlCell() != null) {
                getDailyPnlCell().applyIcon();
                getDailyPnlCell().getView().setOnClickListener(listener);
            }
        }
        // The header gets the same listener, but only when the chevron exists.
        if (this.expandChevron != null) {
            this.expandChevron.setOnClickListener(this.expandClickListener);
            View expandHolder = root.findViewById(R.id.position_section_header);
            if (expandHolder != null) {
                expandHolder.setOnClickListener(this.expandClickListener);
            }
        }
        // button_holder is used without a null check, so every layout given to this holder must
        // contain it.
        this.buttonRecycler = (RecyclerView) root.findViewById(R.id.button_holder);
        this.buttonRecycler.setLayoutManager(new GridLayoutManager(root.getContext(), 2));
        this.buttonAdapter = new ButtonsAdapter();
        this.buttonRecycler.setAdapter(this.buttonAdapter);
        // Inflated with no parent and not attached here; it only gets its label and a guarded
        // click that calls openExitStrategy.
        this.exitStrategyButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
        this.exitStrategyButton.setText(R.string.EXIT_STRATEGY);
        this.exitStrategyButton.setOnClickListener(new AccountChangeClickGuard(this::onExitStrategyClick));
        this.clarificationController = new ContractClarificationUILogic(root, -1);
    }

    /**
     * An empty label yields data.getS(); a non-empty one is an id looked up in the record's
     * position book, giving the display name or, when that is empty, the symbol; an id with no
     * book or no match yields null. Example: id "7" found with an empty display name returns its
     * symbol.
     */
    public static String resolvePositionLabel(Record data, String label) {
        if (CoreUtils.isNotEmpty(label)) {
            PositionBook book = data.getPortfolioInfo();
            if (book != null) {
                PortfolioPosition position = book.findPositionById(label);
                if (position != null) {
                    label = position.getDisplayName();
                    if (CoreUtils.isEmpty(label)) {
                        label = position.getSymbol();
                    }
                    return label;
                }
            }
            label = null;
        } else {
            label = data.getS();
        }
        return label;
    }

    private void onExitStrategyClick(View view) {
        openExitStrategy();
    }

    @Override
    public void bindPositionRow(Record data, int direction, String currentValue, String avgCost, String marketValue, String formattedDailyPnl, String formattedUnrealizedPnl, String costBasis, String realizedPnl) {
        // Stored before super so bindMarketValue reads the exercise tag of this record rather than
        // of the previous one.
        setShownRecord(data);
        super.bindPositionRow(data, direction, currentValue, avgCost, marketValue, formattedDailyPnl, formattedUnrealizedPnl, costBasis, realizedPnl);
        if (this.positionHolderView != null) {
            // The position block is shown only for a non-zero position value.
            if (PositionUtils.isNonZeroValue(currentValue)) {
                this.positionHolderView.setVisibility(View.VISIBLE);
            } else {
                this.positionHolderView.setVisibility(View.GONE);
            }
        }
        // The H1 flag sets text style 2 on the market value, unrealized, cost basis, realized and
        // daily cells; average price is left as it is.
        if (data.isH1Set()) {
            getMktValueCell().setTextStyle(2);
            getUnrlPnlCell().setTextStyle(2);
            getCstBasCell().setTextStyle(2);
            if (getRrlPnlField() != null) {
                getRrlPnlField().setTextStyle(2);
            }
            if (getDailyPnlCell() != null) {
                getDailyPnlCell().setTextStyle(2);
            }
        }
        String currencyToOppositeCurrency = data.getCurrencyOrPaxos();
        if (CoreUtils.isNotEmpty(currencyToOppositeCurrency) && SecType.isCrypto(SecType.fromCode(data.getSecType()))) {
            this.clarificationController.show(currencyToOppositeCurrency, ContractClarificationOrigin.POSITION);
        }
    }

    public ButtonsAdapter getButtonAdapter() {
        return this.buttonAdapter;
    }

    public TwsBottomSheetDialogFragment createComputationSheet(String field, String recordKey) {
        return PnLComputationBottomSheetFragment.newInstance(field, recordKey, null);
    }

    /**
     * Calls retryPending on the clarification controller; nothing else is reset here.
     */
    public void clearClarification() {
        this.clarificationController.retryPending();
    }

    /**
     * Maps the clicked cell id to field code A, U or D; any other view throws
     * IllegalArgumentException, and with no record bound yet no sheet is shown.
     */
    public final void showComputationSheet(View view) {
        String field;
        int id = view.getId();
        if (id == R.id.avg_px) {
            field = "A";
        } else if (id == R.id.unrl_pnl) {
            field = "U";
        } else if (id == R.id.daily_pnl) {
            field = "D";
        } else {
            throw new IllegalArgumentException("No field id exist to this view.");
        }
        if (this.record != null) {
            createComputationSheet(field, this.record.getRecordKey()).show(this.hostActivity.getSupportFragmentManager(), "");
        }
    }
}
