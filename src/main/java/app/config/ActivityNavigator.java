package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.shared.util.DirectDebitUtils;

/**
 * Navigation helpers; canNavigate lets callers check a target first.
 */
public interface ActivityNavigator {
    boolean canNavigate(Activity dest);
    void showFragment(Fragment from, boolean animate);
    Intent createIntent(Context ctx);

    Intent createDirectDebitIntent(
            Context ctx,
            DirectDebitUtils.DirectDebitTransaction txn);

    void openWithFlags(
            Context ctx,
            boolean newTask,
            boolean clearTop);

    /**
     * Opens direct debits for a transaction from the given activity.
     */
    void openDirectDebits(
            Activity from,
            DirectDebitUtils.DirectDebitTransaction txn);
}
