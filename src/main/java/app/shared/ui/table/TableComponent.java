/*
 * Empty abstract base type that declares no fields or methods.
 */
package app.shared.ui.table;

public abstract class TableComponent {}
