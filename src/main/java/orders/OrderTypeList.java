/*
 * A list of order types searched by token. The first entry whose token is the identical constant
 * wins, and null is returned when none matches. find and findByToken call findByType, and
 * findByTypeName maps a key through OrderTypeToken.fromKey first.
 */
package orders;

import java.util.ArrayList;

public class OrderTypeList extends ArrayList<OrderType>
{
    public OrderType findByTypeName(String typeName)
    {
        return findByType(OrderTypeToken.fromKey(typeName));
    }

    public OrderType findByType(OrderTypeToken orderTypeToken) {
        for (OrderType orderType : this) {
            if (orderType.getOrderType() == orderTypeToken) {
                return orderType;
            }
        }
        return null;
    }

    public OrderType find(OrderTypeToken orderTypeToken) {
        return findByType(orderTypeToken);
    }

    public OrderType findByToken(OrderTypeToken orderTypeToken) {
        return findByType(orderTypeToken);
    }

}
