/*
 * Adapts an OrderRecord2 to a list row, with display getters that read fields of the wrapped
 * record and some that fall back to placeholder codes or text. A row built from an older row
 * inherits its ids and position. setOrder swaps in a newer record while carrying the previous
 * record's override id over, which lets load update rows in place.
 */
package orders.list;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import orders.OrderRecord2;

import colors.ColorPalette;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.OrderNode;
import utils.StringHelper;

public abstract class OrderRow extends ListItem implements OrderNode {

    public OrderRecord2 order;
    public int position;
    public Long[] ids;

    /**
     * Copying ids and position from the old row lets a rebuilt row keep its place; with no old
     * row, ids stays null and position stays 0.
     */
    public OrderRow(OrderRecord2 order, OrderRow oldRow) {
        this.order = order;
        if (oldRow != null) {
            this.ids = oldRow.getIds();
            this.position = oldRow.getPosition();
        }

    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getDisplayName() {
        return order.getExpiry();
    }

    public String getDescriptor() {
        return order.getInstrument();
    }

    /** The row's title (config-column layouts): the order's contract symbol, else its exchange code; null without an order. */
    public String getTitleText() {
        return order == null ? null : order.getDisplayName();
    }

    /** The row's name line: the order's instrument text (getDescriptor); null without an order. */
    public String getNameText() {
        return order == null ? null : getDescriptor();
    }

    /**
     * Needs a non-null order; a missing fee code maps to UNKNOWN_TYPE rather than being passed to
     * codeOf.
     */
    public int getTypeCode() {
        String type = order.getFeeCode();
        return type == null ? ColorPalette.UNKNOWN_TYPE : ColorPalette.codeOf(type);
    }

    public String getOrderNumber() {
        return order == null ? null : order.getFeeCode();
    }

    /**
     * Futures markets use the locate code. Other markets try the resolved account, then the
     * trading currency, then the locate code, taking the first that is not blank. For a contract
     * with legs and a non-empty portfolio code, concat3 joins that code on after a space.
     */
    public String getSubtitleLabel() {
        String label3;
        if (SecType.isFuturesSymbol(order.getMarket())) {
            label3 = order.getLocateCode();
        } else {
            label3 = order.resolveAccount();
            if (!CoreUtils.isNotBlank(label3)) {
                label3 = order.getTradingCurrency();
            }
            if (!CoreUtils.isNotBlank(label3)) {
                label3 = order.getLocateCode();
            }
        }
        ContractDescriptor cd = order.parseInstrumentKey();
        if (cd != null && cd.hasLegs()) {
            final String board = order.getPortfolioCode();
            if (!CoreUtils.isEmpty(board)) {
                label3 = StringHelper.concat3(label3, " ", board);
            }
        }
        return label3;
    }

    @Override
    public void setIds(Long[] ids) {
        this.ids = ids;
    }

    public String getQuantityText() {
        return order.getSecurityType();
    }

    /**
     * Mirrors getTypeCode: a null price source maps to UNKNOWN_STATUS.
     */
    public int getStatusCode() {
        String status = order.getPriceSource();
        return status == null ? ColorPalette.UNKNOWN_STATUS : ColorPalette.codeOf(status);
    }

    public String getDescription() {
        return order.getDestination();
    }


    /**
     * Notes take priority over the stop loss, and the base currency follows after " @ ", with --
     * when empty. Empty notes, stop loss 12.5 and no currency give 12.5 @ --.
     */
    public String getFormattedPrice() {
        StringBuilder sb = new StringBuilder();
        String price = order.getNotes();
        if (CoreUtils.isEmpty(price)) {
            Number stopLoss = order.getStopLoss();
            // A missing or zero stop loss shows as "--". A fractional value such as 0.5 is shown
            // as it is.
            if (stopLoss == null || stopLoss.doubleValue() == 0) {
                sb.append("--");
            } else {
                sb.append(stopLoss.toString());
            }
        } else {
            sb.append(price);
        }
        String ccy = order.getBaseCurrency();
        sb.append(" @ ").append(CoreUtils.isEmpty(ccy) ? "--" : ccy);
        return sb.toString();
    }

    public String getCurrency() {
        return order.getCustomField();
    }

    public Character getCharCode() {
        return order.getSideCode();
    }

    @Override
    public Long getSequenceNumber() {
        return order.getSequenceNumber();
    }

    public String getExchange() {
        return order.getStatusFilter();
    }
    public String getAccount() {
        return order == null ? null : order.getTag();
    }

    @Override
    public Long getId() {
        return order.getId();
    }

    public OrderRecord2 getOrder() {
        return order;
    }

    public OrderRecord2 orderRecord() {
        return order;
    }

    /** The order's status (OrderRecord2.getStatusFilter, as OrderStatus reads it). */
    public String getStatus() {
        return order == null ? null : order.getStatusFilter();
    }

    @Override
    public Long[] getIds() {
        return ids;
    }

    /**
     * The override id follows the row rather than the record: it is read from the outgoing order
     * and written onto the incoming one, so a row that had none passes null on.
     */
    public void setOrder(OrderRecord2 order) {
        String overrideId = this.order != null ? this.order.getOverrideId() : null;
        this.order = order;
        if (order != null) {
            order.setOverrideId(overrideId);
        }
    }

    @Override
    public Long orderId() {
        return this.order == null ? null : this.order.getOrderId();
    }

    @Override
    public Long getParentId() {
        return this.order == null ? null : this.order.getParentId();
    }

    /**
     * Needs a non-null order, as do the other getters without a null check.
     */
    @Override
    public boolean isSequenced() {
        return order.hasSequenceNumber();
    }

}
