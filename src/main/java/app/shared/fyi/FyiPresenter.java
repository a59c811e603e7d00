package app.shared.fyi;

import android.os.Bundle;

import res.LayoutIds;

import sab.gt.shared.gcm.GcmAvailability;

/**
 * The Fyi presenter (MVP) class, which mainly drives between the model and the fragment views
 */
public class FyiPresenter {
    // The fragment callback (i.e. the view)

    public final FyiFragmentCallbacks model;

    public final FyiSettingsAdapter fyiModel;
    // saved state (this will be null if nothing was saved before)
    public Bundle savedState;

    /**
     * Instantiates a new Fyi presenter.
     *
     * @param model A reference to the view.
     * @param state The previous state
     */
    public FyiPresenter(final FyiFragmentCallbacks model, final Bundle state) {
        this.model = model;
        // initialize the model (the bag of data)
        this.fyiModel = createModel(model);
        savedState = state;
        // Runs while the constructor is still executing; a subclass overriding initialize or
        // createModel sees its own fields not yet set.
        initialize();

    }

    public FyiSettingsAdapter createModel(final FyiFragmentCallbacks model) {
        return new FyiSettingsAdapter(model, LayoutIds.fyi_settings_item);
    }

    /**
     * Apply the content of the data model to the matching views in the fragment.
     */
    public void refresh() {
        // apply
        fyiModel.applyDataToViews();
    }

    /**
     * Restore state.
     *
     * @param state the state to restore.
     */
    public void restoreState(Bundle state) {
        // Passes the given bundle to the adapter's saveState.
        fyiModel.saveState(state);
    }

    /**
     * Save the state of all the views.
     */
    public void onDestroy() {
        // Saves with a null bundle, then pushes the current settings to the subscription.
        fyiModel.saveState(null);

        // update the subscription
        model.fyiSubscription().refreshFyi();
    }

    /**
     * Sets the enabled state of a filter.
     *
     * @param filter  The filter to set.
     * @param enabled The enabled state.
     */
    public void setFilter(final String filter, final boolean enabled) {
        fyiModel.setSettingChecked(filter, enabled);
    }

    public void initialize() {
        // Current configuration is combined with the saved bundle so that user edits made before
        // the restart win.
        FyiSettingsSubscriptionLogic.FyiConfigurationData configurations = model.fyiSubscription().getFyiSettings();

        fyiModel.restoreState(configurations, savedState);

        // the saved state is only applied once
        savedState = null;
        fyiModel.applyDataToViews();
        // Scrolls after the views are filled, so the target setting already exists.
        fyiModel.scrollToSetting();
    }

    public void onGcmAvailability(GcmAvailability availability) {
        fyiModel.updateAvailability(availability);
    }

}
