/*
 * Gives typed access to an alert record's fields: the pause, lock, negate, override, active and
 * enabled flags plus title, description and ticker. Each getter reads its tag from the record's
 * message on every call, so values follow whatever message the base record holds at that moment.
 */
package alerts;

import fix.message.ApiMessage;
import orders.OrderRecord2;
import fix.tag.FieldTags;

public class Alert extends OrderRecord2
{

    public Alert(ApiMessage msg)
    {
        super(msg);
    }

    public Boolean getPaused()
    {
        return FieldTags.PAUSED.get(getMessage());
    }

    public Boolean getLocked()
    {
        return FieldTags.LOCKED.get(getMessage());
    }

    public Boolean getNegated()
    {
        return FieldTags.NEGATED.get(getMessage());
    }

    public Boolean getOverride()
    {
        return FieldTags.OVERRIDE.get(getMessage());
    }

    public String getTitle()
    {
        return FieldTags.TITLE.getString(getMessage());
    }

    public Boolean getActive() {
        return FieldTags.ACTIVE.get(getMessage());
    }

    public Boolean getEnabled() {
        return FieldTags.ENABLED.get(getMessage());
    }

    /** Whether the alert is active (ACTIVE set and true). */
    public boolean isActive() {
        // A null from getActive yields false here instead of an unboxing failure.
        return Boolean.TRUE.equals(getActive());
    }

    public String getDescription() {
        return FieldTags.DESCRIPTION.getString(getMessage());
    }

    public String getTicker() {
        return FieldTags.SYMBOL.getString(getMessage());
    }
}
