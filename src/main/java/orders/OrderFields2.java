/*
 * Splits a multi-valued order message into one ApiMessage per order, where the i-th value of every
 * field tag goes to the i-th order. parseOrders reads the message's field map and turns each value
 * into a FixTag. It looks the tag up first in tagsByCode, then among FieldTags action keys, then
 * among FieldTags string fields, and drops a value that no lookup handles. tagsByCode is shared
 * static state that register adds to. The OrderRegistration constants describe order fields by a
 * label and a FieldTags tag.
 */
package orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.MessageUtils;
import utils.NamedDefinitionHandler;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

import fix.tag.FieldTags;
import fix.tag.FixTag;

public abstract class OrderFields2
{
    /**
     * Keyed by a registration's code, so registering a second entry with the same code replaces
     * the first. As a plain static HashMap it is shared by every caller of parseOrders.
     */
    public static final Map<Integer, OrderRegistration> tagsByCode = new HashMap<Integer, OrderRegistration>();
    /**
     * Order field definitions, each pairing a display label with its FieldTags tag.
     */
    public static final OrderRegistration orderId = new OrderRegistration("order id", FieldTags.ORDER_ID);
    public static final OrderRegistration parentId = new OrderRegistration("parent id", FieldTags.PARENT_ID);
    public static final OrderRegistration side = new OrderRegistration("side", FieldTags.SIDE);
    public static final OrderRegistration size = new OrderRegistration("size", FieldTags.SIZE);
    public static final OrderRegistration symbol = new OrderRegistration("symbol", FieldTags.SYMBOL);
    public static final OrderRegistration conidex = new OrderRegistration("conidex", FieldTags.CONIDEX);
    public static final OrderRegistration description1 = new OrderRegistration("description1", FieldTags.DESCRIPTION1);
    public static final OrderRegistration description2 = new OrderRegistration("description2", FieldTags.DESCRIPTION2);
    public static final OrderRegistration contractSortKey = new OrderRegistration("contract_sort_key", FieldTags.CONTRACT_SORT_KEY);
    public static final OrderRegistration orderDetailsShort = new OrderRegistration("order_details_short", FieldTags.ORDER_DETAILS_SHORT);
    public static final OrderRegistration listingExchange = new OrderRegistration("listingExchange", FieldTags.LISTING_EXCHANGE);
    public static final OrderRegistration company = new OrderRegistration("company", FieldTags.COMPANY);
    public static final OrderRegistration securityType = new OrderRegistration("security type", FieldTags.SECURITY_TYPE);
    public static final OrderRegistration formattedLimitPrice = new OrderRegistration("formatted limit price", FieldTags.FORMATTED_LIMIT_PRICE);
    public static final OrderRegistration formattedAuxPrice = new OrderRegistration("formatted aux price", FieldTags.FORMATTED_AUX_PRICE);
    public static final OrderRegistration timeInForce = new OrderRegistration("time in force", FieldTags.TIME_IN_FORCE);
    public static final OrderRegistration description = new OrderRegistration("description", FieldTags.DESCRIPTION);
    public static final OrderRegistration orderTime = new OrderRegistration("order time", FieldTags.ORDER_TIME);
    public static final OrderRegistration orderAction = new OrderRegistration("order action", FieldTags.ORDER_ACTION);
    public static final OrderRegistration orderType = new OrderRegistration("order type", FieldTags.ORDER_TYPE);
    public static final OrderRegistration orderSubtype = new OrderRegistration("order subtype", FieldTags.ORDER_SUBTYPE);
    public static final OrderRegistration cumFill = new OrderRegistration("cum fill", FieldTags.CUM_FILL);
    public static final OrderRegistration fgColor = new OrderRegistration("fg color", FieldTags.FG_COLOR);
    public static final OrderRegistration bgColor = new OrderRegistration("bg color", FieldTags.BG_COLOR);
    public static final OrderRegistration availChartPeriods = new OrderRegistration("avail chart periods", FieldTags.AVAIL_CHART_PERIODS);
    public static final OrderRegistration avgPrice = new OrderRegistration("avg price", FieldTags.AVG_PRICE);
    public static final OrderRegistration lastPrice = new OrderRegistration("last price", FieldTags.LAST_PRICE);
    public static final OrderRegistration lastPriceAlt = new OrderRegistration("last price", FieldTags.LAST_PRICE_ALT);
    public static final OrderRegistration orderStatus = new OrderRegistration("order status", FieldTags.ORDER_STATUS);
    public static final OrderRegistration haltedContract = new OrderRegistration("halted contract", FieldTags.HALTED_CONTRACT);
    public static final OrderRegistration description4 = new OrderRegistration("description4", FieldTags.DESCRIPTION4);
    public static final OrderRegistration bidPrice = new OrderRegistration("bid_price", FieldTags.BID_PRICE);
    public static final OrderRegistration askPrice = new OrderRegistration("ask_price", FieldTags.ASK_PRICE);
    public static final OrderRegistration marketDataAvailability = new OrderRegistration("market_data_availability", FieldTags.MARKET_DATA_AVAILABILITY);
    public static final OrderRegistration priceRenderingHint = new OrderRegistration("price_rendering_hint", FieldTags.PRICE_RENDERING_HINT);
    public static final OrderRegistration oiOrderAction = new OrderRegistration("oi_order_action", FieldTags.OI_ORDER_ACTION);
    public static final OrderRegistration exitStrategyToolAvailability = new OrderRegistration("exit_strategy_tool_availability", FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
    public static final OrderRegistration isEventTrading = new OrderRegistration("is_event_trading", FieldTags.IS_EVENT_TRADING);
    public static final OrderRegistration mfundBuyLegConidex = new OrderRegistration("mfund_buy_leg_conidex", FieldTags.MFUND_BUY_LEG_CONIDEX);
    public static final OrderRegistration mfundBuyLegSymbol = new OrderRegistration("mfund_buy_leg_symbol", FieldTags.MFUND_BUY_LEG_SYMBOL);


    public static void register(OrderRegistration registration)
    {
        tagsByCode.put(registration.getCode(), registration);
    }

    public static List<ApiMessage> parseOrders(ActionContext context)
    {
        List<ApiMessage> orders;

        // Without any ORDER_ID values the result is empty, even when other tags carry values.
        if (MessageUtils.isEmptyCollection(MessageUtil.getFieldValues(FieldTags.ORDER_ID.getName(), context.getMessage())))
        {
            return new ArrayList<>();
        }
        orders = new ArrayList<>();
        SettingsStore fields = MessageUtil.parseFieldMap(context.getMessage());
        // The iteration order of the key set does not matter, because a value's position, not its
        // tag, selects the order it belongs to.
        for (Integer tag : (Set<Integer>) fields.keySet())
        {
            List<String> values = (List<String>) fields.get(tag);
            // A tag with no value list contributes nothing to any order.
            if (values != null)
            {
                int orderno = 0;
                // Example: ORDER_ID ["A","B"] and SIDE ["S"] give two orders; order 0 gets an id
                // and a side, order 1 only its id. The number of orders equals the longest value
                // list, which can exceed the number of ids.
                for (int collectionSize = values.size(); orderno < collectionSize; orderno++)
                {
                    ApiMessage order;
                    // orderno counts up from 0, so at most one order is appended per step and list
                    // indices always match value positions.
                    if (orders.size() < orderno + 1)
                    {
                        // add a new order if necessary
                        order = new ApiMessage("");
                        orders.add(order);
                    }
                    else
                    {
                        order = orders.get(orderno);
                    }
                    String value = values.get(orderno);

                    FixTag itemTag = null;


                    // Lookup precedence: a registered definition wins over a FieldTags action key,
                    // which wins over a string field.
                    NamedDefinitionHandler fieldData = tagsByCode.get(tag);
                    if (fieldData != null)
                    {
                        itemTag = fieldData.findItem(value);
                    }
                    else
                    {
                        FieldTags.ActionKey fieldKey = FieldTags.getActionKey(tag);
                        if (fieldKey != null)
                        {
                            itemTag = fieldKey.parseValue(value);
                        }
                        else
                        {
                            FieldTags.StringField sf = FieldTags.getStringField(tag);
                            if (sf != null)
                            {
                                itemTag = sf.parseValue(value);
                            }
                        }
                    }

                    // A value that no handler recognises, or that a handler maps to null, is
                    // skipped and leaves that order without the field.
                    if (itemTag != null)
                    {
                        order.addField(itemTag);
                    }
                }
            }
        }
        return orders;
    }
}
