/*
 * Fragment for the recurring-investment web app. It plugs a named message processor into the
 * generic Gen2 web view fragment and chooses the view state used when back is pressed after the
 * web app has loaded.
 */
package sab.gt.activity.recurringinvesttment;

import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;

public class RecurringInvestmentCreateFragment extends Gen2WebViewFragment {

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        // Once the web app is loaded, a back press reports HIDDEN to the base fragment.
        return ViewState.HIDDEN;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return super.closeOnNavMenuClick();
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new RecurringInvestmentProcessor();
    }

    @Override
    public String loggerName() {
        return "RecurringInvestmentCreateFragment";
    }


    /**
     * An inner class, so each processor is tied to the fragment instance that created it.
     */
    public class RecurringInvestmentProcessor extends Gen2WebappProcessor {

        @Override
        public String getProcessorName() {
            return "RecInvWebappProcessor";
        }

        @Override
        public String buildReceiveScript(String messageJson) {
            // The JSON is inserted verbatim as the argument, so it must be a valid script
            // expression; {"a":1} yields javascript:sendToWebApp({"a":1}).
            return "javascript:sendToWebApp(" + messageJson + ")";
        }
    }
}
