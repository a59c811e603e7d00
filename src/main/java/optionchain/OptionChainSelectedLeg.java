/*
 * Wraps a selected OptionChainLegData with its right, expiry and quantity, and turns the leg's
 * text prices and multiplier into signed cost numbers for OptionChain's premium. The buy or sell
 * side is not stored here but in the leg data's selectedSide. isLong, getSignedPrice and the
 * side-code methods all go through it.
 */
package optionchain;

import app.strings.UiStrings;

import control.SecurityEventType;

import messages.InvalidDataException;

import text.CoreUtils;

import utils.NumberUtils;

import app.contract2.Right;

public final class OptionChainSelectedLeg {
    public final OptionChainLegData legData;
    public final Right right;
    public final String expiry;
    public int quantity;

    /**
     * Static and mutable, so it applies to all legs; price text up to and including its first
     * occurrence is dropped before parsing.
     */
    public static char priceMarker = 'C';

    public OptionChainSelectedLeg(OptionChainLegData legData, Right right, String expiry) {
        this.legData = legData;
        this.right = right;
        this.expiry = expiry;
        // Quantity starts at the contract size, 100 for a no-strike leg and 1 otherwise. The leg
        // data is marked BUY, replacing any side it held.
        quantity = getContractSize();
        legData.setSelectedSide(SecurityEventType.BUY);
    }

    public int getContractSize() {
        return legData.isNoStrike() ? 100 : 1;
    }

    public String getExpiryValue() {
        return expiry;
    }

    public String getDisplayExpiry() { return legData.isNoStrike() ? "" : getExpiryValue(); }

    public boolean isLong() {
        return getSideState().isBuy();
    }

    public OptionChainLegData getLegData() {
        return legData;
    }

    /**
     * Empty text throws InvalidDataException; unparseable text throws NumberFormatException
     * quoting it.
     */
    public double getMultiplier() throws InvalidDataException {
        String mult_str = legData.getMultiplier();
        if (CoreUtils.isEmpty(mult_str)) {
            throw new InvalidDataException("No multiplier information");
        }

        try {
            return NumberUtils.parseDoubleStrict(mult_str);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unknown multiplier format:" + mult_str);
        }
    }

    /**
     * Example: long, ask 2.5, quantity 1 and multiplier 100 give 250; the same leg short with bid
     * 2.5 gives -250.
     */
    public double getCost() throws InvalidDataException {
        double price = getSignedPrice();
        return price * quantity * getMultiplier();
    }

    public double getSignedPrice() throws InvalidDataException {
        boolean b = isLong();
        String price_str = b ? legData.getAskPrice() : legData.getBidPrice();
        if (CoreUtils.isEmpty(price_str)) {
            price_str = legData.getLastPrice();
        }
        if (CoreUtils.isEmpty(price_str)) {
            throw new InvalidDataException("No price information");
        }

        // With marker C, the text xC1.25 parses as 1.25, and a short leg returns -1.25.
        int endIdx = price_str.indexOf(priceMarker);
        String value_str = price_str;
        if (endIdx >= 0) { // There is  "C" marker
            value_str = price_str.substring(endIdx + 1);
        }

        try {
            double price = NumberUtils.parseDoubleStrict(value_str);
            return b ? price : -price;
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unknown price format:" + price_str);
        }
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Right getRight() {
        return right;
    }

    /**
     * For a leg with a strike, right must be non-null.
     */
    public String getSymbol() {
        return legData.isNoStrike() ? UiStrings.get(UiStrings.STOCK_LABEL) : getRight().getCode();
    }

    public final SecurityEventType getSideState() {
        // A null leg data or side reads as UNKNOWN rather than failing.
        SecurityEventType side = legData != null ? legData.getSelectedSide() : null;
        return side != null ? side : SecurityEventType.UNKNOWN;
    }

    public char getSideCode() {
        return getSideState().getCode();
    }

    public void setSideCode(char code) {
        legData.setSelectedSide(SecurityEventType.fromCode(code));
    }

    @Override
    public String toString() {
        return "OptionChainSelectedLeg[" +
                "expiry=" + expiry +
                ", quantity=" + quantity +
                ", right=" + right +
                ", legData=" + legData +
                ']';
    }
}
