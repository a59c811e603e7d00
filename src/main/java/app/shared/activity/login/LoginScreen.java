/*
 * Extends the demo-login UI provider with what login flows need from a screen: activity access,
 * view lookup, starting login, tooltips, background tint and paid-login handling. Region selection
 * defaults to doing nothing.
 */
package app.shared.activity.login;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import sab.gt.shared.ui.tooltip.Tooltip;

public interface LoginScreen extends DemoLoginLogic.UiProvider {

    default void showRegionSelector() {

    }
    boolean isFullAccessLogin();
    Activity getActivity();
    FragmentActivity getFragmentActivity();
    <T extends View> T findViewById(int id);
    void startLogin();
    void applyBackgroundColorFilter(boolean color);
    void showTooltip(Tooltip tooltip, View view);
    void onPaidLoginClick(LoadedTokenDataList loadedTokenDataList);

}
