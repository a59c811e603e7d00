/*
 * A MarginPair of Double coordinates that are read back as floats, with 0.0 passed as the default
 * for a missing coordinate.
 */
package chart2;

import utils.MarginPair;
import utils.MessageUtils;

public class ChartPoint extends MarginPair {

    public ChartPoint(Double x, Double y) {
        super(x, y);
    }

    public float getX() {
        return (float)MessageUtils.doubleOrDefault((Double) first, 0.0);
    }

    public float getY() {
        return (float)MessageUtils.doubleOrDefault((Double) second, 0.0);
    }
}
