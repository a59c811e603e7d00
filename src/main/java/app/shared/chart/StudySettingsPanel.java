/*
 * Runs the settings panel that lists the user's selected studies. It builds one StudyWrapper row
 * per study taken from StudyConfigManager and lets the user add, remove and expand studies. Every
 * change ends in saveConfig, which serializes the selected studies into AppConfig and notifies the
 * refresh listener. The add-study dialog is created once and reused. When that dialog closes, the
 * panel compares serialized configs to decide whether to rebuild the list and select the last row.
 * reloadItems rebuilds the items list, while deselect and applyStudy clear selectedItem.
 */
package app.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.LayoutIds;
import res.ViewIds;
import app.shared.persistent.AppConfig;
import app.study.StudyConfigManager;
import app.study.StudySettings;

import java.util.ArrayList;
import java.util.List;

import utils.MessageUtils;

public class StudySettingsPanel {
    /**
     * One wrapper per selected study, in the order StudyConfigManager returns them; replaced on
     * each reload.
     */
    public final List<StudyWrapper> items = new ArrayList<>();
    public final String configName;
    public final ViewGroup panel;
    public ChartSettingsDialog settingsDialog;
    public ChartPrefsSync.PrefsListener refreshListener;
    public StudyWrapper selectedItem;
    public AddStudyDialog studyDialog;

    public StudySettingsPanel(ChartSettingsDialog settingsDialog, String configName, ChartPrefsSync.PrefsListener refresher) {
        this.settingsDialog = settingsDialog;
        this.configName = configName;
        this.refreshListener = refresher;
        Context context = settingsDialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        this.panel = (ViewGroup) inflater.inflate(LayoutIds.study_settings_panel, null);
        // Must run after panel is inflated, because reloadItems fills the panel's study_list view.
        reloadItems(context);

        panel.findViewById(ViewIds.add_study).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any label under edit is reset before the add dialog opens.
                deselect();
                Activity activity = settingsDialog.getOwnerActivity();
                showAddStudyDialog(activity);
            }
        });
    }

    public Dialog getDialog() {
        return settingsDialog;
    }

    /**
     * Closes the add dialog and every parameter editor, then collapses and saves, so pending edits
     * reach AppConfig.
     */
    public void dismissAll() {
        if (studyDialog != null) {
            studyDialog.dismiss();
            studyDialog = null;
        }

        for (StudyWrapper itemWrapper : items) {
            itemWrapper.dismissParams();
        }

        saveAndRefresh();
    }

    public final void showAddStudyDialog(Activity activity) {
        // The dialog and its dismiss listener are built once and shown again on later clicks.
        if (studyDialog == null) {
            studyDialog = new AddStudyDialog(activity, configName);
            studyDialog.setOwnerActivity(settingsDialog.getOwnerActivity());
            studyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The stored config has to be read before saveAndRefresh overwrites it;
                    // otherwise the comparison would always find the two equal.
                    String oldConfig = AppConfig.instance.getChartUserStudiesConfig();
                    String newConfig = StudyConfigManager.serializeSelectedStudies();
                    boolean changed = !newConfig.equals(oldConfig);

                    saveAndRefresh();

                    if (changed) {
                        // A real change also turns on the dialog's extended option if it was off.
                        boolean supported = settingsDialog.isExtendedChecked();
                        if (!supported) {
                            settingsDialog.setExtendedChecked(true);
                        }

                        reloadItems(panel.getContext());
                        // The last row holds the last study in the selected list; an empty list
                        // selects nothing.
                        int last = items.size() - 1;
                        if (last >= 0) {
                            selectItem(items.get(last));
                        }
                    }
                }
            });
        }
        studyDialog.show();
    }

    public void applyStudy(StudySettings study) {
        // Removes the given study from the selection, then rebuilds the rows and saves.
        StudyConfigManager.removeSelectedStudy(study);
        reloadItems(panel.getContext());
        selectedItem = null;
        saveAndRefresh();
    }

    /**
     * Collapses every other expanded row and toggles the chosen one; if row A is open and B is
     * tapped, A closes and B opens, and the change is saved. Tapping B again closes it. Opening a
     * row while nothing else is open does not save.
     */
    public void selectItem(StudyWrapper itemWrapper) {
        boolean changed = false;
        for (StudyWrapper wrapper : items) {
            if (wrapper != itemWrapper) {
                if (wrapper.hasEditors()) {
                    wrapper.setParamsExpanded(false);
                    changed = true;
                }
            } else if (!wrapper.hasEditors()) {
                wrapper.setParamsExpanded(true);
            } else {
                // selecting the expanded item again collapses it
                wrapper.setParamsExpanded(false);
                changed = true;
            }
        }

        if (changed) {
            deselect();
            saveConfig();
        }
    }

    public void refresh() {
        reloadItems(settingsDialog.getContext());
    }

    public void updateItems() {
        for (StudyWrapper wrapper : items) {
            wrapper.refreshEnabled();
        }
    }

    public void reloadItems(Context context) {
        ViewGroup parent = panel.findViewById(ViewIds.study_list);
        // Old rows are removed before rebuilding, so a reload never duplicates entries.
        parent.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        items.clear();
        for (StudySettings study : StudyConfigManager.getSelectedStudies()) {
            // Inflated with the list as parent but not attached, then added explicitly after its
            // wrapper is built.
            View itemView = inflater.inflate(LayoutIds.study_item, parent, /*attachToRoot*/false);
            StudyWrapper item = new StudyWrapper(itemView, study, this);
            items.add(item);
            parent.addView(itemView);
        }
    }

    public View getPanel() {
        return panel;
    }

    /**
     * Collapses every row before saving, so no editor stays open across a refresh.
     */
    public void saveAndRefresh() {
        for (StudyWrapper wrapper : items) {
            wrapper.setParamsExpanded(false);
        }
        deselect();
        saveConfig();
    }

    /**
     * Stores the serialized selection, logs it, and tells the listener so the chart picks up the
     * new studies.
     */
    public final void saveConfig() {
        String userStudyConfig = StudyConfigManager.serializeSelectedStudies();
        MessageUtils.logWithFlag("save last user selected studies config: " + userStudyConfig, true);
        AppConfig.instance.setChartUserStudiesConfig(userStudyConfig);
        refreshListener.onPrefsChanged();
    }

    public String getConfigName() {
        return configName;
    }

    public void setSelectedItem(StudyWrapper selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Restores the selected row's label before forgetting it; does nothing if no row is selected.
     */
    public void deselect() {
        if (selectedItem != null) {
            selectedItem.resetLabel();
            selectedItem = null;
        }
    }
}
