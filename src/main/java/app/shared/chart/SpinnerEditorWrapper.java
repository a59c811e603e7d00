/*
 * Base class for study parameter editors that place a spinner editor beside the parameter title.
 * Subclasses decide how the selected text is written back to the parameter, and reset performs
 * that write using the current selection.
 */
package app.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.LayoutIds;
import res.ViewIds;

import app.shared.ui.editor.TwsSpinnerEditor;
import app.study.StudyParameter;

public abstract class SpinnerEditorWrapper extends StudyItemView {

    public final TwsSpinnerEditor editor;

    public SpinnerEditorWrapper(View container, StudyParameter parameter,
                                StudyParamsWrapper wrapper) {
        super(container, parameter, wrapper);
        ViewGroup titleLayout = (ViewGroup) getView().findViewById(ViewIds.param_title);
        // Inflated without attaching; addView places it, and only then is the editor looked up
        // through the container.
        View editorView = LayoutInflater.from(container.getContext()).
                inflate(LayoutIds.study_param_editor, titleLayout, false);
        addView(titleLayout, editorView);
        editor = (TwsSpinnerEditor) container.findViewById(ViewIds.param_editor);
    }

    public abstract void applyValue(String s);

    @Override
    public void reset() {
        // Passes null through to applyValue when nothing is selected.
        applyValue(getSelectedText());
    }

    @Override
    public void setLabel(String labelText) {
        editor.setSelection(labelText);
    }

    public TwsSpinnerEditor getEditor() {
        return editor;
    }

    public String getSelectedText() {
        Object o = editor.getSelection();
        return o == null ? null : o.toString();
    }
}
