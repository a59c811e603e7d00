/*
 * Shows the progress of two steps, uploading and scanning, each in the SCHEDULED, IN_PROGRESS or
 * COMPLETED state. Each StepHolder keeps its state and, once bindViews is called, mirrors that
 * state onto its views. Calling setState before binding only records the value. States are saved
 * as enum ordinals and restored in onCreateGuarded, before the view is built and shows them.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaCheckProcessingFragment extends LorvaViaBaseFragment {
    /**
     * Ordinals are saved in instance state, so reordering or inserting values changes what a
     * restored ordinal means.
     */
    public static enum StepState {
        SCHEDULED, IN_PROGRESS, COMPLETED
    }
    private static final String UPLOADING_STATE = "LorvaViaCheckProcessingFragment.updatingState";
    private static final String SCANNING_STATE = "LorvaViaCheckProcessingFragment.scanningState";
    private final StepHolder m_uploading;
    private final StepHolder m_scanning;

    public LorvaViaCheckProcessingFragment() {
        m_uploading = new StepHolder(R.string.LORVAVIA_DEPOSITCHECK_PROCESSING_STEP_0);
        m_scanning = new StepHolder(R.string.LORVAVIA_DEPOSITCHECK_PROCESSING_STEP_1);
    }

    public StepState getScanningCheckState() {
        return m_scanning.getState();
    }

    public StepState getUploadingCheckState() {
        return m_uploading.getState();
    }

    @Override public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key falls back to the current state's ordinal, which leaves the state
            // unchanged; a saved 2, for example, restores COMPLETED.
            StepState value = StepState.values()[savedInstanceState.getInt(UPLOADING_STATE, m_uploading.getState().ordinal())];
            m_uploading.setState(value);
            value = StepState.values()[savedInstanceState.getInt(SCANNING_STATE, m_scanning.getState().ordinal())];
            m_scanning.setState(value);
        }
    }

    @Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.lorvavia_check_processing_fragment, container, false);
        m_uploading.bindViews(rv.findViewById(R.id.uploadingCheck));
        m_scanning.bindViews(rv.findViewById(R.id.scanningCheck));
        return rv;
    }

    @Override public void onSaveInstanceGuarded(Bundle state) {
        super.onSaveInstanceGuarded(state);
        state.putInt(UPLOADING_STATE, m_uploading.getState().ordinal());
        state.putInt(SCANNING_STATE, m_scanning.getState().ordinal());
    }

    public void setScanningCheckState(StepState state) {
        m_scanning.setState(state);
    }

    public void setUploadingCheckState(StepState state) {
        m_uploading.setState(state);
    }

    /**
     * One step's text, state and views. The view fields stay null until bindViews.
     */
    public static class StepHolder {
        public final int stepTextResId;
        public StepState state;
        public View view;
        public TextView label;
        public ViewFlipper flipper;

        public StepHolder(int stepText) {
            stepTextResId = stepText;
            state = StepState.SCHEDULED;
        }

        /**
         * SCHEDULED hides the row but keeps its space. IN_PROGRESS shows flipper child 1 with an
         * activated label, and COMPLETED shows child 0 with the label deactivated. bindViews must
         * run first.
         */
        public final void updateViews() {
            switch (state) {
            case SCHEDULED:
                view.setVisibility(View.INVISIBLE);
                break;
            case IN_PROGRESS:
                view.setVisibility(View.VISIBLE);
                flipper.setDisplayedChild(1);
                label.setActivated(true);
                break;
            case COMPLETED:
                view.setVisibility(View.VISIBLE);
                flipper.setDisplayedChild(0);
                label.setActivated(false);
                break;
            }
        }

        public StepState getState() {
            return state;
        }

        public void setState(StepState value) {
            state = value;
            // label is set only by bindViews, so before binding the state is recorded without
            // touching any view.
            if (label != null) {
                updateViews();
            }
        }

        /**
         * Sets the step text and immediately shows the current state, so a state that was restored
         * or set earlier takes effect.
         */
        public void bindViews(View container) {
            view = container;
            label = container.findViewById(R.id.textView);
            label.setText(stepTextResId);
            flipper = container.findViewById(R.id.viewFlipper);
            updateViews();
        }
    }
}
