/*
 * Builds the new-password host fragment from the view intent that started this activity, passing
 * along a session ID. The ID is the intent URI's path minus a leading '/', e.g. "/s42" becomes
 * "s42"; any other non-empty path is used as it is, with a warning. An intent without ACTION_VIEW
 * is logged and the activity is finished, yet a fragment is still returned, with a null session
 * ID. The activity asks to run in its own task.
 */
package sab.gt.activity.lorvavia.newpassword;

import android.content.Intent;
import android.os.Bundle;

import sab.gt.activity.lorvavia.LorvaViaActivity;

import utils.MessageUtils;

public class LorvaViaNewPasswordActivity extends LorvaViaActivity<LorvaViaNewPasswordHostFragment> {

    @Override
    public LorvaViaNewPasswordHostFragment createHostFragment() {
        String sessionId = null;
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            sessionId = getIntent().getData().getPath();
            if ((!sessionId.isEmpty()) && (sessionId.charAt(0) == '/')) {
                sessionId = sessionId.substring(1);
            } else {
                LorvaViaActivity.LOG.warning("LorvaViaNewPasswordActivity is started and received \"path\" ("
                        + sessionId + ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
        } else {
            MessageUtils.logError("LorvaViaNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            // finish() does not return early, so the fragment below is still created, holding a
            // null ID.
            finish();
        }
        LorvaViaNewPasswordHostFragment fragment = new LorvaViaNewPasswordHostFragment();
        Bundle args = LorvaViaNewPasswordHostFragment.createBundle(sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }
}
