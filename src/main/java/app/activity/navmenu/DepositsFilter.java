/*
 * Link logic for the deposit entries: it registers three pending keys and makes selection depend
 * on login.
 */
package app.activity.navmenu;

import app.client.Client;

public final class DepositsFilter extends NavMenuLinksLogic {
    public final boolean available;

    public DepositsFilter(boolean available) {
        this.available = available;
        getPendingItems().add("DEPOSIT_CHECK");
        getPendingItems().add("DEPOSIT_HISTORY");
        getPendingItems().add("DIRECT_DEBITS");
    }

    /**
     * With available false the entry is always selectable; with available true it is selectable
     * only while the client is logged in.
     */
    @Override
    public boolean isSelectable() {
        boolean selectable = true;
        if (available) {
            Client client = Client.getInstance();
            if (!client.isLoggedIn()) {
                selectable = false;
            }
        }
        return selectable;
    }
}
