/*
 * Adds setting and resetting the horizontal offset to HorizontalOffsetProvider.
 */
package ui.scrolling;

public interface HorizontalScrollable extends HorizontalOffsetProvider
{
	void resetScroll();

	@Override
	int getHorizontalOffset();

	void setHorizontalOffset(int xOffset);
}
