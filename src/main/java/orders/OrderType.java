/*
 * Parses an order type string into a token plus tags, then answers feature questions by tag
 * lookup. The text before "/" selects the OrderTypeToken, and the comma-separated text after it
 * becomes the tags. Each predicate, such as isAlgo or isSwap, checks for one fixed tag string
 * through hasTag.
 */
package orders;

import text.CoreUtils;
import text.StringSplitter;

import utils.Filter2;
import utils.StringVector;

public class OrderType {
    public final OrderTypeToken orderType;

    public final StringVector tags = new StringVector();

    public OrderType(String orderType) {
        // 47 is the character code of '/', so "X/o,rth" gives token key "X" and the tags "o" and
        // "rth". With no slash, the whole string is the key and the tags stay empty; a null string
        // throws.
        int delimiter = orderType.indexOf(47);
        this.orderType = OrderTypeToken.fromKey(delimiter == -1 ? orderType : orderType.substring(0, delimiter));
        StringSplitter tagSplitter = (delimiter == -1) ? null : new StringSplitter(orderType.substring(delimiter + 1), ",");
        if (tagSplitter != null) {
            while (tagSplitter.hasMoreTokens()) {
                this.tags.add(tagSplitter.nextToken());
            }
        }
    }

    /**
     * A type built from a token has no tags, so every tag predicate is false for it.
     */
    public OrderType(OrderTypeToken orderType) {
        this.orderType = orderType;
    }

    public static boolean isOpenOrderType(OrderType orderType) {
        return (orderType != null && orderType.isOpeningOrder());
    }

    public static OrderType of(OrderTypeToken orderType) {
        return new OrderType(orderType);
    }

    /**
     * Unset means either null or a token whose key equals the UNSPECIFIED key.
     */
    public static boolean isUnset(OrderType type) {
        return (type == null || CoreUtils.stringsEqual(type.getOrderType().getKey(), OrderTypeToken.UNSPECIFIED.getKey()));
    }

    public boolean isConditional() {
        return (hasConditionalSubmit() || hasConditionalCancel());
    }

    public boolean hasConditionalCancel() {
        return hasTag("condc");
    }

    public boolean hasConditionalSubmit() {
        return hasTag("conds");
    }

    public boolean isCashQuantity() {
        // A type counts as cash quantity when it is unset or tagged "cqt"; since this is non-null,
        // only the token is checked by isUnset.
        return (isUnset(this) || hasTag("cqt"));
    }

    public boolean isDiscretionary() {
        return hasTag("d");
    }

    /**
     * Only the token is compared, not the tags; hashCode is overridden to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrderType that = (OrderType) o;
        return CoreUtils.objectsEqual(this.orderType, that.getOrderType());
    }

    @Override
    public int hashCode() {
        return (this.orderType == null) ? 0 : this.orderType.hashCode();
    }

    public boolean isFractionalQuantity() {
        return hasTag("fqt");
    }

    public boolean isOpeningOrder() {
        return hasTag("o");
    }

    public boolean isSwap() {
        return hasTag("swap");
    }

    public boolean isAlgo() {
        return hasTag("a");
    }

    /** The type may be sent outside regular trading hours (tag "rth"). */
    public boolean allowsExtendedHours() {
        return hasTag("rth");
    }

    public StringVector getTags() {
        return this.tags;
    }

    /**
     * Linear scan using CoreUtils.objectsEqual; a tag matches only as a whole token, so "o" does
     * not match "opt".
     */
    public final boolean hasTag(String tag) {
        return (this.tags.findIndex(new Filter2() {
            @Override
            public boolean accept(Object o) {
                return CoreUtils.objectsEqual(o, tag);
            }
        }) >= 0);
    }

    public OrderTypeToken getOrderType() {
        return this.orderType;
    }

    @Override
    public String toString() {
        // Throws if the type was built with a null token, because getKey is called on it.
        return "OrderType[" + this.orderType.getKey() + "," + this.tags + "]";
    }
}
