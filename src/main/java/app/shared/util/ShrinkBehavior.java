/*
 * Shrinks a scrolling child of a CoordinatorLayout so it fits between an app bar and a bottom
 * sheet. layoutDependsOn adds every view with a BottomSheetBehavior as a dependency, on top of the
 * app bar the base class already tracks. onMeasureChild measures the child to the parent-derived
 * height minus the app bar scroll range and the sheet height. onDependentViewChanged compares the
 * expected height with the current one and requests a new layout when they differ. Both callbacks
 * fill the four fields through locateDependencies and empty them through clearDependencies before
 * each normal return, so the fields only hold state within one callback.
 */
package app.shared.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior
{
	/**
	 * Set by locateDependencies and reset by clearDependencies, so these four fields are only
	 * non-null during a single measure or dependency callback.
	 */
	private AppBarLayout m_appBarLayout;
	private View m_bottomSheet;

	private AppBarLayout.Behavior m_appBarBehavior;
	private BottomSheetBehavior m_bottomSheetBehavior;

	public ShrinkBehavior( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	/**
	 * The cast expects each dependency's layout params to be CoordinatorLayout.LayoutParams.
	 */
	@Override public boolean layoutDependsOn( CoordinatorLayout parent, View child, View dependency )
	{
		// Any "dependency view" should contain bottom sheet behavior.
		return ( ( CoordinatorLayout.LayoutParams )dependency.getLayoutParams() ).getBehavior() instanceof
				BottomSheetBehavior || super.layoutDependsOn( parent, child, dependency );
	}

	@Override public boolean onDependentViewChanged( CoordinatorLayout parent, View child, View dependency )
	{
		int childHeight = child.getLayoutParams().height;

		// A child with a fixed pixel height gets the base behavior unchanged; only MATCH_PARENT
		// and WRAP_CONTENT children are adjusted.
		if( childHeight != ViewGroup.LayoutParams.MATCH_PARENT && childHeight != ViewGroup.LayoutParams.WRAP_CONTENT )
		{
			return super.onDependentViewChanged( parent, child, dependency );
		}

		locateDependencies( parent.getDependencies( child ) );

		// The height check runs only when both an app bar and a bottom sheet were found among the
		// dependencies.
		if( m_bottomSheetBehavior != null && m_appBarBehavior != null )
		{
			// Example: parent 2000, app bar height 300, offset 0, sheet collapsed with peek 200
			// gives 2000 - 300 - 200 = 1500; with a nonzero offset and scroll range 250 it gives
			// 1750.
			int calculatedHeight = calculateHeight( parent.getHeight() );

			if( childHeight != ViewGroup.LayoutParams.MATCH_PARENT )
			{
				// Child with WRAP_CONTENT is not supported yet.
				throw new UnsupportedOperationException( "Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed." );
			}

			if( calculatedHeight != child.getHeight() )
			{
				// Make child layout again to consider bottom sheet view height changed;
				// only the child height is adjusted, hence returns false.
				child.requestLayout();
				clearDependencies();

				return false;
			}
		}

		clearDependencies();

		return super.onDependentViewChanged( parent, child, dependency );
	}

	@Override public boolean onMeasureChild( CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed )
	{
		// Only adjusts a child the base class measured; returning false otherwise lets
		// CoordinatorLayout measure it itself.
		if( super.onMeasureChild( parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed ) )
		{
			locateDependencies( parent.getDependencies( child ) );

			// Until both views are laid out their sizes are not ready, so the base measurement is
			// kept as it is.
			if( m_appBarLayout == null || m_bottomSheet == null || !m_appBarLayout.isLaidOut() || !m_bottomSheet.isLaidOut() )
			{
				clearDependencies();

				return true;
			}

			int height = child.getMeasuredHeight();

			// An offset of 0 means the app bar is fully shown. Example: measured 1800, scroll
			// range 250, peek 200 gives 1800 - 250 - 200 = 1350.
			if( m_appBarBehavior.getTopAndBottomOffset() == 0 )
			{
				height -= m_appBarLayout.getTotalScrollRange();
			}

			// An expanded sheet takes its full measured height; any other state takes only the
			// peek height.
			int sheetHeight = m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? m_bottomSheet.getMeasuredHeight() : m_bottomSheetBehavior.getPeekHeight();

			height -= sheetHeight;

			// MATCH_PARENT is measured EXACTLY to the reduced height, and any other height AT_MOST
			// that height.
			parent.onMeasureChild( child, parentWidthMeasureSpec, widthUsed, View.MeasureSpec.makeMeasureSpec( height,
					child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY :
							View.MeasureSpec.AT_MOST ), heightUsed );

			clearDependencies();

			return true;
		}

		return false;
	}

	private void clearDependencies()
	{
		m_appBarLayout = null;
		m_appBarBehavior = null;

		m_bottomSheet = null;
		m_bottomSheetBehavior = null;
	}

	/**
	 * Keeps the first app bar and the first bottom sheet found, and stops scanning once both are
	 * set; fields already set are not overwritten.
	 */
	private void locateDependencies( List< View > dependencies )
	{
		for( int i = 0, size = dependencies.size(); i < size; ++i )
		{
			View dependency = dependencies.get( i );

			CoordinatorLayout.Behavior< ? > dependencyBehavior = ( ( CoordinatorLayout.LayoutParams ) dependency.getLayoutParams() ).getBehavior();

			if( m_appBarBehavior == null && dependencyBehavior instanceof AppBarLayout.Behavior )
			{
				m_appBarBehavior = ( AppBarLayout.Behavior ) dependencyBehavior;
				m_appBarLayout = ( AppBarLayout ) dependency;

				if( m_bottomSheetBehavior != null )
				{
					break;
				}
			}
			else if( m_bottomSheetBehavior == null && dependencyBehavior instanceof BottomSheetBehavior )
			{
				m_bottomSheetBehavior = ( BottomSheetBehavior ) dependencyBehavior;
				m_bottomSheet = dependency;

				if( m_appBarBehavior != null )
				{
					break;
				}
			}
		}
	}

	/**
	 * Works from laid-out heights (getHeight), while onMeasureChild works from measured heights;
	 * both apply the same subtractions.
	 */
	private int calculateHeight( int parentHeight )
	{
		parentHeight -= m_appBarLayout.getHeight();

		if( m_appBarBehavior.getTopAndBottomOffset() != 0 )
		{
			parentHeight += m_appBarLayout.getTotalScrollRange();
		}

		int sheetHeight = m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? m_bottomSheet.getHeight() : m_bottomSheetBehavior.getPeekHeight();

		parentHeight -= sheetHeight;

		return parentHeight;
	}
}
