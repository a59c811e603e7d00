/*
 * One order in an OCA group. Its key, prices, order data, order params and parent flag are fixed
 * at construction, while the ids, source tag, route, symbol, memo and account code are volatile
 * fields that can be set afterwards. The factories fix the parent flag, and a parent never has a
 * secondary price. Equality and hashing use only key, price, orderData, orderParams and the parent
 * flag, so setting ids or tags never changes how OcaManager matches an order.
 */
package app.orders.oca;

import java.util.Objects;

import orders.Order;

import app.contract.state.ContractSelectedParcelable;
import app.shared.activity.orders.OrderDataParcelable;

public class OcaOrder {
    public final boolean parent;
    /**
     * Volatile, so a value set on one thread is seen by reads on others; each field stands alone,
     * with no atomic update across several of them.
     */
    public volatile String clientOrderId;
    public volatile String brokerOrderId;
    public final String key;
    public final ContractSelectedParcelable price;
    public final ContractSelectedParcelable secondaryPrice;
    public final OrderDataParcelable orderData;
    public final Order orderParams;
    public volatile String sourceTag;
    public volatile String routeCode;
    public volatile String symbolCode;
    public volatile String memo;
    public volatile String accountCode;

    public OcaOrder(String key, ContractSelectedParcelable price, ContractSelectedParcelable secondaryPrice, OrderDataParcelable orderData, Order orderParams, boolean parent) {
        this.key = key;
        this.price = price;
        this.secondaryPrice = secondaryPrice;
        this.orderData = orderData;
        this.orderParams = orderParams;
        this.parent = parent;
    }

    public static OcaOrder createChild(String key, ContractSelectedParcelable price, ContractSelectedParcelable secondaryPrice, OrderDataParcelable orderData, Order orderParams) {
        return new OcaOrder(key, price, secondaryPrice, orderData, orderParams, false);
    }

    public static OcaOrder createParent(String key, ContractSelectedParcelable price, OrderDataParcelable orderData, Order orderParams) {
        // Parents always get a null secondary price.
        return new OcaOrder(key, price, null, orderData, orderParams, true);
    }

    public ContractSelectedParcelable getPrice() {
        return price;
    }

    public Order getOrderParams() {
        return orderParams;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means instances of different classes are never equal, even with
        // matching fields.
        if (o == null || getClass() != o.getClass()) return false;
        OcaOrder ocaOrder = (OcaOrder) o;
        // secondaryPrice and the mutable fields take no part, so two children differing only in
        // those compare equal.
        return parent == ocaOrder.parent &&
                Objects.equals(key, ocaOrder.key) &&
                Objects.equals(price, ocaOrder.price) &&
                Objects.equals(orderData, ocaOrder.orderData) &&
                Objects.equals(orderParams, ocaOrder.orderParams);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping equal orders at equal hashes; Objects.hash
        // accepts nulls.
        return Objects.hash(key, price, orderData, orderParams, parent);
    }

    public boolean isParent() {
        return parent;
    }

    public String getKey() {
        return key;
    }

    public OrderDataParcelable getOrderData() {
        return orderData;
    }

    public ContractSelectedParcelable getSecondaryPrice() {
        return secondaryPrice;
    }

    public String getBrokerOrderId() {
        return brokerOrderId;
    }

    public void setBrokerOrderId(String brokerOrderId) {
        this.brokerOrderId = brokerOrderId;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public void setSymbolCode(String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }
}
