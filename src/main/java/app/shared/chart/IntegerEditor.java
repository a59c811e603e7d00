package app.shared.chart;

import android.content.Context;
import android.view.View;

import app.shared.ui.editor.IntegerSpinnerAdapter;
import app.study.StudyParameter;
import utils.MessageUtils;

/**
 * Editor of an integer study parameter (type 2): a spinner over the parameter's inclusive range,
 * as NumericParamWrapper edits the decimal ones.
 */
public class IntegerEditor extends SpinnerEditorWrapper {
    public final StudyParameter.IntParameter intParam;

    public IntegerEditor(Context ctx, View container, StudyParameter.IntParameter intParameter, StudyParamsWrapper wrapper) {
        super(container, intParameter, wrapper);
        intParam = intParameter;
        getEditor().setAdapter(new IntegerSpinnerAdapter(ctx, intParameter.getMin(), intParameter.getMax()));
    }

    @Override
    public void applyValue(String text) {
        // Text that is not a whole number is logged and the parameter keeps its old value.
        try {
            intParam.setValue(Integer.toString(Integer.parseInt(text)));
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("unable to parse Integer value '" + text + "' : " + e, e);
        }
    }
}
