/*
 * Maps order values to outgoing tags. Each static OrderColumn pairs a column name and tag with a
 * buildValue that reads one Order getter and wraps the value as a FixTag, or returns null to leave
 * it out. Columns join the shared static rules list only through register. writeFields walks that
 * list in registration order and adds every non-null tag to an OrderSubmitMessage. An order that
 * reports itself submitted gets only a single submitted flag.
 */
package orders;

import java.util.ArrayList;
import java.util.List;

import control.AllowedFeatures;

import text.CoreUtils;

import utils.MessageUtils;

import fix.tag.FieldTags;
import fix.tag.FixTag;

public abstract class OrderFieldRegistry {
    /**
     * Shared static list: registration order is the order in which tags are written, and
     * registering a column twice writes its tag twice.
     */
    public static final List rules = new ArrayList();

    /**
     * Each column is an anonymous subclass; the name and tag given to OrderColumn label it, while
     * buildValue alone decides which Order getter supplies the value.
     */
    public static final OrderColumn conIdExRule = new OrderColumn("conidex", FieldTags.conIdExTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.conIdExTag.of(order.getInstrument());
        }
    };

    public static final OrderColumn swapConIdExRule = new OrderColumn("swap_conidex", FieldTags.swapConIdExTag) {
        @Override
        public FixTag buildValue(Order order) {
            // The value comes from getRejectReason; when tracing a field, read the getter in
            // buildValue rather than the column label.
            return FieldTags.swapConIdExTag.of(order.getRejectReason());
        }
    };

    public static final OrderColumn sideRule = new OrderColumn("side", FieldTags.sideTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.sideTag.of(order.getSide());
        }
    };

    public static final OrderColumn accountRule = new OrderColumn("account", FieldTags.accountTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.accountTag.of(order.getOrderId());
        }
    };

    public static final OrderColumn sizeRule = new OrderColumn("size", FieldTags.sizeTag) {
        @Override
        public FixTag buildValue(Order order) {
            // Size and cash quantity split on isExtended: extended orders send getPrice as cash
            // quantity and no size, while others send getPrice as size and no cash quantity. At
            // most one of the two tags comes from these columns.
            if (order.isExtended()) {
                return null;
            }
            return FieldTags.sizeTag.ofObject(order.getPrice());
        }
    };

    public static final OrderColumn cashQuantityRule = new OrderColumn("cash quantity", FieldTags.cashQuantityTag) {
        @Override
        public FixTag buildValue(Order order) {
            if (order.isExtended()) {
                // Mirror of the size column's test; the two conditions must stay opposite so an
                // order never carries both quantities.
                return FieldTags.cashQuantityTag.ofObject(order.getPrice());
            }
            return null;
        }
    };

    /**
     * The time-in-force column reads getGroupId. Like the columns below, it takes a single getter
     * whose name need not match the column label.
     */
    public static final OrderColumn tifRule = new OrderColumn("tif", FieldTags.tifTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.tifTag.of(order.getGroupId());
        }
    };

    public static final OrderColumn typeRule = new OrderColumn("type", FieldTags.typeTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.typeTag.of(order.getOrderType());
        }
    };

    public static final OrderColumn displaySizeRule = new OrderColumn("display size", FieldTags.displaySizeTag) {
        @Override
        public FixTag buildValue(Order order) {
            // The limit price passes through MessageUtils.toIntegerExact before being sent as a
            // number under the display size tag.
            return FieldTags.displaySizeTag.ofNumber(MessageUtils.toIntegerExact(order.getLimitPrice()));
        }
    };

    public static final OrderColumn limitPriceRule = new OrderColumn("limit price", FieldTags.limitPriceTag) {
        @Override
        public FixTag buildValue(Order order) {
            // ofDouble receives the getter's result as returned, null included; how a null is
            // encoded is left to the tag.
            return FieldTags.limitPriceTag.ofDouble(order.getStopLoss());
        }
    };

    public static final OrderColumn stopPriceRule = new OrderColumn("stop price", FieldTags.stopPriceTag) {
        @Override
        public FixTag buildValue(Order order) {
            // A null take-profit, or one that MessageUtils.isFinite rejects, becomes a null
            // string; otherwise Double.toString is used, so 101.5 is sent as "101.5".
            String stop = (order.getTakeProfit() == null || !MessageUtils.isFinite(order.getTakeProfit().doubleValue()))
                    ? null
                    : Double.toString(order.getTakeProfit().doubleValue());
            return FieldTags.stopPriceTag.of(stop);
        }
    };

    public static final OrderColumn offsetAmountRule = new OrderColumn("offset amount", FieldTags.offsetAmountTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.offsetAmountTag.ofDouble(order.getTrailingStop());
        }
    };

    public static final OrderColumn offsetPercentRule = new OrderColumn("offset percent", FieldTags.offsetPercentTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.offsetPercentTag.ofDouble(order.getTrailingPercent());
        }
    };

    public static final OrderColumn trailingAmountRule = new OrderColumn("trailing amount", FieldTags.trailingAmountTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.trailingAmountTag.ofDouble(order.getDisplaySize());
        }
    };

    public static final OrderColumn trailingAmountUnitRule = new OrderColumn("trailing amount unit", FieldTags.trailingAmountUnitTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.trailingAmountUnitTag.of(order.getStrategy());
        }
    };

    public static final OrderColumn startTimeRule = new OrderColumn("start time", FieldTags.startTimeTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.startTimeTag.of(order.getAccountId());
        }
    };

    public static final OrderColumn endTimeRule = new OrderColumn("end time", FieldTags.endTimeTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.endTimeTag.of(order.getVenue());
        }
    };

    public static final OrderColumn outsideRthRule = new OrderColumn("outside_rth", FieldTags.outsideRthTag) {
        @Override
        public FixTag buildValue(Order order) {
            // ofObject gets the boxed getter result unchanged, so a null value reaches the tag
            // factory as null.
            return FieldTags.outsideRthTag.ofObject(order.getPostOnly());
        }
    };

    public static final OrderColumn optionAcctRule = new OrderColumn("option_acct", FieldTags.optionAcctTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.optionAcctTag.of(order.getTimeInForce());
        }
    };

    public static final OrderColumn localOrderIdRule = new OrderColumn("local order id", FieldTags.localOrderIdTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.localOrderIdTag.of(order.getMemo());
        }
    };

    public static final OrderColumn parentOrderIdRule = new OrderColumn("parent order id", FieldTags.parentOrderIdTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.parentOrderIdTag.of(order.getAccountCode());
        }
    };

    public static final OrderColumn toolIdRule = new OrderColumn("tool id", FieldTags.toolIdTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.toolIdTag.of(order.getClientId());
        }
    };

    public static final OrderColumn orderIdRule = new OrderColumn("order id", FieldTags.orderIdTag) {
        @Override
        public FixTag buildValue(Order order) {
            // The order id tag is filled as a number from getCreatedAt.
            return FieldTags.orderIdTag.ofNumber(order.getCreatedAt());
        }
    };

    public static final OrderColumn modifyChildrenRule = new OrderColumn("modify_children", FieldTags.modifyChildrenTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.modifyChildrenTag.ofObject(order.getHidden());
        }
    };

    public static final OrderColumn extraAttributesRule = new OrderColumn("order extra attributes", FieldTags.extraAttributesTag) {
        @Override
        public FixTag buildValue(Order order) {
            // Bit flags: 1 when ignoreRisk is true, and 2 for a MIDPRICE order whose stop loss is
            // exactly Double.MAX_VALUE. An order with both gets 3; with neither, flags stays 0.
            long flags = 0L;

            // A null Boolean counts as false, which avoids an unboxing NullPointerException.
            boolean ignoreRisk = order.getIgnoreRisk() != null && order.getIgnoreRisk();
            flags |= ignoreRisk ? 1 : 0;

            // The equality test is exact, so any other stop loss, however large, leaves bit 2
            // clear; the order type must also match the MIDPRICE key.
            if (CoreUtils.stringsEqual(order.getOrderType(), OrderTypeToken.MIDPRICE.getKey())
                    && order.getStopLoss() != null
                    && order.getStopLoss().doubleValue() == Double.MAX_VALUE) {
                flags |= 2L;
            }

            // Zero flags pass null rather than 0 to ofNumber.
            return FieldTags.extraAttributesTag.ofNumber(flags > 0 ? new Long(flags) : null);
        }
    };

    public static final OrderColumn limitPriceOffsetRule = new OrderColumn("limit price offset", FieldTags.limitPriceOffsetTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.limitPriceOffsetTag.ofDouble(order.getMarketPrice());
        }
    };

    public static final OrderColumn allocationMethodRule = new OrderColumn("allocation method", FieldTags.allocationMethodTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.allocationMethodTag.of(order.getOpenClose());
        }
    };

    public static final OrderColumn allocationPctChangeRule = new OrderColumn("allocation pct. change", FieldTags.allocationPctChangeTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.allocationPctChangeTag.ofDouble(order.getStopPrice());
        }
    };

    public static final OrderColumn orderOriginRule = new OrderColumn("order_origin", FieldTags.orderOriginTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.orderOriginTag.of(order.getSymbol());
        }
    };

    public static final OrderColumn muniComplianceRule = new OrderColumn("muni_compliance_str", FieldTags.muniComplianceTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.muniComplianceTag.of(order.getMuniCompliance());
        }
    };

    public static final OrderColumn decisionMakerRule = new OrderColumn("decision_maker", FieldTags.decisionMakerTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.decisionMakerTag.of(order.getParentOrderId());
        }
    };

    public static final OrderColumn usePriceManagementAlgoRule = new OrderColumn("use_price_management_algo", FieldTags.usePriceManagementAlgoTag) {
        @Override
        public FixTag buildValue(Order order) {
            // Gated by the priceAlgoAttributeSetting feature; while it is disabled, no tag is
            // built whatever getAllOrNone returns.
            return (AllowedFeatures.priceAlgoAttributeSetting.isEnabled())
                    ? FieldTags.usePriceManagementAlgoTag.ofObject(order.getAllOrNone())
                    : null;
        }
    };

    public static final OrderColumn cashQuantityValueRule = new OrderColumn("cash_quantity_value", FieldTags.cashQuantityValueTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.cashQuantityValueTag.ofDouble(order.getAveragePrice());
        }
    };

    public static final OrderColumn conversionOrderRule = new OrderColumn("conversion_order", FieldTags.conversionOrderTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.conversionOrderTag.ofObject(order.getReduceOnly());
        }
    };

    public static final OrderColumn manualOrderTimeRule = new OrderColumn("manual_order_time", FieldTags.manualOrderTimeTag) {
        @Override
        public FixTag buildValue(Order order) {
            // A null timestamp yields no tag, so ofNumber is only called with a value.
            return (order.getTimestamp() == null)
                    ? null
                    : FieldTags.manualOrderTimeTag.ofNumber(order.getTimestamp());
        }
    };

    public static final OrderColumn hasManualTimeUiRule = new OrderColumn("has_manual_time_ui", FieldTags.hasManualTimeUiTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.hasManualTimeUiTag.ofObject(order.getTriggered());
        }
    };

    public static final OrderColumn manualOrderCancelTimeRule = new OrderColumn("manual_order_cancel_time", FieldTags.manualOrderCancelTimeTag) {
        @Override
        public FixTag buildValue(Order order) {
            // Same null guard for the expire time, which feeds the cancel time tag.
            return (order.getExpireTime() == null)
                    ? null
                    : FieldTags.manualOrderCancelTimeTag.ofNumber(order.getExpireTime());
        }
    };

    public static final OrderColumn algoStrategyRule = new OrderColumn("algo_strategy", FieldTags.algoStrategyTag) {
        @Override
        public FixTag buildValue(Order order) {
            // An empty tag string yields no algo strategy column.
            return CoreUtils.isEmpty(order.getTag()) ? null : FieldTags.algoStrategyTag.of(order.getTag());
        }
    };

    public static final OrderColumn algoStrategyParamsRule = new OrderColumn("algo_strategy_params", FieldTags.algoStrategyParamsTag) {
        @Override
        public FixTag buildValue(Order order) {
            // An empty comment yields no algo parameters column.
            return CoreUtils.isEmpty(order.getComment()) ? null : FieldTags.algoStrategyParamsTag.of(order.getComment());
        }
    };

    public static final OrderColumn costsStatsRule = new OrderColumn("costs stats", FieldTags.costsStatsTag) {
        @Override
        public FixTag buildValue(Order order) {
            return FieldTags.costsStatsTag.ofNumber(order.getPriority());
        }
    };

    public static final OrderColumn jsonPayloadRule = new OrderColumn("json_payload", FieldTags.jsonPayloadTag) {
        @Override
        public FixTag buildValue(Order order) {
            // getMetadata() is dereferenced directly, so any order reaching this column needs
            // metadata; an empty JSON string is passed to the tag as null.
            String json = order.getMetadata().getJson();
            return FieldTags.jsonPayloadTag.of(CoreUtils.isNotEmpty(json) ? json : null);
        }
    };

    /**
     * Appends with no duplicate check; the position in the list sets the write order.
     */
    public static void register(OrderColumn rule) {
        rules.add(rule);
    }

    public static void writeFields(Order order, OrderSubmitMessage message) {
        // For submitted orders no registered column runs; only the submitted flag is sent.
        if (order.isSubmitted()) {
            message.add(FieldTags.submittedTag.of(true));
            return;
        }

        // The size is captured once at entry, and columns run in registration order.
        for (int i = 0, size = rules.size(); i < size; ++i) {
            OrderColumn rule = (OrderColumn) rules.get(i);
            FixTag tag = rule.buildValue(order);
            // Null means the column has nothing to send for this order, so it is left out of the
            // message.
            if (tag != null) {
                message.add(tag);
            }
        }
    }
}
