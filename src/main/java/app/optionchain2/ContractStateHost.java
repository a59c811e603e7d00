package app.optionchain2;

/**
 * Gives the cell adapters of the option chain table the pixel width of a column; as the host the
 * table passes to its columns it also answers their theme colours (com.raltara.ContractStateHost).
 */
public abstract class ContractStateHost extends com.raltara.ContractStateHost {

    public abstract int widthAt(int width);
}
