/*
 * Builds the parameter editing panel for one study. It inflates a content view, creates one editor
 * per study parameter according to the parameter type, and titles the panel with the study
 * category. saveAll pushes every editor's value back into its parameter. The content view is
 * inflated without a parent for the caller to embed, and paramsDialog is only dismissed here.
 */
package app.shared.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import res.LayoutIds;
import res.ViewIds;

import app.study.StudyParameter;
import app.study.StudySettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StudyParamsWrapper {
    public final StudySettings study;
    public final String studyName;
    public final ViewGroup contentView;
    /**
     * Editors in parameter order; filled by buildEditors and walked by saveAll.
     */
    public final List paramEditors = new ArrayList(); //[StudyItemView]
    @SuppressWarnings({"unused", "FieldCanBeLocal"}) public final Dialog ownerDialog;
    public AlertDialog paramsDialog;

    public StudyParamsWrapper(Dialog dialog, StudySettings study, final String studyName) {
        this.ownerDialog = dialog;
        this.study = study;
        this.studyName = studyName;
        // Inflated with no parent, so the caller attaches it.
        contentView = (ViewGroup) LayoutInflater.from(dialog.getContext()).inflate(LayoutIds.study_params, null);
        buildEditors(dialog.getContext());

        String category = study.getCategory();
        ((TextView) contentView.findViewById(ViewIds.params_title)).setText(category);
    }

    public final StudyItemView createEditor(Context ctx, View container, StudyParameter parameter, StudyParamsWrapper wrapper) {
        // Type codes 1 and 4 get a choice spinner, 2 an integer editor, 3 a decimal editor, and
        // any other code a plain item view; the parameter must be of the class each cast expects.
        switch (parameter.getType()) {
            case 1:
            case 4:
                return new SpinnerParamWrapper(container, (StudyParameter.ChoiceParameter) parameter, wrapper);
            case 2:
                return new IntegerEditor(ctx, container, (StudyParameter.IntParameter) parameter, wrapper);
            case 3:
                return new NumericParamWrapper(ctx, container, (StudyParameter.DoubleParameter) parameter, wrapper);
            default:
                return new StudyItemView(container, parameter, wrapper);
        }
    }

    public void dismissDialog() {
        // Once the reference is cleared, further calls do nothing.
        if (paramsDialog != null) {
            paramsDialog.dismiss();
            paramsDialog = null;
        }
    }

    public void buildEditors(Context context) {
        ViewGroup editorContainer = (ViewGroup) contentView.findViewById(ViewIds.params_container);
        // Clears earlier views so each parameter appears once in the container.
        editorContainer.removeAllViews();
        List params = study.getParameters();
        for (Iterator i = params.iterator(); i.hasNext(); ) {
            StudyParameter param = (StudyParameter) i.next();
            View paramLayout = LayoutInflater.from(context).inflate(LayoutIds.study_param, null);
            StudyItemView editorWrapper = createEditor(context, paramLayout, param, this);
            // Seeds each editor with the parameter's stored value before it is shown.
            editorWrapper.setLabel(param.getValue());
            paramEditors.add(editorWrapper);
            editorContainer.addView(paramLayout);
        }
    }

    public View getView() {
        return contentView;
    }

    public boolean saveAll() {
        for (Iterator i = paramEditors.iterator(); i.hasNext(); ) {
            StudyItemView item = (StudyItemView) i.next();
            // reset writes the editor's current value back to its parameter.
            item.reset();
        }
        // Always reports success.
        return true;
    }

    public String getName() {
        return studyName;
    }

    public String toString() {
        return "StudyParamsWrapper[" + "study=" + study + "]";
    }


}
