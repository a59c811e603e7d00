/*
 * Edits a decimal study parameter through a spinner editor whose range and step come from the
 * parameter, and writes the edited text back to it.
 */
package app.shared.chart;

import android.content.Context;
import android.view.View;

import app.shared.ui.editor.DecimalRangeEditorAdapter;
import app.shared.ui.editor.DoubleRangeAdapter;
import app.study.StudyParameter;
import utils.MessageUtils;

public class NumericParamWrapper extends SpinnerEditorWrapper {
    public final StudyParameter.DoubleParameter numericParam;

    public NumericParamWrapper(Context ctx, View container, StudyParameter.DoubleParameter doubleParameter, StudyParamsWrapper wrapper) {
        super(container, doubleParameter, wrapper);
        numericParam = doubleParameter;
        double precision = doubleParameter.getStep();
        double minValue = doubleParameter.getMin();
        double maxValue = doubleParameter.getMax();

        DoubleRangeAdapter adapter;
        // A negative minimum selects the decimal range adapter; otherwise the plain double range
        // adapter is used, and both take the parameter step as precision.
        if (minValue < 0) adapter =
                new DecimalRangeEditorAdapter(ctx, minValue, maxValue, precision, 2);
        else adapter = new DoubleRangeAdapter(ctx, minValue, maxValue, precision, 2);

        getEditor().setAdapter(adapter);
    }

    @Override
    public void applyValue(String text) {
        // A value that fails to set is logged and the exception swallowed, so saveAll carries on
        // with the other parameters.
        try {
            numericParam.setValue(text);
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("unable to parse Double value '" + text + "' : " + e, e);
        }
    }

}
