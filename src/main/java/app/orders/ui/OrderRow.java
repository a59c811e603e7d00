package app.orders.ui;

import android.content.Context;

import app.config.ColumnTitleProvider;
import app.contract2.ContractDescriptor;
import orders.OrderRecord2;
import app.shared.columnchooser.ToggleState;
import app.shared.ui.table.DetailItem;
import app.shared.ui.table.PrecisionProvider;
import app.shared.util.BaseUIUtil;
import utils.TextSpanUtils;

import java.util.List;

/**
 * Almost every accessor returns null (or empty) when the row has no order, because placeholder
 * rows are built without one.
 */
public class OrderRow extends orders.list.OrderRow implements DetailItem, PrecisionProvider, ColumnTitleProvider {
    public OrderRow(OrderRecord2 order, orders.list.OrderRow o2) {
        super(order, o2);
    }
    @Override
    public int getPrecision() {
        OrderRecord2 order = getOrder();
        if(order == null) {
            // With no order the precision is the largest int instead of a real value.
            return Integer.MAX_VALUE;
        }
        return order.getPriority();
    }
    @Override
    public String getDetailText() {return getSubtitleLabel();}
    @Override
    public ContractDescriptor getItemKey() {
        OrderRecord2 record = getOrder();
        return record == null ? null : record.parseInstrumentKey();
    }
    @Override
    public String getName() {
        OrderRecord2 record = getOrder();
        return record == null ? null : record.getMarket();
    }
    @Override
    public String getSubtitle() {
        OrderRecord2 record = getOrder();
        return record == null ? null : record.getPlatform();
    }
    @Override
    public CharSequence getSummary(Context context) {
        OrderRecord2 record = getOrder();
        // Summary is an empty string, not null, when there is no order.
        return record == null ? "" : BaseUIUtil.getOrderText(context, record);
    }
    @Override
    public String getCaption() {
        OrderRecord2 record = getOrder();
        return record == null ? null : record.getBookName();
    }
    @Override
    public String getHeader() {
        // The only accessor with no null-order check; it throws for placeholder rows.
        return getOrder().getDisplayName();
    }
    @Override
    public String getColumnText(int field_, ToggleState groupHint) {
        OrderRecord2 record = getOrder();
        return record == null ? null : record.getFieldAt(field_);
    }

    public String getNotes() {
        OrderRecord2 orderRecord2 = getOrder();
        return orderRecord2 == null ? null : orderRecord2.getCounterparty();
    }
    public int getStatusColor(Context context) {
        return TextSpanUtils.getSideColor(getStatusChar(), context);
    }

    /** The side color under the name the action column reads. */
    public int getSideColor(Context context) {
        return getStatusColor(context);
    }

    /** A group header row (the expandable OCA group row), not an order. */
    public boolean isHeader() {
        return isExpandable();
    }
    /** An order attached under a parent order. */
    public boolean isChild() {
        return getParentId() != null;
    }
    public Long parentId() {
        return getParentId();
    }
    public Long parentOrderId() {
        return getParentId();
    }
    /** The OCA group id of the row (its order extra, as the sorting groups rows by it). */
    public String ocaGroup() {
        return getOrderExtra();
    }
    public boolean isExpandable() {
        return false;
    }
    /** The row's nesting level (0 = top-level order), kept as the row position. */
    public int getLevel() {
        return getPosition();
    }
    /** True only for the "see all" row at the end of a shortened list (OrderSeeAllRow). */
    public boolean isSeeAll() {
        return false;
    }
    public List getChildren() {
        return null;
    }

    /** A placeholder row (built without an order): clicks on it are ignored. */
    public boolean isInactive() {
        return getOrder() == null;
    }
    /** The order's status id (OrderRecord2.getStatusFilter, as OrderStatus reads it); null for placeholder rows. */
    public String status() {
        OrderRecord2 record_ = getOrder();
        return record_ == null ? null : record_.getStatusFilter();
    }

    public Character getStatusChar() {
        OrderRecord2 record_ = getOrder();
        return record_ == null ? null : record_.getSideCode();
    }

    @Override
    public String toString() {
        OrderRecord2 record_ = getOrder();
        String id = record_ == null ? "null" : record_.getDestination();
        // Uses the literal "null" when there is no order, so toString never throws.
        return "LiveOrderRow:" + id;
    }
    public String getOrderExtra() {
        OrderRecord2 record_ = getOrder();
        return record_ == null ? null : record_.getOverrideId();
    }
}
