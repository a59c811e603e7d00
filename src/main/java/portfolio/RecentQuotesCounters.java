/*
 * Requests the recent counters and turns the response into a CountersData for a PortfolioListener.
 * dispatch passes each response's key and value fields to parseCounters and forwards the result,
 * while failWithMessage forwards an error and marks the request done. isEnabled reports true once
 * done is set or when there is no listener. CountersData holds the raw counter strings plus one
 * boolean, with alias getters for the screens that read them.
 */
package portfolio;

import app.command.ApiRequest;
import app.command.CommandFlags;
import app.command.NamedCommand;

import fix.tag.FieldTags;

import java.util.Iterator;
import java.util.List;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

public class RecentQuotesCounters extends ApiRequest implements CommandFlags.FlagCheck, NamedCommand {

    /**
     * The tag numbers MessageUtil.findFields matches; each matched field is then read for both
     * KEY_TAG and VALUE_TAG.
     */
    public static final int[] TAGS = new int[]{FieldTags.KEY_TAG.getNumber()};

    /**
     * Set only by failWithMessage; dispatch leaves it false.
     */
    public boolean done = false;
    /**
     * May be null; results are then parsed but dropped, and isEnabled returns true.
     */
    public final PortfolioListener listener;

    public RecentQuotesCounters(PortfolioListener current) {
        this.listener = current;
    }

    @Override
    public boolean isEnabled() {
        return this.done || this.listener == null;
    }

    @Override
    public void failWithMessage(String error) {
        if (this.listener != null) {
            this.listener.onError(error);
        }

        this.done = true;
    }

    @Override
    public void dispatch(ActionContext response) {
        // The response is parsed even when there is no listener.
        CountersData data = this.parseCounters(response);
        if (this.listener != null) {
            this.listener.onCountersChanged(data);
        }

    }

    /**
     * Starts from an empty CountersData, with null strings and flag false, and fills one field per
     * recognised key; unknown keys are ignored and a repeated key keeps its last value. For
     * example fields o=3, t=12 and e=1 give open "3", total "12", flag true, and the other fields
     * stay null.
     */
    public final CountersData parseCounters(ActionContext response) {
        CountersData data = new CountersData();
        List fields = MessageUtil.findFields(TAGS, response.getFields());

        SettingsStore field;
        String key;
        String value;
        for(Iterator iterator = fields.iterator(); iterator.hasNext(); field = null) {
            field = (SettingsStore)iterator.next();
            key = FieldTags.KEY_TAG.getFieldValue(field);
            value = FieldTags.VALUE_TAG.getFieldValue(field);
            // A field with no key value makes this switch throw NullPointerException, as switching
            // on a null String does.
            switch(key) {
                case "o":
                    CountersData.setOpen(data, value);
                    break;
                case "e":
                    // "e" must be integer text: any non-zero number sets flag, and a non-numeric
                    // or null value throws NumberFormatException.
                    CountersData.setFlag(data, Integer.parseInt(value) != 0);
                    break;
                case "p":
                    CountersData.setPending(data, value);
                    break;
                case "i":
                    CountersData.setInvalid(data, value);
                    break;
                case "a":
                    CountersData.setAsk(data, value);
                    break;
                case "m":
                    CountersData.setMisses(data, value);
                    break;
                case "t":
                    CountersData.setTotal(data, value);
            }
        }

        return data;
    }

    @Override
    public String getName() {
        return "RECENT_QUOTES_COUNTERS";
    }

    /**
     * Raw counter strings named by the response letters: o to open, t to total, m to misses, p to
     * pending, i to invalid, a to ask, with e giving the boolean flag.
     */
    public static class CountersData {
        public String invalid;
        public boolean flag = false;
        public String misses;
        public String pending;
        public String total;
        public String open;
        public String ask;

        /**
         * The parameter order differs from the field order (open, total, misses, pending, flag,
         * invalid, ask), and TradeLaunchpadManager.getData follows this order when copying.
         */
        public CountersData(String open, String total, String misses, String pending, boolean flag, String invalid, String ask) {
            this.open = open;
            this.total = total;
            this.misses = misses;
            this.pending = pending;
            this.flag = flag;
            this.invalid = invalid;
            this.ask = ask;
        }

        public CountersData() {
        }

        /**
         * Static setters that take the target as their first argument; parseCounters calls one per
         * key.
         */
        public static void setOpen(CountersData data, String value) {
            data.open = value;
        }

        public static void setTotal(CountersData data, String value) {
            data.total = value;
        }

        public static void setMisses(CountersData data, String value) {
            data.misses = value;
        }

        public static void setPending(CountersData data, String value) {
            data.pending = value;
        }

        public static void setInvalid(CountersData data, String value) {
            data.invalid = value;
        }

        public static void setAsk(CountersData data, String value) {
            data.ask = value;
        }

        public static void setFlag(CountersData data, boolean value) {
            data.flag = value;
        }

        public String getOpen() {
            return this.open;
        }

        public String getTotal() {
            return this.total;
        }

        public String getMisses() {
            return this.misses;
        }

        public String getPending() {
            return this.pending;
        }

        public boolean isFlag() {
            return this.flag;
        }

        public String getInvalid() {
            return this.invalid;
        }

        public String getAsk() {
            return this.ask;
        }

        /** The trades count ("t"), as the launchpad shows it. */
        public String tradesCount() {
            return this.total;
        }

        /** The open orders count ("o"), as the trade page's counters show it. */
        public String getOrderCount() {
            return this.open;
        }

        /** The trades count ("t"), as the trade page's counters show it. */
        public String getTradeCount() {
            return this.total;
        }

        /** TRUE when the options in the money are counted ("e" set); else null: no options count is shown. */
        public Boolean getItmOptionsAvailable() {
            return this.flag ? Boolean.TRUE : null;
        }

        /** How many options are in the money ("i"). */
        public String getItmOptionCount() {
            return this.invalid;
        }

        /** The open orders count ("o"), as the launchpad and the portfolio's Orders tab show it. */
        public String ordersCount() {
            return this.open;
        }

        /** The short ("m", minus) option positions, as the launchpad's options count shows them. */
        public String sellOptionsCount() {
            return this.misses;
        }

        /** The long ("p", plus) option positions, as the launchpad's options count shows them. */
        public String buyOptionsCount() {
            return this.pending;
        }
    }
}
