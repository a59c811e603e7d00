/*
 * Supplies the secondary values of an order row. Code, modifier and note come from the owner's
 * order, and the size from its maxTicks, the right value given to setRange.
 */
package app.order;

/** Application view model supporting the secondary order info. */
public class SecondaryRow extends OrderViewModel.OrderRow {
    public final OrderViewModel owner;

    public SecondaryRow(OrderViewModel owner) {
        // OrderRow is an inner class, so its constructor needs the owning model as the enclosing
        // instance.
        owner.super();
        this.owner = owner;
    }

    @Override public int getCode() {
        return OrderViewModel.getOrder( owner).getSecondaryCode();
    }

    @Override public int getModifier() {
        return OrderViewModel.getOrder( owner).getSecondaryModifier();
    }

    @Override public int getSize() {
        return OrderViewModel.getMaxTicks( owner);
    }

    @Override public String getNote() {
        return OrderViewModel.getOrder( owner).getSecondaryNote();
    }
}
