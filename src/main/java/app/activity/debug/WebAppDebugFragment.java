/*
 * Debug screen that points the REST web app at a typed URL and mirrors two logs into an on-screen
 * view. After the base view setup, the fragment wires an SSO checkbox, a load button, a collapsed
 * bottom sheet and a clear button. It attaches a red TextViewLogger to the web app processor's
 * logger and a blue one to the subscription's logger; both are given this fragment as their
 * LogAppender. The subscription holds the URL and the SSO choice in its WebAppParams, starting
 * with SSO skipped. It builds URLs with DebugUrlLogic, which turns off the extra query parameters
 * and supplies a fallback base URL before composing.
 */
package app.activity.debug;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;

import text.CoreUtils;
import text.Logger;
import utils.ListeningLogger;

import org.json.JSONException;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import webdriver.WebAppType;

/**
 * Debug screen that loads an entered URL into the REST web app and shows its log.
 */
public class WebAppDebugFragment extends RestWebAppFragment<WebAppDebugFragment.WebAppDebugSubscription>
    implements LogAppender
{
  /**
   * The two loggers differ only in colour; each gets this fragment as its LogAppender and is
   * attached to a logger in onViewCreatedGuarded.
   */
  private final Logger m_textViewLoggerRed;
  private final Logger m_textViewLoggerBlue;

  private TextView m_logView;

  public
  WebAppDebugFragment()
  {
    super();

    m_textViewLoggerRed = new TextViewLogger(this, Color.RED);
    m_textViewLoggerBlue = new TextViewLogger(this, Color.BLUE);

  }

  @Override
  public WebAppType
  webappType()
  {
    return WebAppType.RestApi_JSI;
  }

  @Override
  public int
  getWebDrivenLayout()
  {
    return R.layout.web_driven_layout_debug;
  }

  @Override
  public boolean handlesSSO()
  {
    // Reads the subscription's current params. Because newSubscriptionInstance starts with SSO
    // skipped, this reports false until the SSO checkbox is ticked.
    return getOrCreateSubscription().isSsoEnabled();
  }

  @Override
  public void
  onViewCreatedGuarded (@NonNull View v, @Nullable final Bundle savedInstanceState)
    throws JSONException
  {
    super.onViewCreatedGuarded (v,
                                savedInstanceState);

    // Each click copies the checkbox state into the params: checked clears the skip flag,
    // unchecked sets it.
    final WebAppDebugSubscription s = getOrCreateSubscription();
    ((CheckBox) v.requireViewById (R.id.SSOCheckBox)).setOnClickListener ( (a) -> s.setSsoEnabled (((CheckBox) v.requireViewById (R.id.SSOCheckBox)).isChecked()) );

    v.requireViewById (R.id.loadURLButton)
     .setOnClickListener ( (l) -> {
       final Editable text = ((TextInputEditText) v.requireViewById (R.id.urlText)).getText();
       // Null or empty text is ignored. The text is not trimmed, so spaces reach loadUrl as typed.
       if (text == null) return;

       final String url = text.toString();
       if (url.isEmpty()) return;

       // loadUrl only updates the base URL in the params; reload is what shows the new page.
       s.loadUrl (url);
       s.reload();
     });

    BottomSheetBehavior<LinearLayout> bsh = BottomSheetBehavior.from (
            (LinearLayout)requireViewById(R.id.bottom_sheet));
    // The log sheet starts collapsed.
    bsh.setState(BottomSheetBehavior.STATE_COLLAPSED);

    m_logView = v.requireViewById (R.id.log);

    // Processor messages appear in red and the subscription's own messages in blue.
    webAppProcessor().getLogger().listeners.add (m_textViewLoggerRed);

    getOrCreateSubscription().subscriptionLogger ().listeners.add (m_textViewLoggerBlue);

    requireViewById (R.id.clearLog).setOnClickListener( (l) -> clearLog());

  }

  @Override
  public void appendToLog (String text, int mc)
  { if (m_logView != null)
    { LogAppender.
        appendOnUiThread (m_logView,
                          text, true,
                          mc);
    }
  }

  public void
  clearLog()
  { if (m_logView != null)
      m_logView.setText ("");

  }

  @Override public String toString () {
    return "WebApp Debug";
  }

  @Override
  public WebAppDebugSubscription
  newSubscriptionInstance (BaseSubscription.SubscriptionKey key,
                           WebAppParams params)
  {

    // Null params are replaced by defaults so the skip flag can be set below.
    if (params == null) {
      params = new WebAppParams();
    }

    // Every new debug subscription starts with SSO skipped, whatever the passed params said; the
    // checkbox can turn it back on.
    params.setSkipSsoAuthentication (true);

    return new WebAppDebugSubscription(key, params);
  }

  public static class WebAppDebugSubscription extends RestWebAppSubscription
  {
    /** The subscription's log, which the fragment also shows (in blue). */
    private final ListeningLogger m_logger = new ListeningLogger ("WebAppDebugSubscription");

    /**
     * logger() and subscriptionLogger() return the same instance. The second is typed as
     * ListeningLogger so the fragment can add listeners.
     */
    @Override
    public Logger
    logger()
    {
      return m_logger;
    }

    public ListeningLogger
    subscriptionLogger()
    {
      return m_logger;
    }
    public
    WebAppDebugSubscription (BaseSubscription.SubscriptionKey key, WebAppParams params)
    {
      super (key,
             params);

    }

    @Override
    public RestWebAppUrlLogic
    createUrlLogic()
    {

      return new DebugUrlLogic();
    }

    public void
    setSsoEnabled (boolean enabled)
    { getWebAppParams().setSkipSsoAuthentication (!enabled);

    }

    public boolean
    isSsoEnabled()
    { return !getWebAppParams().isSkipSsoAuthentication();

    }

    public void loadUrl (String url)
    {
      final Uri inputUri = Uri.parse (url);
      // default to https when no scheme was entered
      final Uri returnUri = CoreUtils.isEmpty (inputUri.getScheme())
                            ? Uri.parse ("https://" + url)
                            : inputUri;

      WebAppParams params = getWebAppParams();
      // Only the stored base URL changes; nothing loads until the subscription reloads.
      params.setBaseUrl(returnUri.toString());

    }

    @Override
    public String
    loggerName()
    {
      return "WebAppDebugSubscription";
    }

    /**
     * Turns off every extra query parameter so the loaded URL is the entered one, apart from
     * optional SSO params. (The flags without @Override name parameters RestWebAppUrlLogic does not
     * add.)
     */
    public
    class DebugUrlLogic extends RestWebAppUrlLogic
    {
      public DebugUrlLogic()
      {
        super(getRawParams(),
              WebAppDebugSubscription.this);

      }

      @Override
      public boolean
      requiresSsoParams()
      {
        // SSO parameters are requested only when params exist and SSO is not skipped, which ties
        // them to the checkbox.
        return m_params != null && ! m_params.isSkipSsoAuthentication();

      }

      @Override
      public boolean
      addScreenSize()
      {
        return false;
      }

      @Override
      public boolean
      addSessionId()
      {
        return false;
      }

      public boolean
      addSymbol()
      {
        return false;
      }

      @Override
      public boolean
      addTimeZone()
      {
        return false;
      }

      @Override
      public boolean
      addUserId()
      {
        return false;
      }

      public boolean
      addPaperTradingFlag()
      {
        return false;
      }

      @Override
      public boolean
      addAccountId()
      {
        return false;
      }

      @Override
      public boolean
      addClientType()
      {
        return false;
      }

      @Override
      public boolean
      addOrientation()
      {
        return false;
      }

      @Override
      public boolean
      addExchange()
      {
        return false;
      }

      @Override
      public boolean
      addBuildType()
      {
        return false;
      }

      @Override
      public boolean
      addDarkModeFlag()
      {
        return false;
      }

      public boolean
      addMarketDataFlag()
      {
        return false;
      }

      public boolean
      addBaseCurrency()
      {
        return false;
      }

      @Override
      public boolean
      addColorTheme()
      {
        return false;
      }

      @Override
      public boolean
      addContractId()
      {
        return false;
      }

      @Override
      public boolean
      addAppVersion()
      {
        return false;
      }

      @Override
      public boolean
      addNavigationMode()
      {
        return false;
      }

      public boolean
      addEntitlements()
      {
        return false;
      }

      public boolean
      addCookies()
      {
        return false;
      }

      public boolean
      addReferrer()
      {
        return false;
      }

      public boolean
      addFeatureFlags()
      {
        return false;
      }

      @Override
      public boolean
      addDeviceId()
      {
        return false;
      }

      public boolean
      addOrderId()
      {
        return false;
      }

      @Override
      public
      RestWebAppUrlLogic.UrlParamInjectMethod urlParamInjectMethod()
      {
        return null;

      }

      @Override
      public boolean
      addPlatform()
      {
        return false;
      }

      @Override
      public boolean
      addLocale()
      {
        return false;
      }

      @Override
      public boolean
      addRegion()
      {
        return false;
      }

      @Override
      public boolean
      addFontScale()
      {
        return false;
      }

      @Override
      public boolean
      addDeviceType()
      {
        return false;
      }

      @Override
      public boolean
      addLanguage()
      {
        return false;
      }

      public boolean
      addAccountType()
      {
        return false;
      }

      @Override
      public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams sso_params) throws URLComposeException
      {
        // fall back to a placeholder base URL when none is set
        if (m_params != null) {
          // When no base URL was entered, the placeholder is written into the params themselves
          // and stays there until loadUrl replaces it. With null params the base class composes
          // the URL as is.
          m_params.setBaseUrl(m_params.getBaseUrl() != null ? m_params.getBaseUrl() : "https://example.com");
        }
        return super.composeUrl(sso_params);
      }

    }

  }

}
