package control;

/**
 * What the quote tables read from any row's record, market data record or not.
 */
public abstract class BaseRecord {

    /** The trading class of the instrument; null when not known. */
    public abstract String getTradingClass();
}
