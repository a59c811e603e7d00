/*
 * Renders the welcome screen from a button bit set stored in its arguments by createBundle. Both
 * onCreateViewGuarded and onViewCreatedGuarded read the same flags. The first shows or hides the
 * sign-up, trade, bottom-panel and logo-tap controls. The second creates the optional entry-point
 * controller. Every click is forwarded to m_listener, which the controller sets and which may be
 * null, so each handler checks it. The entry-point controller is created when the view is created,
 * resumed with the fragment, and stopped on back press or view destruction.
 */
package sab.gt.activity.image;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;

import control.Control;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.activity.login.LorvaViaEntryPointController;
import sab.gt.app.R;
import app.shared.persistent.AppConfig;
import app.shared.ui.TwsToolbar;
import app.shared.util.LinksUtils;
import sab.gt.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;

import app.signup.TwsSignupListener;

import app.root.UiHelper;

public class WelcomeFragment
    extends
        LorvaViaBaseFragment
{
    /**
     * Bundle key for the button bit set, shared by createBundle and both view callbacks.
     */
    private static final String
        BUTTON_FLAGS = "WelcomeFragment.buttonFlags";

    /**
     * Each flag is a distinct bit (1, 2, 4, 8, 16, 32), so they combine with | and are tested with
     * &.
     */
    public static final int
        IB_KEY = 1,
        SIGN_UP = 1 << 1,
        TRADE = 1 << 2,
        CONTACT_US = 1 << 3,
        TRY_DEMO = 1 << 4,
        WHY_IB = 1 << 5
    ;

    private LorvaViaEntryPointController
        m_lorvaViaEntryPointController;
    private TwsSignupListener
        m_listener;

    private void
    initBottomButtonsPanel(
          ViewGroup root
        , ViewStub vs
        , int buttonFlags )
    {
        // Creates one slot per visible button in a layout with exactly that many slots, then fills
        // the slots in a fixed order: contact us, then demo, then why. For example, CONTACT_US |
        // WHY_IB gives two slots, with contact us in firstButton and why in secondButton.
        boolean
              contactUsVisible = (buttonFlags & CONTACT_US) > 0
            , tryTheDemoVisible = (buttonFlags & TRY_DEMO) > 0
            , whyIBVisible = (buttonFlags & WHY_IB) > 0
        ;

        int buttonsCount = 0;
        if( tryTheDemoVisible )
            ++buttonsCount;
        if( contactUsVisible )
            ++buttonsCount;
        if( whyIBVisible )
            ++buttonsCount;

        int[] ids;
        if( buttonsCount == 0 ) {
            // With no buttons the stub is removed from the root, so the panel takes no space.
            root.removeView( vs );
            return;
        } else if( buttonsCount == 1 ) {
            vs.setLayoutResource( R.layout.welcome_fragment_bottom_1btn );
            ids = new int[] { R.id.firstButton };
        } else if( buttonsCount == 2 ) {
            vs.setLayoutResource( R.layout.welcome_fragment_bottom_2btn );
            ids = new int[] { R.id.firstButton, R.id.secondButton };
        } else {
            vs.setLayoutResource( R.layout.welcome_fragment_bottom_3btn );
            ids = new int[] { R.id.firstButton, R.id.secondButton, R.id.thirdIbButton };
        }

        // The layout resource has to be set before inflating, because the stub is replaced by the
        // chosen layout.
        View buttonsPanel = vs.inflate();
        int curId = 0;
        TextView button;
        if( contactUsVisible ) {
            // curId advances once per visible button and the id array has one entry per counted
            // button, so the indexes never run past the array.
            button = buttonsPanel.findViewById( ids[ curId++ ] );
            button.setText( R.string.CONTACT_US );
            button.setOnClickListener( v -> {
                if( m_listener != null )
                    m_listener.onContactUs();
            } );
        }
        if( tryTheDemoVisible ) {
            button = buttonsPanel.findViewById( ids[ curId++ ] );
            // The label reads as a return to the demo if the last login was a demo login.
            button.setText( AppConfig.instance.getLastLoginIsDemo()
                ? R.string.RETURN_TO_THE_DEMO
                : R.string.TRY_THE_DEMO );
            button.setOnClickListener( v -> {
                if( m_listener != null )
                    m_listener.onBack();
            } );
        }
        if( whyIBVisible ) {
            button = buttonsPanel.findViewById( ids[ curId++ ] );
            button.setText( AndroidResources.getFormattedString(
                  R.string.WHY_INTERACTIVE_BROKERS_3
                , "${companyNameLocal}" ) );
            button.setOnClickListener( v -> {
                if( m_listener != null )
                    m_listener.onNext();
            } );
        }
    }

    @Override
    public int
    getThemeOverlayId(
        Context context )
    {
        return 0;
    }

    public void
    onBackPressed() {
        // The controller is nulled after stopping, so a later back press or onDestroyViewGuarded
        // does not stop it twice.
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.stopListening();
            m_lorvaViaEntryPointController = null;
        }
    }

    @Override
    public void
    onCreateGuarded(
        Bundle savedInstanceState )
    {
    }

    @Override
    public View
    onCreateViewGuarded(
          LayoutInflater inflater
        , ViewGroup container
        , Bundle savedInstanceState )
    {
        ViewGroup content = (ViewGroup)inflater.inflate(
              R.layout.welcome_fragment
            , container
            , false );

        // Expects arguments built by createBundle; a missing key reads as 0, which hides sign-up,
        // trade and the whole bottom panel.
        int buttonsFlags = getArguments().getInt( BUTTON_FLAGS, 0 );

        final boolean
            isMobileBuild = Control.isMobileBuild()
        ;

        View companyLogoLayout = UiHelper.inflateLogoView( (ViewStub)content.findViewById(R.id.companyLogoStub) );
        TextView companyNameView = companyLogoLayout.findViewById( R.id.companyName );
        // Non-mobile builds show a fixed product name; mobile builds show the app name and toggle
        // the motto from a resource flag.
        if( !isMobileBuild ) {
            if( companyNameView != null )
                companyNameView.setText( "Acme Broker Terminal" );
        } else {
            if( companyNameView != null )
                companyNameView.setText( Control.getAppName() );
            UiHelper.setVisibleOrGone( content.findViewById( R.id.companyMotto ),
                getResources().getBoolean( R.bool.show_company_motto_wl ) );
        }
        // Logo taps reach the controller's onRetry only when IB_KEY is set.
        if( (buttonsFlags & IB_KEY) > 0 ) {
            companyLogoLayout.setOnClickListener( (v) -> {
                if( m_listener != null )
                    m_listener.onRetry();
            } );
        }
        // The separator copies the motto's visibility, so on non-mobile builds it follows the
        // layout's default motto state.
        content.findViewById( R.id.separatorRectangle ).setVisibility(
            content.findViewById( R.id.companyMotto ).getVisibility() );

        vsBottomButtonsPanel:
        {
            initBottomButtonsPanel( content,
                content.findViewById( R.id.bottomButtonsPanel ), buttonsFlags );
        }

        View btn = content.findViewById( R.id.signUpButton );
        if( (buttonsFlags & SIGN_UP) > 0 ) {
            btn.setVisibility( View.VISIBLE );
            btn.setOnClickListener( (v) -> {
                if( m_listener != null )
                    m_listener.onSignupTypeChosen( LinksUtils.TwsSignupType.Universal );
            } );
        } else {
            btn.setVisibility( View.GONE );
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        final String signupSheetTag = TwsSignupBottomSheetDialogFragment.class.getSimpleName();
        TwsSignupBottomSheetDialogFragment sheet;
        // A sign-up sheet already in the fragment manager, found by its class-name tag, is given
        // the current m_listener so its choice reaches this screen's listener.
        if( (sheet = (TwsSignupBottomSheetDialogFragment)fm.findFragmentByTag( signupSheetTag ))
                != null )
        {
            sheet.signupListener( m_listener );
        }
        btn = content.findViewById( R.id.tradeButton );
        if( (buttonsFlags & TRADE) > 0 ) {
            btn.setVisibility( View.VISIBLE );
            btn.setOnClickListener( (v) -> {
                if( m_listener != null )
                    m_listener.onSubmit();
            } );
        } else {
            btn.setVisibility( View.GONE );
        }

        TwsToolbar toolbar = content.findViewById( R.id.twsToolbar0 );
        // The overflow icon builds the activity's options menu only for BaseActivity hosts.
        toolbar.findViewById( R.id.vertical_ellipsis_icon_id ).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void
                onClick( View v ) {
                    final Activity a = getActivity();
                    if( a instanceof BaseActivity )
                        a.onCreateOptionsMenu( null );
                }
            } );
        return content;
    }

    @Override
    public void
    onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        if( m_lorvaViaEntryPointController != null ) {
            m_lorvaViaEntryPointController.stopListening();
            m_lorvaViaEntryPointController = null;
        }
    }

    @Override
    public void
    onResumeGuarded() {
        super.onResumeGuarded();
        // Passes the resume to the entry-point controller, which exists only when IB_KEY was set.
        if( m_lorvaViaEntryPointController != null )
            m_lorvaViaEntryPointController.onResume();
    }

    @Override
    public void
    onViewCreatedGuarded(
          View view
        , Bundle savedInstanceState ) throws JSONException
    {
        super.onViewCreatedGuarded( view, savedInstanceState );
        int buttonsFlags = getArguments().getInt( BUTTON_FLAGS, 0 );
        lorvaVia:
        {
            // The entry-point controller is created only for IB_KEY, hosted through the child
            // fragment manager in the holder view, and receives the saved state for restoration.
            if( (buttonsFlags & IB_KEY) > 0 ) {
                m_lorvaViaEntryPointController = new LorvaViaEntryPointController(
                    savedInstanceState
                    , requireContext()
                    , getChildFragmentManager()
                    , R.id.lorvaViaEntryPointFragmentHolder );
            }
        }
    }

    public void
    setOnWelcomeFragmentListener(
        TwsSignupListener listener )
    {
        m_listener = listener;
    }

    /**
     * Builds the arguments this fragment reads; the flags are fixed when the bundle is built.
     */
    public static Bundle
    createBundle( int buttonFlags ) {
        final Bundle b = new Bundle();
        b.putInt( BUTTON_FLAGS, buttonFlags );
        return b;
    }
}
