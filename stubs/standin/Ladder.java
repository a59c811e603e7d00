/*
 * Stand-in server part (not the product's server): the book trader's price ladder (market depth) of a contract, from
 * its moving quote (Prices): the levels around its last price, the bid sizes below and the ask sizes above.
 */
package standin;

import fix.tag.FieldTags;

/**
 * "y" (style.StyleRequest: REQUEST_KEY the account, REQUEST_INDEX the conid, REQUEST_VALUE the symbol) -> the ladder as
 * style.StyleController applies it: REQUEST_KEY the request's id, FONT_FIELD the ladder's tool id (AlraFenLogic.getStorageKey:
 * the order entry that a tap on a cell opens needs it), TRUNCATE_INDEX 0 (the rows anew), per row ITEM_GROUP
 * its index (top: the highest price), STATUS_TEXT its price as the price cell shows it and PRICE_TEXT as a tap on a
 * cell orders at (AlraFenLogic.getRowPrice), PRIMARY_NOTE the bid size (buy side), SECONDARY_NOTE the ask size
 * (sell side), FOCUSED and SELECTED_FLAG on the last price's row; PRIMARY_TAG the error text of an unknown contract.
 */
final class Ladder {
    /** Levels on each side of the last price. */
    private static final int SIDE = 10;

    private Ladder() {
    }

    static Fix.Out answer(Fix.In m, Prices prices) {
        Fix.Out reply = Fix.Out.reply("y", m).put(FieldTags.REQUEST_KEY, m.requestId());
        Prices.Instrument i;
        try {
            i = prices.get(Integer.parseInt(m.get(FieldTags.REQUEST_INDEX, "")));
        } catch (NumberFormatException e) {
            i = null;
        }
        if (i == null) {
            return reply.put(FieldTags.PRIMARY_TAG, "No book for " + m.get(FieldTags.REQUEST_VALUE));
        }
        reply.put(FieldTags.FONT_FIELD, "ladder." + i.conid).put(FieldTags.TRUNCATE_INDEX, 0);
        synchronized (prices) {
            double last = Math.round(i.last / i.tick) * i.tick;
            for (int k = 0; k <= 2 * SIDE; k++) {
                double price = last + (SIDE - k) * i.tick;
                // the price cell shows STATUS_TEXT in the colour MIN_QTY (opaque black: the theme's price colour)
                reply.put(FieldTags.ITEM_GROUP, k).put(FieldTags.STATUS_TEXT, Prices.format(price)).put(FieldTags.MIN_QTY, -16777216.0)
                        .put(FieldTags.PRICE_TEXT, Prices.format(price));
                if (price <= i.bid + i.tick / 2) { // the bids: the best with its size, deeper ones more
                    reply.put(FieldTags.PRIMARY_NOTE, String.valueOf(i.bidSize * (1 + Math.round((i.bid - price) / i.tick))));
                }
                if (price >= i.ask - i.tick / 2) {
                    reply.put(FieldTags.SECONDARY_NOTE, String.valueOf(i.askSize * (1 + Math.round((price - i.ask) / i.tick))));
                }
                if (k == SIDE) {
                    reply.put(FieldTags.FOCUSED, true).put(FieldTags.SELECTED_FLAG, true);
                }
            }
        }
        return reply;
    }
}
