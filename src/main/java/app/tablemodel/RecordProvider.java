/*
 * Exposes an OrderTicket through two accessors; LoginListItem returns the same field from both.
 */
package app.tablemodel;

import control.OrderTicket;

public interface RecordProvider {
    OrderTicket record();

    OrderTicket getControlRecord();
}
