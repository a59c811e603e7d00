/*
 * Keeps the option legs selected from a chain and the estimated premium of that selection.
 * toggleLeg adds or removes a leg by its conidex, and each change recomputes the premium and fires
 * the change listener. Opening the strategy builder trims the list and closing it clears the list.
 * buildComboDescription encodes the current legs as one combo descriptor. The strategy listener
 * receives updates passed through notifyLegUpdated and notifyQuantityChanged.
 */
package optionchain;

import control.SecurityEventType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import messages.InvalidDataException;

import utils.MessageUtils;

import app.contract2.ContractDescriptor;
import app.contract2.Right;

public final class OptionChain {
    /**
     * Raw list of OptionChainSelectedLeg in selection order; entries are cast on read and matched
     * by conidex.
     */
    public final List legs = new ArrayList();
    /**
     * Double.MAX_VALUE means no premium could be computed. The value stays 0.0 until the first
     * recalculation or builder close.
     */
    public double estimatedPremium;
    public String comboName;
    public OptionChainListener strategyListener;
    public ChangeListener changeListener;

    public interface OptionChainListener {
        void onLegRemoved(int index);

        void onLegUpdated(OptionChainSelectedLeg leg);

        void onQuantityChanged(int quantity);
    }

    public interface ChangeListener {
        void onChanged();
    }

    public void onBuilderStateChanged(boolean isVisible) {
        int legsQuantity;
        // On close, every side mark is cleared before the list is dropped, so the leg data no
        // longer shows as selected.
        if (!isVisible) {
            for (int i = 0; i < legs.size(); i++) {
                OptionChainSelectedLeg leg = (OptionChainSelectedLeg) legs.get(i);
                leg.getLegData().setSelectedSide(null);
            }
        }

        if (isVisible) {
            legsQuantity = legs.size();
            // Removes from the end so lower indices stay valid; with 8 legs, indices 7 and 6 go
            // and six remain.
            for (int i = legsQuantity - 1; i >= 6; i--) { // strategy builder keeps at most 6 legs
                OptionChainSelectedLeg leg = (OptionChainSelectedLeg) legs.get(i);
                MessageUtils.logWithFlag("Option chain. Remove option " + leg.getLegData().toString() + " on strategy builder open", true);
                leg.getLegData().setSelectedSide(null);
                legs.remove(i);
            }
            recalculatePremium();
        } else {
            legs.clear();
            estimatedPremium = Double.MAX_VALUE;
            MessageUtils.logWithFlag("Option chain. Remove all options on strategy builder close", true);
        }
        notifyChanged();
    }

    public OptionChainListener getStrategyListener() {
        return strategyListener;
    }

    public void setStrategyListener(OptionChainListener optionChainListener) {
        this.strategyListener = optionChainListener;
    }

    public String getComboName() {
        return comboName;
    }

    public void setComboName(String comboName) {
        this.comboName = comboName;
    }

    public double getEstimatedPremium() {
        return estimatedPremium;
    }

    public String buildComboDescription() {
        ContractDescriptor descr = new ContractDescriptor(comboName);
        List modelList = descr.getLegs();
        for (int i = 0; i < legs.size(); i++) { //insert nested options
            OptionChainSelectedLeg leg = (OptionChainSelectedLeg) legs.get(i);
            OptionChainLegData legData = leg.getLegData();
            ContractDescriptor desc2 = new ContractDescriptor(legData.getLegConidex(), false);
            boolean isBuy = leg.isLong();
            int quantity = leg.getQuantity();
            // A short leg gets a negative quantity, so a sell of 2 is added as -2; legs keep their
            // list order.
            if (!isBuy) {
                quantity = -quantity;
            }
            ContractDescriptor.ComboLeg strategyLeg = new ContractDescriptor.ComboLeg(desc2, quantity);
            modelList.add(strategyLeg);
        }
        return ContractDescriptor.encode(descr);
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Returns the first index whose conidex equals the argument, or -1. Each stored leg must have
     * a non-null conidex, since it is the receiver of equals.
     */
    public final int indexOfLegConid(String legConidex) {
        for (int i = 0, size = legs.size(); i < size; i++) {
            OptionChainSelectedLeg leg = (OptionChainSelectedLeg) legs.get(i);
            if (leg.getLegData().getLegConidex().equals(legConidex)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return legs.isEmpty();
    }

    public List getLegs() {
        return legs;
    }


    public final void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Returns false only when an add is refused at the limit (6 legs for a strategy, 10
     * otherwise); then nothing changes and no listener fires. The right and expiry arguments are
     * used only when adding.
     */
    public boolean toggleLeg(OptionChainLegData legData, Right right, String expiry, boolean isStrategy, boolean isBuy) {
        String legConidex = legData.getLegConidex();
        int index = indexOfLegConid(legConidex);
        if (index == -1) { //Add option if not exists
            if (isStrategy && legs.size() >= 6) {
                return false;
            }
            if (!isStrategy && legs.size() >= 10) {
                return false;
            }
            SecurityEventType side = legData.getSelectedSide();
            OptionChainSelectedLeg leg = new OptionChainSelectedLeg(legData, right, expiry);
            // The side set here replaces the BUY set by the constructor: the side the caller chose
            // (a bid or ask tap) stays, else isBuy true gives BUY.
            legData.setSelectedSide(side != null ? side : isBuy ? SecurityEventType.BUY : SecurityEventType.SELL);
            legs.add(leg);
            MessageUtils.logWithFlag("Option chain. Add option: " + legData.toString(), true);
        } else { //Remove option if exists
            // A second toggle of the same conidex removes the leg and clears the side of the data
            // passed in.
            legData.setSelectedSide(null);
            legs.remove(index);
            MessageUtils.logWithFlag("Option chain. Remove option: " + legData.toString(), true);
        }
        recalculatePremium();
        notifyChanged();
        return true;
    }

    /**
     * Fires the strategy listener and recomputes the premium, but does not fire the change
     * listener.
     */
    public void notifyLegUpdated(OptionChainSelectedLeg leg) {
        if (strategyListener != null) {
            strategyListener.onLegUpdated(leg);
        }
        recalculatePremium();
    }

    public void notifyQuantityChanged(int quantity) {
        if (strategyListener != null) {
            strategyListener.onQuantityChanged(quantity);
        }
    }

    /**
     * The premium is the summed signed leg cost divided by one multiplier. Example: a long leg
     * with ask 2.0 and a short leg with bid 1.5, both quantity 1 and multiplier 100, cost 200 and
     * -150, so the premium is 50 / 100 = 0.5. Any leg whose cost fails makes the premium
     * Double.MAX_VALUE.
     */
    public final void recalculatePremium() {
        if (legs.size() == 0) {
            estimatedPremium = Double.MAX_VALUE;
            return;
        }
        double totalCost = 0.0;
        // Double.MIN_VALUE, the smallest positive double, marks that no multiplier has been found
        // yet. The first leg with a strike whose multiplier parses above it sets the divisor, and
        // later legs are not consulted.
        double totalMultiplier = Double.MIN_VALUE;
        Iterator iterator = legs.iterator();

        while (iterator.hasNext()) {
            OptionChainSelectedLeg leg = (OptionChainSelectedLeg) iterator.next();
            String errorMsg = null;
            try {
                totalCost += leg.getCost();
            } catch (NumberFormatException e) {
                errorMsg = e.getMessage();
            } catch (InvalidDataException f) {
                errorMsg = f.getMessage();
            }
            if (errorMsg != null) {
                MessageUtils.logError(errorMsg);
                estimatedPremium = Double.MAX_VALUE;
                return;
            }
            if (!(totalMultiplier > Double.MIN_VALUE) && !leg.getLegData().isNoStrike()) {
                try {
                    totalMultiplier = leg.getMultiplier();
                } catch (NumberFormatException e2) {
                    errorMsg = e2.getMessage();
                } catch (InvalidDataException g) {
                    errorMsg = g.getMessage();
                }
                // A multiplier failure is only logged at debug level, and the search moves on to
                // the next leg.
                if (errorMsg != null) {
                    MessageUtils.logDebug(errorMsg);
                }
            }
        }
        if (totalMultiplier > Double.MIN_VALUE) {
            estimatedPremium = totalCost / totalMultiplier;
        } else {
            MessageUtils.logDebug("Can't calculate Estimated combo premium. No valid multipliers");
            estimatedPremium = Double.MAX_VALUE;
        }
    }
}
