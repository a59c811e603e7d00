package app.pdf;

import fix.message.SettingsStore;
import fix.tag.FieldTags;

/**
 * The Class PdfMarketData. Holds PDF market data received from the server.
 */
public class PdfMarketData extends PdfMessage {


    /**
     * Every field is boxed. A null means the server did not send that value, and update() relies
     * on this to keep the earlier value.
     */
    public Double m_delta;

    /** The m_max loss. */
    public Double m_maximumLoss;

    /** The m_prob max loss. */
    public Double m_probMaxLoss;

    /** The m_sharpe ratio. */
    public Double m_sharpeRatio;

    /** The maximum % return. */
    public Double m_maximumPctReturn;

    /** The maximum return. */
    public Double m_maximumReturn;

    /** The m_prob of profit. */
    public Double m_probabilityOfProfit;

    /** The m_price. */
    public Double m_price;

    /** The m_size. */
    public Integer m_size;

    /** The m_action. */
    public String m_action;

    /** The raw message. */
    public final SettingsStore rawMessage;

    /**
     * Instantiates a new pdf market data message.
     * 
     * @param message message with parsed fields received from server.
     */
    public PdfMarketData(final SettingsStore message) {
        // The raw store is kept so the copy constructor can rebuild the object from the same
        // fields.
        super(message);
        rawMessage = message;
        m_price = FieldTags.PRICE.get(message);

        m_sharpeRatio = FieldTags.SHARPE_RATIO.get(message);
        m_probabilityOfProfit = FieldTags.PROB_PROFIT.get(message);
        m_maximumReturn = FieldTags.MAX_RETURN.get(message);
        m_maximumPctReturn =FieldTags.MAX_PCT_RETURN.get(message);

        m_action = FieldTags.ACTION.get(message);
        m_size = FieldTags.SIZE.get(message);
        m_delta = FieldTags.DELTA.get(message);
        m_maximumLoss = FieldTags.MAX_LOSS.get(message);
        m_probMaxLoss = FieldTags.PROB_MAX_LOSS.get(message);

    }

    /**
     * Instantiates a new pdf market data message.
     * 
     * @param clone original message to clone
     */
    public PdfMarketData(final PdfMarketData clone) {
        // First re-parse the original store, then overlay the clone's current values. This carries
        // over merged values that are not present in the raw store.
        this(clone.rawMessage);
        update(clone);
    }

    public Double getDelta() {
        return m_delta;
    }

    /**
     * Gets the prob max loss.
     * 
     * @return the prob max loss
     */
    public Double getProbMaxLoss() {
        return m_probMaxLoss;
    }

    /**
     * Gets the maximum loss.
     * 
     * @return the maximum loss
     */
    public Double getMaximumLoss() {
        return m_maximumLoss;
    }

    /**
     * Gets the sharpe ratio.
     * 
     * @return the sharpe ratio
     */
    public Double getSharpeRatio() {
        return m_sharpeRatio;
    }

    /**
     * Gets the max % return.
     * 
     * @return the max % return
     */
    public Double getMaximumPctReturn() {
        return m_maximumPctReturn;
    }

    /**
     * Update.
     * 
     * @param clone updated data.
     */
    public void update(final PdfMarketData clone) {
        // This is a field-by-field merge in which only non-null incoming values overwrite. For
        // example, a cached price of 1.5 stays 1.5 when the update has no price.
        m_price = (clone.getPrice() == null) ? this.m_price : clone.getPrice();
        m_sharpeRatio = (clone.getSharpeRatio() == null) ? this.m_sharpeRatio : clone.getSharpeRatio();
        m_probabilityOfProfit = (clone.getProbabilityOfProfit() == null) ? this.m_probabilityOfProfit : clone
                .getProbabilityOfProfit();
        this.m_maximumReturn = (clone.getMaximumReturn() == null) ? this.m_maximumReturn : clone
                .getMaximumReturn();
        this.m_maximumPctReturn = (clone.getMaximumPctReturn() == null) ? this.m_maximumPctReturn : clone
                .getMaximumPctReturn();
        this.m_action = (clone.getAction() == null) ? this.m_action : clone.getAction();
        this.m_size = (clone.getSize() == null) ? this.m_size : clone.getSize();
        this.m_delta = (clone.getDelta() == null) ? this.m_delta : clone.getDelta();
        this.m_maximumLoss = (clone.getMaximumLoss() == null) ? this.m_maximumLoss : clone.getMaximumLoss();
        this.m_probMaxLoss = (clone.getProbMaxLoss() == null) ? this.m_probMaxLoss : clone.getProbMaxLoss();
    }

    /**
     * Gets the size.
     * 
     * @return the size
     */
    public Integer getSize() {
        return m_size;
    }

    /**
     * Gets the action.
     * 
     * @return the action
     */
    public String getAction() {
        return m_action;
    }

    /**
     * Clear.
     */
    public void clear() {
        // Only loss, probability of max loss and action are reset. The price, ratio and return
        // fields survive a clear until new data overwrites them.
        m_maximumLoss = null;
        m_probMaxLoss = null;
        m_action = null;
    }

    /**
     * Gets the price.
     * 
     * @return the price
     */
    public Double getPrice() {
        return m_price;
    }

    /**
     * Gets the max return.
     * 
     * @return the max return
     */
    public Double getMaximumReturn() {
        return m_maximumReturn;
    }

    /**
     * Gets the prob of profit.
     * 
     * @return the prob of profit
     */
    public Double getProbabilityOfProfit() {
        return m_probabilityOfProfit;
    }
}
