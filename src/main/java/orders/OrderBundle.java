package orders;

import java.util.ArrayList;
import java.util.List;

import fix.message.ActionContext;
import fix.message.ApiMessage;

import fix.tag.FieldTags;

// Dedicated to hold a reference to a list of orders
// and initialize from the Action Context
public class OrderBundle
{
    public final boolean flagged;
    public final List<ApiMessage> orders = new ArrayList<>();

    public OrderBundle(ActionContext context)
    {
        // The flag is true whenever the header carries the FLAG field at all, whatever its value.
        flagged = FieldTags.FLAG.findValue(context.getHeader()) != null;
        loadOrders(context);
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public List<ApiMessage> getOrders()
    {
        return orders;
    }

    /**
     * Appends, so calling this again after construction adds the parsed orders a second time.
     */
    public void loadOrders(ActionContext context)
    {
        orders.addAll(OrderFields2.parseOrders(context));
    }
}
