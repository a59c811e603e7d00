/*
 * Binds one study row in the settings panel: name, value summary, enabled checkbox, expand label,
 * chevron and a collapsible parameter area. Tapping the row selects the study and enables it, and
 * toggling the box enables or disables the study and saves. On the expand label, the first tap
 * marks the row expanded and a second tap applies the study. setParamsExpanded moves the parameter
 * panel in and out of the row, saving its values on collapse. The panel holds the selection and is
 * told of each change.
 */
package app.shared.chart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import res.StringIds2;
import res.ViewIds;

import app.shared.persistent.AppConfig;
import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.study.StudySettings;

public class StudyWrapper {
    public final StudySettings study;
    public final TextView descriptionView;
    public final ViewGroup detailsContainer, editorContainer;
    public final View separator;
    public final StudyParamsWrapper paramsWrapper;

    public boolean expanded;
    public final TextView expandLabel;
    public final CheckBox checkBox;
    public final ChevronView chevron;

    public StudyWrapper(final View view, final StudySettings study, final StudySettingsPanel panel) {
        expanded = false;
        this.study = study;

        View.OnClickListener selectListener = new View.OnClickListener() {
            public void onClick(View v) {
                panel.deselect();
                // Checking the box fires its change listener when the state actually changes,
                // which enables the study and saves before the row is selected.
                checkBox.setChecked(true);
                ((ChartSettingsDialog)panel.getDialog()).setExtendedChecked(true);
                panel.selectItem(StudyWrapper.this);
            }
        };
        View selectView = view.findViewById(ViewIds.study_select);
        selectView.setOnClickListener(selectListener);
        TextView nameView = (TextView) view.findViewById(ViewIds.study_name);
        this.descriptionView = (TextView) view.findViewById(ViewIds.study_description);

        nameView.setText(study.getName());
        descriptionView.setText(study.getValueString());

        checkBox = (CheckBox) view.findViewById(ViewIds.study_enabled);
        // The box is disabled whenever the config's chart studies flag is false.
        checkBox.setEnabled(AppConfig.instance.getChartStudies());
        // The initial state is set before the listener is attached, so building the row does not
        // save or refresh.
        checkBox.setChecked(study.isEnabled());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                panel.deselect();
                study.setEnabled(isChecked);
                panel.saveAndRefresh();
            }
        });

        expandLabel = (TextView) view.findViewById(ViewIds.study_expand);
        expandLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A second tap on an expanded row applies the study; the first tap only marks the
                // row and selects it.
                if (expanded) {
                    panel.applyStudy(study);
                } else {
                    panel.deselect();
                    expandLabel.setText(StringIds2.study_expanded_label);
                    expanded = true;
                    panel.setSelectedItem(StudyWrapper.this);
                }
            }

        });
        editorContainer = (ViewGroup) view.findViewById(ViewIds.params_container);
        detailsContainer = (ViewGroup) view.findViewById(ViewIds.study_details);
        separator = view.findViewById(ViewIds.study_separator);
        // One params panel per row, kept across collapse and expand, so the editors keep their
        // values.
        paramsWrapper = new StudyParamsWrapper(panel.getDialog(), study, panel.getConfigName());
        chevron = view.findViewById(ViewIds.study_chevron);
    }

    public void resetLabel() {
        expandLabel.setText(StringIds2.study_collapsed_label);
        expanded = false;
    }

    public void dismissParams() {
        paramsWrapper.dismissDialog();
    }

    public boolean setParamsExpanded(boolean expand) {
        if (!expand) {
            // Values are saved before the editors are removed; saveAll as shown always returns
            // true, so the collapse steps run.
            boolean saved = paramsWrapper.saveAll();
            if (saved) {
                editorContainer.removeAllViews();
                detailsContainer.setVisibility(View.GONE);
                // The summary is refreshed after saving so that it shows the new values.
                descriptionView.setText(study.getValueString());
                chevron.setDirection(Chevron.Direction.DOWN);
                separator.setVisibility(View.GONE);
            }
            return saved;
        } else {
            // Adding throws if the panel view still has a parent, so the row must be collapsed
            // (views removed) before it is expanded again.
            editorContainer.addView(paramsWrapper.getView());
            detailsContainer.setVisibility(View.VISIBLE);
            detailsContainer.requestFocus();
            // The description is cleared while the editors show the values.
            descriptionView.setText("");
            chevron.setDirection(Chevron.Direction.UP);
            separator.setVisibility(View.VISIBLE);
            return true;
        }
    }

    public boolean hasEditors() {
        // True only while the params panel is attached.
        return editorContainer.getChildCount() != 0;
    }

    public void refreshEnabled() {
        checkBox.setEnabled(AppConfig.instance.getChartStudies());
    }

    public String toString() {
        return "StudyWrapper[" + "study=" + study + "]";
    }

}
