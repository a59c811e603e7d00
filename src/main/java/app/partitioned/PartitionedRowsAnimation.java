/*
 * Drives an expand or collapse of a group of table rows by rebinding the recycler view's adapter
 * on every animation frame instead of transforming a matrix. Rows are registered with addRow,
 * which links each row back to this animation, and as they rebind they ask getRowProgress for
 * their share of the current interpolation, reversed when the animation runs backward. While the
 * animation is alive, the static measuring flag of TableRowCellContainerLayout stays set. The end
 * listener clears it and, unless cancel was called, runs the finish callbacks through the
 * adapter's UI hook and detaches the animation from the view.
 */
package app.partitioned;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

import app.shared.ui.SimpleAnimationListener;
import app.shared.ui.component.TableRowCellContainerLayout;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.RecyclerTableAdapter;

import control.Control;

import utils.MessageUtils;

/**
 * Animation executing on recyclerView passed to constructor.
 */
public class PartitionedRowsAnimation extends Animation {

    public final String name;
    public final OneWayScrollPaceableRecyclerView recyclerView;
    public List<CymeRexRow> rows = new ArrayList<>();
    public final int visibleRowCount;
    /**
     * Static, so it sets the duration of every animation built afterwards: 3000 ms instead of 500.
     */
    public static boolean slowMode = false;

    public static int defaultFrames = 20;
    public static Integer framesOverride;
    public boolean cancelled;
    public int frameCount;
    public List<Runnable> finishCallbacks;

    public boolean forward;

    public float interpolation;

    public PartitionedRowsAnimation(String name, final OneWayScrollPaceableRecyclerView recyclerView) {
        this.name = name;
        this.recyclerView = recyclerView;
        setDuration(slowMode ? 3000 : 500);

        setAnimationListener(new SimpleAnimationListener(){
            public void onAnimationEnd(Animation animation) {
                if (cancelled) {
                    MessageUtils.i(" runFinishCallbacks is ignored on " + this);
                } else {
                    runFinishCallbacks();
                    recyclerView.setAnimation(null);
                }
                TableRowCellContainerLayout.measuring = false;
                if (Control.isGlobalPaused()) {
                    MessageUtils.i("CymeRexRowsAnimation.finished in " + frameCount + " frames");
                }
            }
        });

        TableRowCellContainerLayout.measuring = true;
        // Read once here, so later changes to framesOverride do not alter it; integer arithmetic,
        // e.g. height 1000 with 20 frames gives 1000 / 20 = 50, then 50 * 7 / 5 = 70.
        this.visibleRowCount = recyclerView.getHeight() / resolveFrames() * 7 / 5;
    }

    /**
     * @return the frames override if set, otherwise the default frame count
     */
    public static int resolveFrames() {
        return framesOverride == null ? defaultFrames : framesOverride;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        this.interpolation = interpolatedTime;
        if (Control.isGlobalPaused()) {
            MessageUtils.i("CymeRexRowsAnimation.applyTransformation() interpolatedTime=" + interpolatedTime);
        }
        // Forcing a full rebind makes each visible row re-query getRowProgress with the
        // interpolation stored just above.
        recyclerView.getAdapter().notifyDataSetChanged();
        ++frameCount;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public void cancel() {
        MessageUtils.i("cancel() animation on " + this);
        // Set before super.cancel so the end listener skips the finish callbacks and leaves the
        // animation attached to the view.
        cancelled = true;
        super.cancel();
    }

    /**
     * Adds a callback run through the table adapter when the animation finishes.
     */
    public void addFinishCallback(Runnable runnable) {
        if (finishCallbacks == null) {
            finishCallbacks = new ArrayList<>();
        }
        finishCallbacks.add(runnable);
    }

    /** The row whose expand or collapse this animation shows (the clicked group row). */
    public CymeRexRow targetRow;

    public CymeRexRow getTargetRow() {
        return targetRow;
    }

    public void setTargetRow(CymeRexRow targetRow) {
        this.targetRow = targetRow;
    }

    /** Started and not yet ended. */
    public boolean isInProgress() {
        return hasStarted() && !hasEnded();
    }

    public void addRow(CymeRexRow row) {
        row.setDetail(this);
        rows.add(row);
    }

    public CymeRexRow getFirstRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    public float getRowProgress(CymeRexRow row) {
        float factor = getInterpolation();
        if (!forward) {
            factor = 1 - factor;
        }
        int position = rows.indexOf(row);
        if (position == -1) {
            MessageUtils.e("row not found in animation: " + row);
            // A row not registered through addRow is treated as fully shown when moving forward
            // and fully hidden when moving backward.
            return forward ? 1 : 0;
        }
        // Rows fill in one after another: with 4 rows and factor 0.6, overall is 2.4, so positions
        // 0 and 1 get 1, position 2 gets 0.4 and position 3 gets -0.6, below zero.
        float overall = rows.size() * factor;

        return (position + 1) <= overall ? 1 : overall - position;
    }

    public boolean isForward() {
        return forward;
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    public void notifyRowsRemoved(int positionStart, int itemCount) {
        recyclerView.onRowsRemoved(positionStart, itemCount);
    }

    public void invalidate() {
        recyclerView.postInvalidate();
    }

    public float getInterpolation() {
        return interpolation;
    }

    public String getName() {
        return name;
    }

    public int getRowCount() {
        return rows.size();
    }

    public void runFinishCallbacks() {
        if (finishCallbacks != null) {
            RecyclerTableAdapter adapter = (RecyclerTableAdapter) recyclerView.getAdapter();
            adapter.runOnUi(new Runnable() {
                @Override
                public void run() {
                    for (Runnable callback : finishCallbacks) {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                    // Cleared after running so the callbacks already executed are not run again by
                    // a later call.
                    finishCallbacks = null;
                }
            });
        }
    }

    public void setBackward() {
        forward = false;
    }

    public void setForward() {
        forward = true;
    }
}
