package app.shared.ui.component;

import java.text.NumberFormat;

/**
 * The items of one price wheel: item i is the ladder's price at i, formatted with the ladder's
 * decimal places. It keeps the wheel's current index, which starts at the ladder's last price.
 */
public class WheelAdapter implements IndexedDataSource {
    public final PriceLadder ladder;
    public final NumberFormat format = NumberFormat.getNumberInstance();
    public int currentIndex;

    public WheelAdapter(PriceLadder ladder) {
        this.ladder = ladder;
        setDecimals(ladder.getDecimalPlaces());
        Double last = ladder.getLastPrice();
        currentIndex = last != null ? Math.max(0, Math.min(ladder.indexOfPrice(last), getMaxIndex())) : 0;
    }

    public final void setDecimals(int decimals) {
        int digits = Math.max(0, decimals);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }

    public String formatValue(double value) {
        return format.format(value);
    }

    public double getCurrentValue() {
        return ladder.priceAt(currentIndex);
    }

    @Override
    public int getSize() {
        return ladder.getCount();
    }

    @Override
    public String getItem(int index) {
        return formatValue(ladder.priceAt(index));
    }

    @Override
    public void setSelection(int index) {
        currentIndex = index;
    }

    @Override
    public int getMinIndex() {
        return 0;
    }

    @Override
    public int getMaxIndex() {
        return getSize() - 1;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }
}
