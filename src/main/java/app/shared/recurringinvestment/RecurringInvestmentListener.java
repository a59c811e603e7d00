/*
 * Declares the single callback the manager fires after a load has replaced investment data.
 */
package app.shared.recurringinvestment;

public interface RecurringInvestmentListener {
  void onChanged();

}
