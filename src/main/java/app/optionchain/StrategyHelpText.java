package app.optionchain;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import sab.gt.app.R;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;

/**
 * Holds the short and expanded strategy help strings for one LinkTextView and swaps between them
 * as the selection count changes.
 */
public class StrategyHelpText {

    public final CharSequence helpText;
    public final CharSequence expandedHelpText;
    public boolean showingShortText;
    public final LinkTextView textView;


    public StrategyHelpText(LinkTextView sessionHelp, final View.OnClickListener listener) {
        this.textView = sessionHelp;
        // Both strings are resolved once here, so a locale change after construction is not picked
        // up.
        helpText = AndroidResources.getString(R.string.STRATEGY_BUILDER_HELP_1);
        expandedHelpText = BaseUIUtil.htmlToSpanned(AndroidResources.getString(R.string.STRATEGY_BUILDER_HELP_2));
        sessionHelp.setText(helpText);

        // Link taps are forwarded to the caller's listener with the text view as the clicked view.
        sessionHelp.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                listener.onClick(textView);
            }
        }, true);
        // Matches the short text set above, so the first updateHelpText call with a count of zero
        // or less changes nothing.
        showingShortText = true;
    }

    /**
     * Update the strategy help text based on whether items have been selected or not:
     * the short text while nothing is selected, the expanded text otherwise.
     *
     * @param count count of selected items
     */
    public void updateHelpText(int count) {
        // Zero or negative counts both mean nothing is selected.
        boolean showShortText = count <= 0;
        // The text is reset only on a real change, so repeated calls with the same state do not
        // rebind the view.
        if (showingShortText != showShortText) {
            showingShortText = showShortText;
            if (showingShortText) {
                textView.setText(helpText);
            } else {
                textView.setText(expandedHelpText, TextView.BufferType.SPANNABLE);
            }
        }
    }

}
