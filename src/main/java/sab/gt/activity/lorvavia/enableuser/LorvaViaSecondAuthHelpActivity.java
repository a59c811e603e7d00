/*
 * Shows a help screen about second authentication in a host fragment. The fragment's controller
 * only creates LorvaViaSecondAuthHelpFragment and reports this activity's transaction prefix; its
 * model is null and its refresh and pause hooks do nothing. The screen may always be shown.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;

import app.lorvavia.LorvaViaModel;
import lorvavia2.LorvaViaChildFragmentController;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaSecondAuthHelpActivity extends LorvaViaActivity<LorvaViaSecondAuthHelpActivity.LorvaViaSecondAuthHelpHostFragment>
{
    /**
     * Registered once when the class loads, so every controller instance shares the same prefix.
     */
    private final static String TRANSACTION_PREFIX = LorvaViaModel.registerId("SAHLP");

    @Override
    public LorvaViaSecondAuthHelpHostFragment createHostFragment()
    {
        return new LorvaViaSecondAuthHelpHostFragment();
    }

    public static String getTransactionPrefix()
    {
        return TRANSACTION_PREFIX;
    }

    /**
     * It is always allowed to show the screen
     * @return true if fragment should be shown
     */
    @Override
    public boolean allowedToShow()
    {
        return true;
    }

    public static class LorvaViaSecondAuthHelpHostFragment
            extends LorvaViaHostFragment<LorvaViaChildFragmentController, LorvaViaModel>
    {

        @Override
        public LorvaViaChildFragmentController createController(Bundle savedInstanceState, int controllerId)
        {
            // Passes the saved state and controller id straight through to the base controller.
            return new LorvaViaChildFragmentController(savedInstanceState, this, controllerId)
            {
                @Override
                public LorvaViaSecondAuthHelpFragment createScreenFragment()
                {
                    return new LorvaViaSecondAuthHelpFragment();
                }

                @Override
                public void refreshUi()
                {

                }

                @Override
                public String getTransactionPrefix()
                {
                    // Delegates to the static getter so the controller and the activity report one
                    // prefix.
                    return LorvaViaSecondAuthHelpActivity.getTransactionPrefix();
                }

                @Override
                public void onPauseInternal()
                {

                }

                @Override
                public LorvaViaModel createModel()
                {
                    return null;
                }
            };
        }


    }
}
