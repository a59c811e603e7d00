package app.shared.activity.orders;

import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Collapses the app bar and scrolls a view into sight, leaving room for the target view's height.
 */
public class AppBarScrollHelper {
    private final AppBarLayout appBar;
    private final View scrollTarget;

    public AppBarScrollHelper(AppBarLayout appBar, View scrollTarget) {
        this.appBar = appBar;
        this.scrollTarget = scrollTarget;
    }

    public boolean scrollToView(View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        // Extends the rectangle by the target's height so the view is not left under it.
        rect.bottom = rect.bottom + this.scrollTarget.getHeight();
        // The app bar collapses before the request so the scroll uses the space it frees.
        this.appBar.setExpanded(false);
        return view.requestRectangleOnScreen(rect, false);
    }
}
