/*
 * A progress dialog with its own layout, in which the constructor sets up a link view and a
 * details label in one of three ways based on feature and build flags. The LinkListener receives
 * either a link-open request or a cancel callback.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import control.AllowedFeatures;
import control.Control;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

public class WebLinkDialog extends ProgressDialog2 {

    public interface LinkListener extends DialogInterface.OnCancelListener {
        public void onLinkOpen(DialogInterface dialog, String link);
    }

    public WebLinkDialog(Context context, String text, boolean showProgress, boolean indeterminate, int positiveButton,
            LinkListener listener) {
        super(context, text, showProgress, indeterminate, positiveButton, listener);
        View v = getContentView().findViewById(ViewIds.ik);
        // With details enabled, the label gets text and a click handler that cancels, and the link
        // view is hidden. Otherwise non-mobile builds make the link view clickable, and mobile
        // builds hide it.
        if (AllowedFeatures.isDetailsEnabled()) {
            TextView label = (TextView) getContentView().findViewById(ViewIds.Od);
            label.setText(StringIds2.e9);
            label.setOnClickListener(l -> onDetailsClick(listener, l));
            v.setVisibility(View.GONE);
        } else if (!Control.isMobileBuild()) {
            v.setOnClickListener(l -> onLinkClick(listener, l));
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.X0;
    }

    public final void onLinkClick(LinkListener listener, View l) {
        // Passes this dialog and a fixed URL to the listener, which is left to open it.
        listener.onLinkOpen(this, "https://www.tradingfirm.example/en/index.php?f=2225");
    }

    public final void onDetailsClick(LinkListener listener, View l) {
        // The details label goes to the listener's cancel callback, not to onLinkOpen.
        listener.onCancel(this);
    }

}
