/*
 * Declares what the controller needs from the scanner screen: its model, UI-thread dispatch,
 * refresh, device display, the selected name, and the current scanner, which may be null.
 */
package scanner;

import app.rules.ScannerContent;
import app.tablemodel.ListModelBase;

public interface ScannerView {
    void showDevices(String[] devices);

    void refresh();

    void runOnUi(Runnable action);

    String getSelectedName();

    ScannerContent getScanner();

    ListModelBase getModel();
}
