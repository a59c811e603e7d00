package command;

/**
 * Marks a portfolio command whose replies are filtered views of the portfolio.
 */
public interface FilterCommand {
}
