package zalbevio;

import control.Record;
import fix.tag.FieldTags;
import portfolio.PortfolioBuilder;
import fix.message.ActionContext;

/**
 * A portfolio row built from an ActionContext; key and symbol are read once, and other fields are
 * read from the source record on each call.
 */
public class PortfolioRowData  extends PortfolioBuilder{

	public final String key, symbol;
	
    public static final int columnIds[] = new int[] {FieldTags.KEY_COLUMN.id(),  FieldTags.SYMBOL_COLUMN.id()};
	
	public PortfolioRowData(final ActionContext context) {
		super(context, columnIds);
		this.key = FieldTags.KEY_FIELD.extract(context.getFields());
		this.symbol = FieldTags.SYMBOL_NAME.extract(context.getFields());
	} 

	public String getCurrency() {
		return FieldTags.CURRENCY.extract(getSource().getFields());
	}
	/**
	 * @return symbol of the security
	 */
	public String getSymbol() {
		// A global flag replaces every symbol with a fixed string.
		return Record.cryptoPaxosFlag ? "CRYPTO_PAXOS" : symbol;
	}
	public Integer getQuantity() {
		return FieldTags.QUANTITY.extract(getSource().getFields());
	}
	public Integer getRank() {
		return FieldTags.RANK.extract(getSource().getFields());
	}
	public String getExchange() {
		return FieldTags.EXCHANGE.extract(getSource().getFields());
	}
	public String getKey() {
		return this.key;
	}

	public Integer getRow() {
		return FieldTags.ROW_INDEX.extract(getSource().getFields());
	}

	/** Index of the first row sent (ROW_INDEX, as the viewport move request sends it). */
	public Integer getViewportPosition() {
		return getRow();
	}

	/** Number of rows of the whole list (COUNT). */
	public Integer getListSize() {
		return FieldTags.COUNT.extract(getSource().getFields());
	}

	/** The rows (positions) of the reply. */
	public java.util.List getRows() {
		return getItems();
	}

	/** Whether the portfolio is inactive (the reply's status flag). */
	public Boolean getInactive() {
		return getFlag();
	}
}
