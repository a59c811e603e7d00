package portfolio;

/**
 * A row of a portfolio table: the position it shows and that position's currency.
 */
public interface IPortfolioRow {

	Position position();

	String currency();
}
