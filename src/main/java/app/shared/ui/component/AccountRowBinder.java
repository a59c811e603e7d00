package app.shared.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import account.Account;
import control.Control;
import res.StringIds2;
import res.ViewIds;

/**
 * Binds an account drop-down row as the account choosers' collapsed row shows it: the account's
 * display name, or the privacy label for a hidden account while account names are not shown.
 */
public class AccountRowBinder {
    private final Context m_context;

    public AccountRowBinder(Context context) {
        m_context = context;
    }

    public void bind(View row, Account account) {
        TextView name = row.findViewById(ViewIds.ACCOUNT_NAME);
        if (name == null && row instanceof TextView) {
            name = (TextView) row;
        }
        if (name == null) {
            return;
        }
        if (account == null) {
            name.setText("");
            return;
        }
        boolean showName = Control.getInstance().getCacheManager().showAccountNames() || !account.isHidden();
        name.setText(showName ? account.displayName() : m_context.getString(StringIds2.PRIVACY_MODE_LABEL));
        if (name instanceof PrivacyModeTextView) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) name, account);
        }
    }
}
