package account;

import fix.message.ApiMessage;
import fix.tag.StringTag;
import utils.ObjectVector;

/**
 * a message holding a list of item messages
 */
public class AccountItemList extends ApiMessage {
    /**
     * getItems returns this live vector, so callers see later additions and their own changes
     * affect it.
     */
    public final ObjectVector items = new ObjectVector();

    public AccountItemList() {
		super("");
    }

    /**
     * adds an item to the list
     * @param item to be added
     */
    public void addItem(ApiMessage item) {
        items.addElement(item);
    }

    /**
     * get the list of items in this
     * @return the items
     */
    public ObjectVector getItems() {
        return items;
    }

    /**
     * return the first value of this message, assuming its fields are StringTag's
     * @return the value of the first field
     */
    public String getFirstValue() {
        // Assumes at least one field and that the first is a StringTag; otherwise this throws.
        return ((StringTag) getFields().get(0)).getRawValue();
    }
}
