/*
 * Something that can be shown or hidden and reports its visibility and enabled state.
 */
package app.shared.ui.table;

public interface Toggleable {
	boolean isVisible();

	boolean isEnabled();

	void show();

	void hide();
}
