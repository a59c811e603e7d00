package ibkeyhost;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import app.key.KeyErrorInfo;
import oca.OcaFragments;

import java.util.Map;

/**
 * What the authenticator and money-movement screens need from the app (app.client.PlatformBridge2
 * implements it).
 */
public interface LorvaViaHost {
    /** The screens of the money-movement (OCA) flows. */
    OcaFragments getOcaFragments();

    /** The message the app shows for an authenticator error. */
    KeyErrorInfo createErrorInfo(KeyCallbackError error);

    /** The user may move money out of the account. */
    boolean hasOutboundFinancialRight();

    /** A new device accessor for the authenticator client. */
    IPlatformAccessor createPlatformAccessor();

    boolean isCountryOverrideEnabled();

    /** The label the app shows for a phone type. */
    String getPhoneTypeLabel(PhoneType phoneType);

    /** The tag of the pending seamless-login request. */
    String getRequestTag();

    /** Records the time of a seamless login. */
    void setSeamlessTimestamp();

    /** Deposits are allowed; otherwise the app shows why not. */
    boolean allowDepositOrShowDialog();

    /** Starts a deposit, or shows why it cannot be made. */
    void depositOrShowDialog(Activity activity);

    /** Opens the currency conversion sheet (or a dialog when it cannot be used). */
    void convertCurrency(FragmentManager supportFragmentManager, Activity activity, String defaultCurrency);

    /** The device's country code (the override when one is set). */
    String getCountryCode();

    /** The second-factor type names (login.LoginProcessor.buildAuthMethodMap). */
    Map buildAuthMethodMap();
}
