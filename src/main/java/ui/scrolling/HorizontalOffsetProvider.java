/*
 * Supplies a horizontal offset value.
 */
package ui.scrolling;

public interface HorizontalOffsetProvider
{
	int getHorizontalOffset();
}
