/*
 * Drives the welcome screen. Static helpers compute a bit set of visible buttons that
 * WelcomeFragment receives through its arguments bundle. The controller binds itself as the
 * fragment's listener and routes each button to an action: Trade and a cancelled sign-up open the
 * login activity, Try Demo starts a demo login with this controller as the UI provider, Contact us
 * opens a URL, Why opens a page or a mobile login, and repeated logo taps open login options.
 * Dialogs and toasts requested by the demo login go through the host fragment's activity.
 */
package sab.gt.activity.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.compat.AndroidResources;

import control.AllowedFeatures;
import control.Control;

import lorvavia2.LorvaViaChildFragmentController;

import sab.gt.activity.config.LoginOptionsActivity;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.activity.signup.TwsSignUpActivity;
import sab.gt.app.R;
import app.shared.activity.login.DemoLoginLogic;
import app.shared.activity.login.DemoLoginPanel;
import shared.app.Analytics;
import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import app.shared.persistent.MiscUrlStorage;
import app.shared.ui.component.UrlLauncher;
import app.shared.util.LinksUtils;
import app.shared.util.RequestCodes;

import app.lorvavia.WelcomeSession;

import app.signup.TwsSignupListener;

import text.CoreUtils;

import utils.TapCounter;

public class WelcomeController
    extends
        LorvaViaChildFragmentController
    implements
          TwsSignupListener
        , DemoLoginLogic.UiProvider
{
    public static int
    buildButtonFlags() {
        // Flags are rebuilt from the current build type and config on every call. Example for a
        // non-CN, non-mobile build with no sign-up, no free trial and an empty contact URL:
        // TRADE(4) | TRY_DEMO(16) | WHY_IB(32) = 52.
        boolean isCnBuild = AllowedFeatures.isCnBuild();
        boolean isMobileBuild = Control.isMobileBuild();

        // Sign up
        int buttonsFlags = DemoLoginPanel.isDemoRegisterAllowed( isCnBuild, isMobileBuild )
            ? WelcomeFragment.SIGN_UP
            : 0;

        // trading
        buttonsFlags |= WelcomeFragment.TRADE;

        // free trial
        buttonsFlags |= DemoLoginPanel.canShowFreeTrialBanner( isCnBuild, isMobileBuild )
            ? (WelcomeFragment.CONTACT_US | WelcomeFragment.TRADE)
            : 0;

        // "Contact US" becomes visible when contact_us_url is not empty
        buttonsFlags |= !CoreUtils.hasContent( getContactUsUrl() )
            ? 0
            : WelcomeFragment.CONTACT_US;

        // TRY_DEMO is dropped only on a mobile build whose demo is not read-only; every non-mobile
        // build gets it.
        buttonsFlags |= isMobileBuild && !MiscUrlStorage.isReadOnlyDemo()
                ? 0
                : WelcomeFragment.TRY_DEMO;

        // WHY_IB needs a non-CN build and, on mobile builds, also a non-blank overview URL.
        buttonsFlags |= !isCnBuild &&
                ( !isMobileBuild
                    || CoreUtils.isNotBlank( "https://www.acme-broker.example/en/platform/overview" ) )
            ? WelcomeFragment.WHY_IB
            : 0;

        return buttonsFlags;
    }

    public static boolean
    hasVisibleButtons() {
        // TRADE is masked out because buildButtonFlags always sets it, so a nonzero result means
        // at least one other button; for 52 this gives 48.
        return (buildButtonFlags() & ~WelcomeFragment.TRADE) != 0;
    }

    public TapCounter
        m_loginOptionsRetriever;

    @Override
    public void
    onHostActivityResult(
          int requestCode
        , int resultCode
        , Intent data )
    {
        super.onHostActivityResult( requestCode, resultCode, data );
        done:
        if( requestCode == RequestCodes.SIGN_UP && resultCode == Activity.RESULT_CANCELED ) {
            BaseStartupActivity.startLoginActivity( getHost().requireActivity(), true );
        }
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult
    handleBackPressed() {
        WelcomeFragment fragment = (WelcomeFragment)getFragment();
        // Lets the fragment stop its entry-point controller before the default back handling
        // decides the result.
        if( fragment != null )
            fragment.onBackPressed();
        return super.handleBackPressed();
    }

    @Override
    public void
    onBack() {
        log.debug( "Welcome screen: \"Try Demo\" pressed" );
        // Fired by the fragment's Try Demo button; this controller is passed as the UI provider
        // for the demo login's dialogs and toasts.
        DemoLoginLogic.startDemoLogin( null, this );
    }

    @Override
    public void
    onNext() {
        // Fired by the Why button: mobile builds log in with the overview URL, other builds open
        // the why-us page.
        if( Control.isMobileBuild() ) {
            BaseClient.getInstance().loginWithUser( "https://www.acme-broker.example/en/platform/overview" );
        } else {
            LinksUtils.openWhyUsPage();
        }
    }

    public void onCancel() {}

    @Override
    public String
    getTransactionPrefix() {
        return WelcomeSession.tag;
    }

    @Override
    public void
    onPauseInternal() {}

    /** The welcome screen shows no model state, so there is nothing to refresh (as in the Impact welcome controller). */
    @Override
    public void
    refreshUi() {}

    @Override
    public void
    onSubmit() {
        log.debug( "Welcome screen: Trade pressed" );
        // The welcome-screen flag is stored before the login activity starts.
        AppConfig.instance.setRtaoWelcomeScreen( true );
        BaseStartupActivity.startLoginActivity( getHost().requireActivity(), true );
    }

    @Override
    public void
    onContactUs() {
        showContactUs();
    }

    /** Opens the contact-us page (the welcome screen's and the config menu's "Contact us"). */
    public void
    showContactUs() {
        String contactUsUrl = getContactUsUrl();
        // An empty contact-us resource falls back to the bundled help page; buildButtonFlags uses
        // the same check for the Contact us button.
        UrlLauncher.openUrl( getHost().requireContext(),
            !CoreUtils.hasContent(contactUsUrl)
                ? "lorvavia://auto_help.html"
                : contactUsUrl );
    }

    @Override
    public void
    onSignupTypeChosen(
        LinksUtils.TwsSignupType signupType ) {
        startSignUpForResult( signupType );
    }

    @Override
    public void
    onFragmentAttached(
          Fragment fragment
        , Bundle savedInstanceState ) {
        bindFragment( (WelcomeFragment)fragment, savedInstanceState );
    }

    @Override
    public void
    onRetry() {
        // Opens the login options after repeated taps on the logo
        if( m_loginOptionsRetriever == null ) {
            // The counter is created on the first tap and reused, so taps accumulate across calls
            // instead of restarting each time.
            m_loginOptionsRetriever = new TapCounter(
                  5
                , () -> startLoginOptions()
                , 2000L
            );
        }
        m_loginOptionsRetriever.registerTap();
    }

    @Override
    public WelcomeFragment
    createScreenFragment() {
        return new WelcomeFragment();
    }

    public static Bundle
    createWelcomeBundle() {
        return WelcomeFragment.createBundle( buildButtonFlags() );
    }

    @Override
    public WelcomeSession
    createModel() {
        // The session model is looked up by this controller's transaction id.
        final WelcomeSession s = getResourceHelper().getSettingsModel( getTransactionId() );
        return s;
    }

    public void
    bindFragment(
          WelcomeFragment fragment
        , Bundle savedInstanceState )
    {
        fragment.setOnWelcomeFragmentListener( this );
    }

    public WelcomeController( Bundle savedState
            , LorvaViaHostFragment host
            , int startedLaunchKey
            , Bundle fragmentCreationParams
    ) {
        super( savedState, host, startedLaunchKey, fragmentCreationParams );
        if( savedState == null ) {
            // Only a fresh start resets the model, and the predicate always answers true; after a
            // restore, the saved model is kept.
            setModel( resetModelIfNeeded( getBaseModel(), (m) -> Boolean.TRUE ) );
        }
    }

    @Override
    public boolean
    showDialog(
          int id
        , Bundle args ) {
        // Both UI-provider callbacks need the host attached, because requireActivity and
        // requireContext throw otherwise.
        return getHost().requireActivity().showDialog( id, args );
    }

    @Override
    public void
    showToast(
          int messageId
        , int num ) {
        // num is passed as the Toast duration.
        Toast.makeText( getHost().requireContext(), messageId, num ).show();
    }

    public static String
    getContactUsUrl() {
        return AndroidResources.getString( R.string.welcome_contact_us_url );
    }

    /**
     * Unlike startSignUpForResult, this variant requests no result, so a cancelled sign-up does
     * not reach onHostActivityResult. The analytics label is "WL" for mobile builds and "IB"
     * otherwise.
     */
    public static void
    startSignUpFlow(
        Activity activity,
        LinksUtils.TwsSignupType signupType ) {
        if( Control.isMobileBuild() ) {
            BaseClient.getInstance().loginWithUser(
                "https://www.acme-broker.example/signup/" );
        } else {
            TwsSignUpActivity.startSignUp( activity, signupType );
        }
        Analytics.trackEvent( Analytics.Event.SIGN_UP, Control.isMobileBuild() ? "WL" : "IB" );
    }

    public final void
    startLoginOptions() {
        // Requires an attached host, since requireContext throws otherwise.
        Fragment f = this.getHost();
        Context c = f.requireContext();
        Intent i = new Intent( c, LoginOptionsActivity.class );
        f.startActivity( i );
    }

    public final void
    startSignUpForResult(
        LinksUtils.TwsSignupType signupType ) {
        if( Control.isMobileBuild() ) {
            BaseClient.getInstance().loginWithUser( "https://www.acme-broker.example/signup/" );
        } else {
            // RequestCodes.SIGN_UP is what onHostActivityResult matches to detect a cancelled
            // sign-up.
            TwsSignUpActivity.startSignUpForResult( getHost(), signupType, RequestCodes.SIGN_UP );
        }
        Analytics.trackEvent( Analytics.Event.SIGN_UP, Control.isMobileBuild() ? "WL" : "IB" );
    }
}
