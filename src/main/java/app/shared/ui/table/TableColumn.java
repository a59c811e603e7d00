/*
 * Empty abstract base type with no members of its own.
 */
package app.shared.ui.table;

public abstract class TableColumn {
}
