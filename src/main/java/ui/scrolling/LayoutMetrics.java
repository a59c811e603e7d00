/*
 * Reports height, width and item count, with a reset hook.
 */
package ui.scrolling;

public interface LayoutMetrics
{
	void reset();

	int getHeight();
	int getWidth();

	int getCount();
}
