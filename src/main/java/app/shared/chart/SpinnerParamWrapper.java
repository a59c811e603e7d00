/*
 * Edits a choice study parameter with a plain spinner beside the parameter title. The spinner
 * lists the choices for the current value and writes the chosen item back to the parameter on
 * reset.
 */
package app.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import res.LayoutIds;
import res.ViewIds;

import app.study.StudyParameter;

import java.util.Arrays;
import java.util.List;

public class SpinnerParamWrapper extends StudyItemView {

    public final StudyParameter.ChoiceParameter editorParam;
    public final Spinner spinner;
    public ArrayAdapter spinnerAdapter;

    public SpinnerParamWrapper(View container, StudyParameter.ChoiceParameter param, StudyParamsWrapper wrapper) {
        super(container, param, wrapper);
        editorParam = param;
        Context ctx = container.getContext();
        ViewGroup titleLayout = (ViewGroup) getView().findViewById(ViewIds.param_title);
        View spinnerContainer = LayoutInflater.from(ctx).inflate(LayoutIds.study_param_spinner, titleLayout, false);
        addView(titleLayout, spinnerContainer);
        spinner = (Spinner) spinnerContainer.findViewById(ViewIds.param_editor);
        // The title is taken as the parameter's current value, both for the choice list and for
        // the initial selection.
        String currentValue = getTitle();
        // The choices offered depend on the current value, as getChoices gives them for it.
        String[] currentChoices = editorParam.getChoices(currentValue).toStringArray();
        List choiceValues = Arrays.asList(currentChoices);
        spinnerAdapter = new ArrayAdapter(ctx, LayoutIds.study_param_spinner_item, choiceValues);
        spinner.setAdapter(spinnerAdapter);

        int selIdx = param.indexOfValue(currentValue);
        // An unknown value (-1) falls back to the first entry rather than leaving the spinner
        // without a selection.
        spinner.setSelection(selIdx != -1 ? selIdx : 0);
    }

    @Override
    public void reset() {
        // The cast relies on the adapter holding strings, as the choices array built above does.
        String selectedText = (String) spinner.getSelectedItem();
        editorParam.setValue(selectedText);
    }
}
