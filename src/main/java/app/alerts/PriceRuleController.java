/*
 * Interface for a price rule: percent, low/high/step range given as strings, caption, description,
 * label and applying a selected contract.
 */
package app.alerts;

import app.contract.state.ContractSelectedParcelable;

public interface PriceRuleController {

    void setPercent(int percent);
    void setRange(String low, String high, String step);
    String getCaption();
    String getDescription();

    void applyRule(ContractSelectedParcelable rule);
    void setLabel(String label);

}
