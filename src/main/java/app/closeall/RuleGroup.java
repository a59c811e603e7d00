package app.closeall;

/**
 * A field of the close-all-positions order form whose value is saved and restored by OrderFormPanel:
 * the value is stored under its value key (as text) and found again with lookup.
 */
public interface RuleGroup extends ValueHolder {
    /** The saved form of the current value (the key that lookup finds it by). */
    String getValueKey();
}
