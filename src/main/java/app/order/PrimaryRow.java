/*
 * Supplies the primary values of an order row. Code, modifier and note come from the owner's
 * order, and the size from its minTicks, the left value given to setRange.
 */
package app.order;

/** Application view model supporting the primary order info. */
public class PrimaryRow extends OrderViewModel.OrderRow {
    public final OrderViewModel owner;

    public PrimaryRow(OrderViewModel owner) {
        // OrderRow is an inner class, so its constructor needs the owning model as the enclosing
        // instance.
        owner.super();
        this.owner = owner;
    }

    @Override public int getCode() {
        return OrderViewModel.getOrder( owner).getPrimaryCode();
    }

    @Override public int getModifier() {
        return OrderViewModel.getOrder( owner).getPrimaryModifier();
    }

    @Override public int getSize() {
        return OrderViewModel.getMinTicks( owner);
    }

    @Override public String getNote() {
        return OrderViewModel.getOrder( owner).getPrimaryNote();
    }
}
