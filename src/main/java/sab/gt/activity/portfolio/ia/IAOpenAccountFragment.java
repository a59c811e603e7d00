package sab.gt.activity.portfolio.ia;

import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

/**
 * Controller fragment for displaying site for opening account
 */

public class IAOpenAccountFragment extends Gen2WebViewFragment {
    /**
     * Back on the loaded web app returns HIDDEN, the fragment's own back handling.
     */
    @Override
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.HIDDEN;
    }    
}
