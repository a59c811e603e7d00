/*
 * A message dialog with its own layout whose description line is a string resource formatted with
 * the given caption.
 */
package app.dialogs;

import android.content.Context;
import android.widget.TextView;

import app.compat.AndroidResources;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

public class TitledMessageDialog extends MessageDialog {

    public TitledMessageDialog(Context context, String message,
                               int positiveCode,
                               int negativeCode,
                               int neutralCode,
                               Runnable positiveAction,
                               Runnable negativeAction,
                               Runnable neutralAction,
                               String caption) {
        super(context, message, null, positiveCode, negativeCode, neutralCode, positiveAction, negativeAction, neutralAction);
        // There is no null check, so the layout must contain the description view. The caption
        // fills the placeholder of the formatted description string.
        TextView description = getView().findViewById(ViewIds.descriptionText);
        description.setText(AndroidResources.getFormattedString(StringIds2.titledMessageDescription, caption));
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.titledMessageDialog;
    }

}
