package telemetry;

/**
 * The actions on an order ticket that the order entry telemetry records (OrderEntryTelemetryManager.orderAction, reached
 * through OrderSubscriptionLogic2.reportOrderAction): the name is the ticket's "action" touch (":preview" is added when the
 * action only asked for a preview), in the TitleCase of the manager's other touch names. They follow the ticket's own
 * operations: a new order sent (submit), an existing order changed, the ticket's order cancelled, the ticket left unsent.
 */
public enum OrderAction {
    Submit,
    Modify,
    Cancel,
    Close
}
