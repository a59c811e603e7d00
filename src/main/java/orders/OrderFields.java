/*
 * Holds one static SourceHandle per order field, each pairing a display name with its FieldTags
 * key, plus a shared list of handles used to copy fields out of a raw server message.
 * populateOrder parses the message once into a table from tag number to values. It then walks
 * fieldList in its stored order and adds a tag to the OrderStatus2 for each handle whose tag
 * occurs exactly once. registerField appends to that list; the class is abstract and has only
 * static members.
 */
package orders;

import java.util.Hashtable;

import fix.tag.FieldTags;

import utils.ObjectVector;

import fix.message.ActionContext;

import fix.message.MessageUtil;

public abstract class OrderFields {

    /**
     * Static fields initialise top to bottom, so this list already exists when the handles below
     * are constructed; its order is the order in which populateOrder adds tags.
     */
    public static final ObjectVector fieldList = new ObjectVector();
    public static final SourceHandle orderId = new SourceHandle("order id", FieldTags.ORDER_ID);
    public static final SourceHandle conidex = new SourceHandle("conidex", FieldTags.CONIDEX);
    public static final SourceHandle symbol = new SourceHandle("symbol", FieldTags.SYMBOL);
    public static final SourceHandle side = new SourceHandle("side", FieldTags.SIDE);
    public static final SourceHandle description1 = new SourceHandle("description1", FieldTags.DESCRIPTION1);
    public static final SourceHandle description2 = new SourceHandle("description2", FieldTags.DESCRIPTION2);
    public static final SourceHandle listingExchange = new SourceHandle("listingExchange", FieldTags.LISTING_EXCHANGE);
    public static final SourceHandle optionAcct = new SourceHandle("option_acct", FieldTags.OPTION_ACCT);
    public static final SourceHandle company = new SourceHandle("company", FieldTags.COMPANY);
    /**
     * Size and cash quantity, each with its own total, are separate fields; OrderSubscription
     * treats any cash quantity value as marking a cash-sized order and then reads the cash fields.
     */
    public static final SourceHandle size = new SourceHandle("size", FieldTags.SIZE);
    public static final SourceHandle cashQuantity = new SourceHandle("cash quantity", FieldTags.CASH_QUANTITY);
    public static final SourceHandle totalSize = new SourceHandle("total size", FieldTags.TOTAL_SIZE);
    public static final SourceHandle totalCashSize = new SourceHandle("total cash size", FieldTags.TOTAL_CASH_SIZE);
    public static final SourceHandle display = new SourceHandle("display", FieldTags.DISPLAY);

    public static final SourceHandle account = new SourceHandle("account", FieldTags.ACCOUNT);
    public static final SourceHandle type = new SourceHandle("type", FieldTags.ORDER_TYPE);
    public static final SourceHandle limit = new SourceHandle("limit", FieldTags.LIMIT);
    public static final SourceHandle stop = new SourceHandle("stop", FieldTags.STOP);
    public static final SourceHandle offsetAmt = new SourceHandle("offset amt", FieldTags.OFFSET_AMT);
    public static final SourceHandle offsetPct = new SourceHandle("offset pct", FieldTags.OFFSET_PCT);
    public static final SourceHandle trailingAmt = new SourceHandle("trailing amt", FieldTags.TRAILING_AMT);
    public static final SourceHandle trailingAmtUnit = new SourceHandle("trailing amt unit", FieldTags.TRAILING_AMT_UNIT);
    public static final SourceHandle cumFill = new SourceHandle("cum fill", FieldTags.CUM_FILL);
    public static final SourceHandle sizeAndFills = new SourceHandle("size and fills", FieldTags.SIZE_AND_FILLS);
    public static final SourceHandle ordStatus = new SourceHandle("ord status", FieldTags.ORD_STATUS);
    public static final SourceHandle ordStatusDescription = new SourceHandle("ord status description", FieldTags.ORD_STATUS_DESCRIPTION);
    public static final SourceHandle tif = new SourceHandle("tif", FieldTags.TIF);
    public static final SourceHandle startTime = new SourceHandle("start time", FieldTags.START_TIME);
    public static final SourceHandle endTime = new SourceHandle("end time", FieldTags.END_TIME);
    
    public static final SourceHandle fgColor = new SourceHandle("fg color", FieldTags.FG_COLOR);
    public static final SourceHandle bgColor = new SourceHandle("bg color", FieldTags.BG_COLOR);
    /**
     * These two flags arrive as ordinary order fields; OrderSubscription.isEditable counts only an
     * explicit true here as not editable.
     */
    public static final SourceHandle notEditable = new SourceHandle("not editable", FieldTags.NOT_EDITABLE);
    public static final SourceHandle cannotCancel = new SourceHandle("cannot cancel", FieldTags.CANNOT_CANCEL);
    
    public static final SourceHandle outsideRth = new SourceHandle("outside rth", FieldTags.OUTSIDE_RTH);

    public static final SourceHandle securityType = new SourceHandle("security type", FieldTags.SECURITY_TYPE);
    public static final SourceHandle availChartPeriods = new SourceHandle("avail chart periods", FieldTags.AVAIL_CHART_PERIODS);
    public static final SourceHandle orderActive = new SourceHandle("order active", FieldTags.ORDER_ACTIVE);
    public static final SourceHandle parentOrderId = new SourceHandle("parent_order_id", FieldTags.PARENT_ORDER_ID);

    
    public static final SourceHandle lmtPriceOffset = new SourceHandle("lmt price offset", FieldTags.LMT_PRICE_OFFSET);
    public static final SourceHandle workingIndicator = new SourceHandle("working indicator", FieldTags.WORKING_INDICATOR);
    
    /**
     * Takes its name from the FieldTags key itself rather than from a literal, so the name and the
     * key cannot drift apart.
     */
    public static final SourceHandle reqId = new SourceHandle(FieldTags.REQ_ID.getName(), FieldTags.REQ_ID);
    public static final SourceHandle allocationMethod = new SourceHandle("allocation method", FieldTags.ALLOCATION_METHOD);
    public static final SourceHandle allocationPercentage = new SourceHandle("allocation percentage", FieldTags.ALLOCATION_PERCENTAGE);
    public static final SourceHandle orderSubtype = new SourceHandle("order subtype", FieldTags.ORDER_SUBTYPE);
    /**
     * Arrives as one string of key/value pairs that OrderSubscription.parseAlgoAttributes splits
     * into a map.
     */
    public static final SourceHandle algoAttributes = new SourceHandle("algo attributes", FieldTags.ALGO_ATTRIBUTES);
    public static final SourceHandle editableFields = new SourceHandle("editable fields", FieldTags.EDITABLE_FIELDS);
    public static final SourceHandle usePriceManagementAlgo = new SourceHandle("use price management algo", FieldTags.USE_PRICE_MANAGEMENT_ALGO);
    public static final SourceHandle manualOrderTime = new SourceHandle("manual_order_time", FieldTags.MANUAL_ORDER_TIME);
    
    public static final SourceHandle orderDescription = new SourceHandle("order_description", FieldTags.ORDER_DESCRIPTION);
    public static final SourceHandle orderDescriptionWithContract = new SourceHandle("order_description_with_contract", FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT);
    public static final SourceHandle orderCurrency = new SourceHandle("order_currency", FieldTags.ORDER_CURRENCY);
    public static final SourceHandle decisionMaker = new SourceHandle("decision_maker", FieldTags.DECISION_MAKER);
    public static final SourceHandle hasManualOrderTimeUi = new SourceHandle("has_manual_order_time_ui", FieldTags.HAS_MANUAL_ORDER_TIME_UI);

    public static final SourceHandle muniComplianceStr = new SourceHandle("muni_compliance_str", FieldTags.MUNI_COMPLIANCE_STR);
    public static final SourceHandle orderOrigin = new SourceHandle("order_origin", FieldTags.ORDER_ORIGIN);
    public static final SourceHandle ocaGroupId = new SourceHandle("oca_group_id", FieldTags.OCA_GROUP_ID);
    /**
     * OrderSubscription returns this and the parent order id as raw text without parsing them.
     */
    public static final SourceHandle childrenOrderIds = new SourceHandle("children_order_ids", FieldTags.CHILDREN_ORDER_IDS);

    public static final SourceHandle exitStrategyChartDescription = new SourceHandle("exit_strategy_chart_description", FieldTags.EXIT_STRATEGY_CHART_DESCRIPTION);
    public static final SourceHandle exitStrategyToolAvailability = new SourceHandle("exit_strategy_tool_availability", FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
    
    public static final SourceHandle allowDuplicateOpposite = new SourceHandle("allow_duplicate_opposite", FieldTags.ALLOW_DUPLICATE_OPPOSITE);
    
    public static final SourceHandle algoStrategy = new SourceHandle("algo_strategy", FieldTags.ALGO_STRATEGY);
    public static final SourceHandle algoStrategyParams = new SourceHandle("algo_strategy_params", FieldTags.ALGO_STRATEGY_PARAMS);
    public static final SourceHandle tifDuration = new SourceHandle("tif_duration", FieldTags.TIF_DURATION);
    public static final SourceHandle isEventTrading = new SourceHandle("is_event_trading", FieldTags.IS_EVENT_TRADING);
    public static final SourceHandle orderJsonPayload = new SourceHandle("order_json_payload", FieldTags.ORDER_JSON_PAYLOAD);

    /**
     * Appends without checking for duplicates, so a handle registered twice is looked up twice in
     * populateOrder and its result is passed to addTag twice.
     */
    public static void registerField(SourceHandle sourceHandle) {
        fieldList.add(sourceHandle);
    }
    
    // fill order with data obtained from source
    public static void populateOrder(ActionContext data, OrderStatus2 orderStatus2) {
        // Parses the raw message once into a table from tag number, as an Integer, to an
        // ObjectVector of that tag's values.
        Hashtable fields = MessageUtil.parseFields(data.getRawData());
        for (int i = 0, ni = fieldList.size(); i < ni; i++) {
            SourceHandle orderPopulator = (SourceHandle) fieldList.get(i);
            // The key is the handle's count() boxed as an Integer; new Integer makes a fresh
            // object, but Hashtable compares keys by equals, so the lookup still matches.
            ObjectVector values = (ObjectVector) fields.get(new Integer(orderPopulator.count()));
            // Fields missing from the message, or repeated in it, are skipped and leave
            // orderStatus2 without that tag; a single value goes through the handle's lookup and
            // the result is added.
            if (values != null && values.size() == 1)
                orderStatus2.addTag(orderPopulator.lookup((String) values.get(0)));
        }
    }

}
