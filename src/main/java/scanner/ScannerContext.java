/*
 * Declares what scanner code needs from its host: the list model, a way to run work on the UI
 * thread, status text and the rule-set store.
 */
package scanner;

import app.rules.RuleSetStore;
import app.tablemodel.ListModelBase;

public interface ScannerContext {
    ListModelBase getModel();

    void runOnUi(Runnable action);

    void showStatus(String message);

    RuleSetStore getRuleSetStore();
}
