/*
 * Declares what an order view needs from its hosting screen: the activity, either directly or
 * through getActivityIfSafe, view lookup by id, the content view group and binding an account.
 */
package app.shared.activity.orders;

import account.Account;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface OrderViewHost {

    Activity getActivity();

    Activity getActivityIfSafe();

    View findViewById(int operatingEquivalents);

    ViewGroup contentView();

    void bindAccount(Account from);
}
