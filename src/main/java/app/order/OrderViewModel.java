package app.order;

import style.StyleSpec;
import app.tablemodel.ListItem;

/** Application model class for an order list item. */
public class OrderViewModel extends ListItem {
    /**
     * Both rows read through this model, so replacing order changes what they report.
     */
    public final OrderRow primaryRow = new PrimaryRow( this);
    public final OrderRow secondaryRow = new SecondaryRow( this);
    public StyleSpec order;
    /**
     * Tick range set by setRange; the primary row reports minTicks as its size and the secondary
     * row maxTicks.
     */
    public int minTicks;
    public int maxTicks;

    public OrderViewModel(StyleSpec order) {
        this.order = order;
    }

    public static StyleSpec getOrder(OrderViewModel self) {
        return self.order;
    }

    public static int getMaxTicks(OrderViewModel self) {
        return self.maxTicks;
    }

    public static int getMinTicks(OrderViewModel self) {
        return self.minTicks;
    }

    public OrderRow getSecondaryRow() {
        return secondaryRow;
    }

    public OrderRow getPrimaryRow() {
        return primaryRow;
    }

    public boolean isActive() {
        return order.isActive();
    }

    public String getStatusText() {
        // Returns an empty string instead of null so callers can display it directly.
        return order.getStatusText() != null ? order.getStatusText() : "";
    }

    public int getLot() {
        return order.getLot();
    }

    public int getMinSize() {
        return order.getMinSize();
    }

    /** getLot under the name the bid/ask view factory reads. */
    public int getLotSize() {
        return getLot();
    }

    /** getMinSize under the name the bid/ask view factory reads. */
    public int getMinLot() {
        return getMinSize();
    }

    /**
     * Stored as given, with no check that left is not greater than right.
     */
    public void setRange(int left, int right) {
        minTicks = left;
        maxTicks = right;
    }

    public abstract class OrderRow {
        public abstract int getCode();

        public abstract int getModifier();

        public abstract int getSize();

        /** The size as text; empty when the row has none (0). */
        public String getSizeText() {
            int size = getSize();
            return size != 0 ? Integer.toString(size) : "";
        }

        /**
         * Unmatched codes give an empty type rather than null.
         */
        public String getPriceType() {
            // only the low 24 bits of the code select the price type
            switch (getCode() & 0xffffff) {
                case 61440: return "LMT";
                case 8508029: return "SLMT";
                case 15073300: return "STP";
                default: return "";
            }
        }

        /**
         * A null note becomes an empty label.
         */
        public String getLabel() {
            String note = getNote();
            return note != null ? note : "";
        }

        public abstract String getNote();
    }
}
