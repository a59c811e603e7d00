package orders.format;

import android.text.TextUtils;

import app.compat.AndroidResources;

import control.Control;
import control.SecurityEventType;

import fix.tag.FieldTags;

import rentenex.TradeRecord;

import java.math.BigDecimal;
import java.util.Calendar;

import res.StringIds;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;
import utils.TimeUtil;

public abstract class TradeColumnUtils {

	/**
	 * Returns null for values MessageUtils.isNullOrZeroOrMax rejects and for NaN or infinity,
	 * which BigDecimal.valueOf refuses with NumberFormatException.
	 */
	public static String formatDecimal(Double loss) {
		if (MessageUtils.isNullOrZeroOrMax(loss)) {
			return null;
		}
		try {
			BigDecimal bigDecimal = BigDecimal.valueOf(loss);
			// Scale follows Double.toString, so 1.25 gives 2 and 3.0 gives 1. Large values print
			// in exponent form and get a negative scale, e.g. 1.0E10 gives -9; those fall back to
			// 2 decimals.
			int precision = bigDecimal.scale();
			if (precision < 0) {
				precision = 2;
			}
			return NumberUtils.formatFixed(loss, precision);
		} catch (final NumberFormatException nfe) {
			return null;
		}
	}

    /** A trade amount (quantity, commission, net amount, P&L) with all the digits it has, e.g. 1.25 -> "1.25". */
    public static String formatNumber(double value) {
        // Missing JSON amounts arrive as NaN (optDouble), which BigDecimal cannot take: shown empty.
        return Double.isNaN(value) || Double.isInfinite(value) ? "" : NumberUtils.formatBigDecimal(value);
    }

    public static String formatFee(TradeRecord trade) {
        return formatDecimal(trade.getFee());
    }

    public static String formatPrice(TradeRecord trade) {
        return formatDecimal(trade.getPrice());
    }

	public static String formatStopPrice(TradeRecord trade) {
		return formatDecimal(trade.getStopPrice());
	}

    /**
     * @param tr   trade record
     * @param trim true to append the suffix label when the cache manager enables it
     * @return inner value for UI label
     */
    public static CharSequence buildSideLabel(TradeRecord tr, boolean trim) {
        Character timeInForce = tr.getTimeInForce();
        String secondaryLabel = tr.getSettlement();
        String eventText = tr.getText();
        String route = tr.getRoute();
        // The suffix is appended only when both the cache manager flag and the caller's trim flag
        // are true.
        boolean trimIsNeeded = Control.getInstance().getCacheManager().isLabelSuffixEnabled() && trim;

        // Without a time-in-force code that resolves to a type, the label is empty.
        SecurityEventType type = (timeInForce != null ? SecurityEventType.fromCode(timeInForce) : null);
        if (type == null) {
            return "";
        }
        // The record's settlement text is kept only for portfolio moves that carry one; otherwise
        // the type's own label is used.
        if (!CoreUtils.isNotEmpty(secondaryLabel) || !type.isPortfolioMove()) {
            secondaryLabel = type.getSecondaryLabel();
        }
        if (trimIsNeeded) {
            secondaryLabel += " (" + AndroidResources.getString(StringIds.SIDE_SUFFIX) + ")";
        }
        String suffix;
        // Route wins only for portfolio moves with a non-empty route; otherwise the event text, or
        // an empty suffix.
        if (!CoreUtils.isNotEmpty(route) || !type.isPortfolioMove()) {
            if (CoreUtils.isEmpty(eventText)) {
                suffix = "";
            } else {
                suffix = eventText;
            }
        } else {
            suffix = route;
        }
        return TextUtils.concat(secondaryLabel, " ", suffix);
    }

    /** The trade's execution time (TRADE_TIME, UTC text) as the device-local date and time; null when the trade has none. */
    public static String formatTime(TradeRecord tr, Calendar userInputCal) {
        final String time = FieldTags.TRADE_TIME.getString(tr);
        return CoreUtils.isNotEmpty(time) ? TimeUtil.formatDate(time, userInputCal) : null;
    }

    /** The trade's commission as the server sent it (COMMISSION); null when it has none. */
    public static String formatCommission(TradeRecord tr) {
        return textOrNull(tr.getCommission());
    }

    /** The trade's net amount as the server sent it (NET_AMOUNT); null when it has none. */
    public static String formatNetAmount(TradeRecord tr) {
        return textOrNull(FieldTags.NET_AMOUNT.getString(tr));
    }

    /** The trade's realized P&L as the server sent it (REAL_PNL, the trade field of TradeField); null when it has none. */
    public static String formatRealizedPnl(TradeRecord tr) {
        return textOrNull(FieldTags.REAL_PNL.getString(tr));
    }

    /** The same values under the names ImpactTradeDetailsActivity calls them by. */
    public static String formatDateTime(TradeRecord tr, Calendar userInputCal) {
        return formatTime(tr, userInputCal);
    }

    public static String commission(TradeRecord tr) {
        return formatCommission(tr);
    }

    public static String netAmount(TradeRecord tr) {
        return formatNetAmount(tr);
    }

    public static String realizedPnl(TradeRecord tr) {
        return formatRealizedPnl(tr);
    }

    /** An amount of the trade's details (VAT, total to pay, fees) as the server sent it; null when it has none. */
    public static String formatPrice(String amount) {
        return textOrNull(amount);
    }

    private static String textOrNull(String value) {
        return CoreUtils.hasText(value) ? value.trim() : null;
    }

    /**
     * Returns null when the record has no commission string.
     */
    public static String formatCommissionDate(TradeRecord tr, Calendar userInputCal) {
        final String date = tr.getCommission();
        if (CoreUtils.isNotEmpty(date)) {
            return TimeUtil.formatDate(date, userInputCal);
        }
        return null;
    }
}
