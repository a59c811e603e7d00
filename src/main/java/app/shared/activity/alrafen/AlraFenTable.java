package app.shared.activity.alrafen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose measure and layout passes can be switched off; while suspended it keeps
 * whatever size and child positions it last had.
 */
public class AlraFenTable extends LinearLayout {
    private boolean fSuspended;

    public AlraFenTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuspended(boolean suspended) {
        fSuspended = suspended;
    }

    // layout is skipped while suspended
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (fSuspended) return;
        super.onLayout(changed, left, top, right, bottom);
    }

    // measuring is skipped while suspended
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While suspended the last measured size is reported again, so setMeasuredDimension is
        // still called as the View contract requires.
        if (fSuspended) {
            setMeasuredDimension(getMeasuredWidthAndState(), getMeasuredHeightAndState());
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
