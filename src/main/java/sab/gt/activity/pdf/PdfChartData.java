/*
 * Parses a space-separated list of chart bars, each made of a pipe-separated strike, market value
 * and custom value, and derives the ranges a chart needs. The constructor builds every PdfBar, and
 * normalizeStrikes then fills blank strike texts using the step between earlier strikes. Only
 * after that does computeRanges parse the strikes, record their minimum and maximum, and store on
 * each bar the gap to the next strike. All parsing goes through one shared US-locale NumberFormat,
 * and failures are logged instead of thrown, which leaves the affected value null.
 */
package sab.gt.activity.pdf;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class PdfChartData {
    public final PdfBar[] bars;
    public final double minBound;
    public final double maxBound;
    public double maxStrike;
    public double minStrike;

    public static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static class PdfBar {
        public static Double parseValue(String valueString, String name, double scale, String props) {
            // Null or empty text gives null, and so does text that fails to parse; otherwise the
            // number is divided by scale, so with scale 100 the text "1234" gives 12.34.
            if (hasText(valueString)) {
                try {
                    return new Double(getNumberFormat().parse(valueString).doubleValue() / scale);
                } catch (Exception ex) {
                    logError("error parsing " + name + " '" + valueString + "; prop='" + props + "'");
                }
            }
            return null;
        }

        public final Double marketPdf;
        public final Double customPdf;
        public Double marketPdfScaled;
        public Double customPdfScaled;

		public String strikeText;
        public final String marketPdfText;
        public final String customPdfText;
        public Double strike;
        public Double adjustedValue;

        public PdfBar(String props, double scale, double ivSkew) {
            // The -1 limit keeps trailing empty fields, so "100||" still yields three fields;
            // every entry needs at least three fields or the array access throws.
            String[] fields = props.split("\\|", -1);
            this.strikeText = fields[0];
            this.marketPdfText = fields[1];
			this.customPdfText = fields[2];
            this.marketPdf = parseValue(marketPdfText, "marketPdf", scale, props);
            // The scaled value is only set when parsing succeeded and stays null otherwise;
            // customPdfScaled below follows the same rule.
            if (marketPdf != null) {
                this.marketPdfScaled = new Double(marketPdf.doubleValue() * ivSkew);
            }
            this.customPdf = parseValue(customPdfText, "customPdf", scale, props);
            if (customPdf != null) {
                this.customPdfScaled = new Double(customPdf.doubleValue() * ivSkew);
            }
        }

        public Double getCustomPdfScaled() {
            return customPdfScaled;
        }

        /** Parses the strike text lazily; stays null while it cannot be parsed. */
        public Double getStrike() {
            // Once parsed, the number is cached, and setStrikeText does not clear it, so text
            // changed afterwards is not picked up here.
            if (strike == null) {
                try {
                    this.strike = new Double(getNumberFormat().parse(strikeText).doubleValue());
                } catch (Exception ex) {
                }
            }
            return strike;
        }

        public Double getMarketPdf() {
            return marketPdf;
        }

        public Double getMarketPdfScaled() {
            return marketPdfScaled;
        }

		public String getStrikeText() {
			return strikeText;
		}

		public void setStrikeText(String newStrike) {
			this.strikeText = newStrike;
		}

        public Double getAdjustedValue() {
            return adjustedValue;
        }

        public void setAdjustedValue(double adjustedValue) {
            this.adjustedValue = new Double(adjustedValue);
        }

        @Override
        public String toString() {
            return "PdfBar[strike=" + strike + "; marketPdf=" + marketPdfScaled + "; "
                    + "customPdf=" + customPdfScaled + "]";
        }
    }

    public static boolean hasText(String str) {
        return str != null && str.length() > 0;
    }

    public static NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public static int maxDecimals(PdfBar[] bars) {
        int max = 0;
        for (int i = 0; i < bars.length; i++) {
            PdfBar bar = bars[i];
            String strike = bar.getStrikeText();
            int k;
            // Counts the digits after the first '.', so "12.345" counts 3, and strikes without a
            // point count 0.
            if (hasText(strike) && (k = strike.indexOf('.')) != -1) {
                max = Math.max(max, strike.length() - k - 1);
            }
        }
        return max;
    }

    public static double maxMarketPdf(PdfBar[] bars) {
        // Covers both scaled market and custom values; starting at 0 means negative values never
        // raise the result and an empty array yields 0.
        double result = 0;
        for (int i = 0; i < bars.length; i++) {
            PdfBar bar = bars[i];
            Double marketPdf = bar.getMarketPdfScaled();
            if (marketPdf != null) {
                result = Math.max(result, marketPdf.doubleValue());
            }
            Double customPdf = bar.getCustomPdfScaled();
            if (customPdf != null) {
                result = Math.max(result, customPdf.doubleValue());
            }
        }
        return result;
    }

    public static void logError(String message) {
        Log.e("PdfChartData", message);
    }

    public PdfChartData(String props, int maxStrikeSize, double minBound, double maxBound) {
        this.minBound = minBound;
        this.maxBound = maxBound;
        // maxStrikeSize is the power of ten used as divisor: 2 makes scaleFactor 100.
        double scaleFactor = Math.pow(10, maxStrikeSize);
        String[] barProps = props.split(" ");
        bars = new PdfBar[barProps.length];
        for (int i = 0, n = barProps.length; i < n; i++) {
            String string = barProps[i];
			bars[i] = new PdfBar(string, scaleFactor, minBound);
        }
        // Order matters: computeRanges reads strikes through getStrike's cache, so the blanks must
        // be filled first or those bars would get no strike.
        normalizeStrikes(props);
        computeRanges();
    }

    /**
     * Fills empty strikes by continuing the step between the previous non-empty strikes.
     */
    public void normalizeStrikes(String props) {
        int maxDecimals = maxDecimals(bars);
        // With no decimals in any strike the pattern is "0"; otherwise the two extra characters
        // cover the "0." prefix, so 2 decimals give "0.00", and the pattern string allows at most
        // 18 decimals.
        if (maxDecimals == 0) {
            maxDecimals = 1;
        } else {
            maxDecimals += 2;
        }
        DecimalFormat strikeFormat = new DecimalFormat("0.000000000000000000"
                .substring(0, maxDecimals), new DecimalFormatSymbols(Locale.US));
        int n = bars.length;
        double strikeScale = 0.0;
        String lastNonemptyStrike = null;
        for (int i = 0; i < n; i++) {
            PdfBar bar = bars[i];
            String strike = bar.getStrikeText();
			// The step is only updated when both the previous and the current text are present,
			// and it is measured from the current text before any filling.
			if (hasText(lastNonemptyStrike) && hasText(strike)) {
                Number lastValue;
                try {
                    lastValue = numberFormat.parse(lastNonemptyStrike);
                } catch (Exception ex) {
                    logError("error parsing lastStrike '" + lastNonemptyStrike + "'; i='" + i + "'; props='" + props + "'");
                    // A parse failure skips the rest of this iteration, so lastNonemptyStrike
                    // keeps its earlier value.
                    continue;
                }
                Number value;
                try {
                    value = numberFormat.parse(strike);
                } catch (Exception ex) {
                    logError("error parsing strike '" + strike + "'; i='" + i + "'; props='" + props + "'");
                    continue;
                }
                strikeScale = value.doubleValue() - lastValue.doubleValue();
            }
            // Example: "100", "105", "", "" become 100, 105, 110 and 115, because each filled text
            // becomes lastNonemptyStrike and the step of 5 is reused; a blank after a single
            // strike repeats it with step 0, and a leading blank stays blank.
            if (isEmpty(strike) && hasText(lastNonemptyStrike)) {
                try {
                    strike = strikeFormat.format(numberFormat.parse(lastNonemptyStrike).doubleValue() + strikeScale);
                } catch (Exception ex) {
                    logError("error parsing lastStrike '" + lastNonemptyStrike + "'; i='" + i + "'; props='" + props + "'");
                    continue;
                }
				bar.setStrikeText(strike);
            }
			// An empty text is recorded too, and hasText then treats it as absent.
			lastNonemptyStrike = strike;
        }
    }

    public PdfBar[] getBars() {
        return bars;
    }

    public double getMaxValue() {
        return maxMarketPdf(bars);
    }

    public final void computeRanges() {
        int n = bars.length;
        // If no strike parses, minStrike stays Double.MAX_VALUE and maxStrike stays 0.0.
        double minStrike = Double.MAX_VALUE;
        double maxStrike = 0.0;
        double maxPdf = 0.0;
        double maxPdfScaled = 0.0;
        double minPdf = Double.MAX_VALUE;
        double minPdfScaled = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            PdfBar bar = this.bars[i];
            Double pdf = bar.getMarketPdf();
            if (pdf != null) {
                minPdf = Math.min(minPdf, pdf.doubleValue());
                maxPdf = Math.max(maxPdf, pdf.doubleValue());
            }
            pdf = bar.getMarketPdfScaled();
            if (pdf != null) {
                minPdfScaled = Math.min(minPdfScaled, pdf.doubleValue());
                maxPdfScaled = Math.max(maxPdfScaled, pdf.doubleValue());
            }
            Double strike = bar.getStrike();
            if (strike != null) {
                minStrike = Math.min(minStrike, strike.doubleValue());
                maxStrike = Math.max(maxStrike, strike.doubleValue());
                if (i > 0) {
                    Double lastStrike = this.bars[i - 1].getStrike();
                    if (lastStrike != null) {
                        // The gap to this strike is stored on the previous bar: strikes 100 and
                        // 105 give the earlier bar an adjusted value of 5, and bars beside an
                        // unparsed strike keep null.
                        this.bars[i - 1].setAdjustedValue(strike.doubleValue() - lastStrike.doubleValue());
                    }
                }
            }
        }
        // The last bar has no following strike, so it gets minBound as its adjusted value instead.
        if (n > 0) {
            this.bars[n - 1].setAdjustedValue(minBound);
        }
        this.minStrike = minStrike;
        this.maxStrike = maxStrike;
    }

    public double getMinBound() {
        return minBound;
    }

    public double getMaxStrike() {
        return maxStrike;
    }

    public double getMinStrike() {
        return minStrike;
    }

    public double getMaxBound() {
        return maxBound;
    }
}
