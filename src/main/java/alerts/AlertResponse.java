package alerts;

import fix.message.ActionContext;
import orders.OrderBundle;

/**
 * A response holding the alerts returned for an alert request.
 */
public class AlertResponse extends OrderBundle
{
    public AlertResponse(ActionContext ctx)
    {
        super(ctx);
    }


    /**
     * Parsed alerts are added to the existing order list rather than replacing it.
     */
    @Override
    public void loadOrders(ActionContext ctx)
    {
        getOrders().addAll(AlertResult.parse(ctx));
    }


}
