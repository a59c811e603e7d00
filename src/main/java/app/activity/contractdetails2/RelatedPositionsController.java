/*
 * Links the related-positions section to its table model, the presenter, as the activity attaches
 * and detaches and as it pauses and resumes. On attach it sets the section adapter as the model's
 * listener and notifies the adapter. On detach it releases the adapter that the activity returns.
 * Readiness switches the model's active flag, quote sync refreshes it, and record-subscription
 * sync closes it while the section is expanded. Activity arguments are cast to
 * ContractDetailsActivity2.
 */
package app.activity.contractdetails2;

import android.app.Activity;

import app.shared.persistent.CdSectionWrapperId;
import app.shared.ui.table.RecyclerTableAdapter;

public class RelatedPositionsController extends SectionSubscription {

    /**
     * Set by the section's bindContent and possibly still null, so every use below checks it.
     */
    public RelatedPositionsTableModel presenter;

    public RelatedPositionsController(Activity activity) {
        super(activity, CdSectionWrapperId.RELATED_POSITIONS.getSectionId());
    }

    @Override
    public void onActivityDetached(Activity activity) {
        // Assumes the activity is a ContractDetailsActivity2. Any other activity type throws here.
        detachSection((ContractDetailsActivity2) activity);
    }

    public RelatedPositionsTableModel getPresenter() {
        return presenter;
    }

    public void setPresenter(RelatedPositionsTableModel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void attachSection(ContractDetailsActivity2 activity) {
        super.attachSection(activity);
        // Assumes the section is a RelatedPositionsSection.
        RelatedPositionsSection section = (RelatedPositionsSection) getSection();
        RecyclerTableAdapter adapter = section != null ? section.getPositionsAdapter() : null;
        // Wiring and notifying happen only when both the adapter and the presenter exist.
        if (adapter != null) {
            RelatedPositionsTableModel subscription = presenter;
            if (subscription != null) {
                subscription.setListener(adapter);
                adapter.notifyChange();
            }
        }
    }

    @Override
    public void onActivityAttached(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }

    @Override
    public void onSectionChanged(BaseCdSectionWrapper section) {
        RelatedPositionsTableModel presenter = this.presenter;
        if (presenter != null) {
            presenter.refreshIfActive();
        }
    }

    @Override
    public void onReadyChanged(boolean ready) {
        if (presenter != null) {
            presenter.setActive(ready);
        }
    }

    @Override
    public void syncRecordSubscription(boolean paused) {
        super.syncRecordSubscription(paused);
        // After the base sync, the presenter is closed only while the section exists and is
        // expanded.
        if (isWrapperReady()) {
            if (this.presenter != null) {
                this.presenter.onClose();
            }
        }
    }

    @Override
    public void detachSection(ContractDetailsActivity2 activity) {
        super.detachSection(activity);
        RecyclerTableAdapter adapter = activity.getRelatedPositionsTableModelAdapter();
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void syncRecordQuotes(boolean paused) {
        super.syncRecordQuotes(paused);
        if (presenter != null) {
            // Passes true when resuming and false when pausing.
            presenter.refreshAsyncWith(!paused);
        }
    }

    private boolean isWrapperReady() {
        BaseCdSectionWrapper section = getSection();
        return section != null && section.isExpanded();
    }
}
