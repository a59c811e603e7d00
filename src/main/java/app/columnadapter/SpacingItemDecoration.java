package app.columnadapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;
import sab.gt.app.R;

/**
 * Even spacing between the cells of a market data grid: every cell is inset by half the spacing on
 * each side, so neighbouring cells end up one spacing apart.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final int spacing;

    public SpacingItemDecoration() {
        this(AndroidResources.getDimensionPixels(R.dimen.market_data_grid_spacing));
    }

    public SpacingItemDecoration(int spacing) {
        // Negative spacing is clamped to 0.
        this.spacing = Math.max(spacing, 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
