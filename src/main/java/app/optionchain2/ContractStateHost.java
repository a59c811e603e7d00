package app.optionchain2;

/**
 * Gives the cell adapters of the option chain table the pixel width of a column.
 */
public abstract class ContractStateHost {

    public abstract int widthAt(int width);
}
