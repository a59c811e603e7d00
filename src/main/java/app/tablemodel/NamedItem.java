/*
 * A list item carrying a name fixed at construction, with no other behaviour.
 */
package app.tablemodel;

public class NamedItem extends BaseListItem {
    public final String name;

    public NamedItem(String itemName) {
        this.name = itemName;
    }

    public String getName() {
        return name;
    }
}
