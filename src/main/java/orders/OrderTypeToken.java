/*
 * Describes order types as immutable tokens with a display label, API name, key and modify flag,
 * plus static constants for the known types and lookup lists over them. Equality and hash code use
 * only the key and the exact class. fromKey and fromName search ALL_TYPES and fall back to
 * UNSPECIFIED, and the static predicates test list membership or identity with constants.
 * toIbAlgoTokens builds IbAlgo tokens at run time from algo entries and hands each to
 * OrderType.of.
 */
package orders;

import orders.AlgoConfig.Algo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import app.strings.UiStrings;
import text.CoreUtils;

public class OrderTypeToken implements Serializable {
    public final String label;
    public final String apiName;
    public final String key;
    public final boolean supportsModify;
    public final TokenType tokenType;

    public OrderTypeToken(TokenType tokenType, String label, String apiName, String key, boolean supportsModify) {
        this.tokenType = tokenType;
        this.label = label;
        // An empty or null API name falls back to the key: PEG_MARKET, built without one, gets
        // "PEGMKT".
        this.apiName = (!CoreUtils.isNotEmpty(apiName) ? key : apiName);
        this.key = key;
        this.supportsModify = supportsModify;
    }

    public OrderTypeToken(String label, String apiName, String key) {
        this(TokenType.OrderType, label, apiName, key, true);
    }

    /**
     * Used for types with a literal label and no API name; the API name becomes the key.
     */
    public OrderTypeToken(String label, String key, boolean supportsModify) {
        this(TokenType.OrderType, label, null, key, supportsModify);
    }

    /**
     * Defaults supportsModify to true and the API name to the key, as for MIT and LIT.
     */
    public OrderTypeToken(TokenType tokenType, String label, String key) {
        this(tokenType, label, null, key, true);
    }

    public String getLabel() {
        return label;
    }

    public String getApiName() {
        return apiName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
			return true;
		}
		// Exact class comparison means a token from toIbAlgoTokens, an anonymous subclass, never
		// equals a plain token even with the same key.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

        OrderTypeToken that = (OrderTypeToken) o;

        // Only the key counts; label, API name, modify flag and token type are ignored.
        return CoreUtils.stringsEqual(key, that.getKey());

    }

    @Override
    public int hashCode() {
        // Hashes the key alone so it stays consistent with equals; a null key hashes to 0.
        return key == null ? 0 : key.hashCode();
    }

    public String getKey() {
        return key;
    }

    /** The order type as sent and received (OrderType reads it with fromKey). */
    public String getCode() {
        return key;
    }

    public String toWireValue() {
        return key;
    }

    public boolean isMarket() {
        // Uses equals, so any same-class token with key "MARKET" counts, not only the constant.
        return MARKET.equals(this);
    }

    public String getDisplayName() {
        // LIMIT and MARKET take their display names from UiStrings on each call; every other token
        // shows the label fixed at construction.
        if (LIMIT.equals(this)) {
			return UiStrings.get(UiStrings.LimitDisplayName);
		} else if (MARKET.equals(this)) {
			return UiStrings.get(UiStrings.MarketDisplayName);
		} else {
			return label;
		}
    }

    public boolean supportsModify() {
        return supportsModify;
    }

    public boolean isSecondaryType() {
        // List.contains goes through equals, so membership is by key; tokens from toIbAlgoTokens
        // override this to return true.
        return SECONDARY_TYPES.contains(this);
    }

    public boolean isStopFamily() {
		return STOP_FAMILY_TYPES.contains(this);
	}

    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public String toString() {
        return "OrderTypeToken[" + key + "]";
    }

    /**
     * FakeType marks entries such as IBOT and EDIT_PRESET that sit among the order types; IbAlgo
     * marks the algo row and algo tokens.
     */
    public enum TokenType {
        OrderType, FakeType, IbAlgo;

        public boolean isIbAlgo() {
            return this == IbAlgo;
        }
    }

    /**
     * Key and API name are both empty; fromKey, fromName and isNullOrUnspecified use it as the
     * fallback.
     */
    public final static OrderTypeToken UNSPECIFIED = new OrderTypeToken("", "", true);
    public final static OrderTypeToken LIMIT = new OrderTypeToken(UiStrings.get(UiStrings.Limit), "LMT", "LIMIT");
    public final static OrderTypeToken MARKET = new OrderTypeToken(UiStrings.get(UiStrings.Market), "MKT", "MARKET");
    public final static OrderTypeToken RELATIVE = new OrderTypeToken(UiStrings.get(UiStrings.Relative), "REL", "RELATIVE");
    public final static OrderTypeToken STOP = new OrderTypeToken(UiStrings.get(UiStrings.StopMarket), "STP", "STOP");
    public final static OrderTypeToken STOP_LIMIT = new OrderTypeToken(UiStrings.get(UiStrings.StopLimit), "STP LMT", "STOP_LIMIT");
    public final static OrderTypeToken TRAILING_STOP = new OrderTypeToken(UiStrings.get(UiStrings.TrailingMarket), "TRAIL", "TRAILING_STOP");
    public final static OrderTypeToken TRAILING_STOP_LIMIT = new OrderTypeToken(UiStrings.get(UiStrings.TrailingLimit), "TRAIL LIMIT", "TRAILING_STOP_LIMIT");
    public final static OrderTypeToken MIDPRICE = new OrderTypeToken(UiStrings.get(UiStrings.Midprice), "MIDPRICE", "MIDPRICE");
    public final static OrderTypeToken PEG_MARKET = new OrderTypeToken("PegMkt", "PEGMKT", false);
    public final static OrderTypeToken PEG_MIDPOINT = new OrderTypeToken("PegMidpoint", "PEGMID", false);
    public final static OrderTypeToken VWAP = new OrderTypeToken("Vwap", "VWAP", false);
    public final static OrderTypeToken QUOTE = new OrderTypeToken("Quote", "QUOTE", false);
    public final static OrderTypeToken MARKET_ON_CLOSE = new OrderTypeToken(UiStrings.get(UiStrings.MktOnClose), "MOC", "MARKETONCLOSE");
    public final static OrderTypeToken LIMIT_ON_CLOSE = new OrderTypeToken(UiStrings.get(UiStrings.LimitOnClose), "LOC", "LIMITONCLOSE");
    public final static OrderTypeToken FIX_PEG = new OrderTypeToken("FIXPeg", "FIX_PEG", false);
    public final static OrderTypeToken RELATIVE_TO_STOCK = new OrderTypeToken("RelativeToStock", "RELATIVE_TO_STOCK", false);
    public final static OrderTypeToken MARKET_TO_LIMIT = new OrderTypeToken("Market To Limit", "MARKET_TO_LIMIT", false);
    public final static OrderTypeToken BOX_TOP = new OrderTypeToken("BoxTop", "BOX_TOP", false);
    public final static OrderTypeToken MARKET_PROTECT = new OrderTypeToken(UiStrings.get(UiStrings.MktProtect), "MKT PRT", "MKT_PROTECT");
    public static final OrderTypeToken STOP_PROTECT = new OrderTypeToken(UiStrings.get(UiStrings.StopProtect), "STP PRT", "STPPRT");
    public final static OrderTypeToken ALERT = new OrderTypeToken( "Alert", "ALERT", false);
    public final static OrderTypeToken MIT = new OrderTypeToken(TokenType.OrderType, UiStrings.get(UiStrings.MarketIfTouched), "MIT");
    public final static OrderTypeToken LIT = new OrderTypeToken(TokenType.OrderType, UiStrings.get(UiStrings.LimitIfTouched), "LIT");
    public final static OrderTypeToken VOLATILITY = new OrderTypeToken( "Volatility", "VOLATILITY", false);
    public final static OrderTypeToken AUTO = new OrderTypeToken( "Auto", "AUTO", false);
    public final static OrderTypeToken TRAILING_MIT = new OrderTypeToken( "Trailing MIT", "TRAILING_MIT", false);
    public final static OrderTypeToken TRAILING_LIT = new OrderTypeToken( "Trailing LIT", "TRAILING_LIT", false);
    public final static OrderTypeToken SNAP_TO_PRIMARY = new OrderTypeToken( "Snap to Primary", "SNAPPRIM", false);
    public final static OrderTypeToken SNAP_TO_MARKET = new OrderTypeToken( "Snap to Market", "SNAPMKT", false);
    public final static OrderTypeToken SNAP_TO_MIDPOINT = new OrderTypeToken( "Snap to Midpoint", "SNAPMID", false);
    public static final OrderTypeToken IBOT = new OrderTypeToken(TokenType.FakeType, "IBot", "IBOT");
    /** The names callers use for the fallback and the IBot entry. */
    public static final OrderTypeToken NONE = UNSPECIFIED;
    public static final OrderTypeToken IBOT_KEY = IBOT;
    public static final OrderTypeToken EDIT_PRESET = new OrderTypeToken(TokenType.FakeType, "Edit Preset", "EDIT_PRESET");
    public static final OrderTypeToken FAKE_BASIC_ALGO_SWITCH =
            new OrderTypeToken(TokenType.FakeType, "FAKE_BASIC_ALGO_SWITCH", "FAKE_BASIC_ALGO_SWITCH");
    /** The IB algo order type row (its algos come as IbAlgo tokens: toIbAlgoTokens); not in ALL_TYPES. */
    public static final OrderTypeToken IBALGO = new OrderTypeToken(TokenType.IbAlgo, "IBALGO", "IBALGO");

    /**
     * Declared after every constant it lists because static fields initialize in textual order; an
     * earlier array would hold nulls. It is the search space of fromKey and fromName, and IBALGO
     * and UNSPECIFIED are absent from it.
     */
    public final static OrderTypeToken[] ALL_TYPES = {
            LIMIT, MARKET, RELATIVE, STOP, STOP_LIMIT, TRAILING_STOP, MIDPRICE, PEG_MARKET, PEG_MIDPOINT,
            VWAP, QUOTE, MARKET_ON_CLOSE, LIMIT_ON_CLOSE, TRAILING_STOP_LIMIT, FIX_PEG, RELATIVE_TO_STOCK,
            MARKET_TO_LIMIT, BOX_TOP, MARKET_PROTECT, ALERT, MIT, LIT, VOLATILITY, AUTO, TRAILING_MIT,
            TRAILING_LIT, STOP_PROTECT, SNAP_TO_PRIMARY, SNAP_TO_MARKET, SNAP_TO_MIDPOINT,IBOT, EDIT_PRESET,
            OrderTypeToken.FAKE_BASIC_ALGO_SWITCH
    };

    /**
     * LIMIT, STOP_LIMIT, TRAILING_STOP_LIMIT, RELATIVE and LIT appear in both this list and
     * SECONDARY_TYPES.
     */
    public final static List PRIMARY_TYPES = new ArrayList(Arrays.asList(
            LIMIT, MARKET, STOP_LIMIT, RELATIVE, LIT, TRAILING_STOP_LIMIT, TRAILING_MIT));

    public final static List SECONDARY_TYPES = new ArrayList(Arrays.asList(
            LIMIT, LIMIT_ON_CLOSE, STOP_LIMIT, TRAILING_STOP_LIMIT, RELATIVE, LIT, TRAILING_LIT));

    public final static List STOP_FAMILY_TYPES = new ArrayList(Arrays.asList(
    	STOP, STOP_LIMIT, TRAILING_STOP, TRAILING_STOP_LIMIT, STOP_PROTECT
	));

    /**
     * Linear match on the key, not the API name: "STOP_LIMIT" gives STOP_LIMIT, while "STP LMT",
     * null or any unknown key gives UNSPECIFIED.
     */
    public static OrderTypeToken fromKey(String key) {
        if (key != null) {
            for (OrderTypeToken token : ALL_TYPES) {
                if (token.getKey().equals(key)) {
                    return token;
                }
            }
        }
        return UNSPECIFIED;
    }

    /**
     * Matches the API name: "STP LMT" gives STOP_LIMIT and "MIT" gives MIT, whose API name fell
     * back to its key; an empty, null or unknown name gives UNSPECIFIED.
     */
    public static OrderTypeToken fromName(String name) {
        if (CoreUtils.isNotEmpty(name)) {
            for (OrderTypeToken token : ALL_TYPES) {
                if (token.getApiName().equals(name)) {
                    return token;
                }
            }
        }
        return UNSPECIFIED;
    }

    public static boolean isStopType(OrderTypeToken token) {
        // Identity test, so only these exact constant instances match; a separate token with the
        // same key, such as a deserialized copy, does not.
        return token == STOP || token == MIT || token == STOP_PROTECT;
    }

    public static boolean isNullOrUnspecified(OrderTypeToken token) {
        // Any token whose key equals UNSPECIFIED's key counts, not only that constant.
        return token == null || CoreUtils.stringsEqual(token.getKey(), UNSPECIFIED.getKey());
    }

    public static boolean isTrailingType(OrderTypeToken orderType) {
        return orderType == TRAILING_STOP ||
                orderType == TRAILING_STOP_LIMIT ||
                orderType == TRAILING_MIT ||
                orderType == TRAILING_LIT;
    }

    public static boolean isRelativeToStock(OrderTypeToken orderType) {
    	return orderType == RELATIVE_TO_STOCK;
	}

    public static Collection toIbAlgoTokens(Collection algos) {
        List tokens = new ArrayList();
        Iterator it = algos.iterator();
        while (it.hasNext()) {
            Algo algo = (Algo) it.next();
            // Each algo becomes an IbAlgo token whose label and API name are the algo name and
            // whose key is the algo id; the subclass reports itself as a secondary type.
            OrderTypeToken token = new OrderTypeToken(TokenType.IbAlgo, algo.getAlgoName(), algo.getAlgoName(), algo.getAlgoId(), true) {
                @Override
                public boolean isSecondaryType() {
                    return true;
                }
            };
            // The returned collection holds the results of OrderType.of, not the tokens
            // themselves.
            tokens.add(OrderType.of(token));
        }
        return tokens;
    }

    public static boolean isPrimaryType(OrderTypeToken token) {
        // Null or unspecified tokens are rejected first; the rest match PRIMARY_TYPES by key.
        if (isNullOrUnspecified(token)) {
			return false;
		}
		return PRIMARY_TYPES.contains(token);
	}
}
