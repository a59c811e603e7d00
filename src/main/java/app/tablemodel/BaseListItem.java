/*
 * Abstract ListItem with no members; the list item classes here extend it.
 */
package app.tablemodel;

public abstract class BaseListItem extends ListItem {
}
