/*
 * Runs one option-chain web app session and relays traffic between the page and the app.
 * onSubscribe destroys any previous OptionChainsWebApp page, loads a new one and registers a new
 * command with Control. onUnsubscribe destroys that page and unregisters the same command, so the
 * optionChains and command fields carry state between the two calls. Incoming messages are
 * filtered by preProcessReceivedData, and page actions go through processUrl. A contract picked on
 * the page reaches onContractSelected, which either returns the conid to the calling activity or
 * opens contract details, depending on the startup mode. The handshake payload is built from the
 * current startParams, which reConfigure can replace before the next handshake.
 */
package app.combo.webapp;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract.state.ContractSelectedParcelable;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.watchlist.QuotePersistentItem;
import control.Control;
import app.activity.base.ActivityHost;
import sab.gt.activity.combo.webapp.WebAppComboFragment;
import app.activity.webdriver.WebDrivenHost;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.trader.shared.options.OptionsUtils;
import app.shared.util.MobileTool;
import ssoserver.RestWebAppSsoParamsMgr;
import text.CoreUtils;
import utils.MessageUtils;
import utils.UrlParams;
import app.contract2.ContractDetailsOpener;
import webdriver.HandshakePayload;
import webdriver.RestWebAppType;
import webdriver.WebDrivenCommand;

/**
 * Combo WebApp subscription class
 *
 */
public class ComboSubscription extends WebDrivenSubscription {
  /**
   * Read by the mode checks, by createContractParcelable and createQuoteItem, and by
   * getWebDrivenHandler; reConfigure swaps it, so later handshakes use the new options.
   */
  public OptionsUtils.ComboStartupOptions startParams;
  public boolean selectionMade = false;
  public OptionChainsWebApp optionChains;
  public WebDrivenCommand command;
  /**
   * One listener per subscription, created with this subscription as its owner.
   */
  public final ActivityStateHost.ActivityActionState disclaimerListener = new DisclaimerListener(this);

  public ComboSubscription(BaseSubscription.SubscriptionKey key, OptionsUtils.ComboStartupOptions startParams) {
    super(key);
    this.startParams = startParams;
  }

  /**
   * Both branches are posted to the UI thread because they finish or start activity screens; in
   * the selection modes the exchange is dropped and only the symbol is returned as the conid.
   */
  public void onContractSelected(String symbol, String exchange){
    switch (startParams.getStartupMode()){
      case SINGLE_SELECTION:
      case MULTIPLE_SELECTION:
        postToUiThread(() -> finishWithConid(symbol));
        break;

      default:
        // Other modes open the chosen contract's details.
        postToUiThread(() -> showQuoteDetails(symbol, exchange));
    }
  }

  public boolean isRolloverMode() {
    return startParams.getStartupMode() == OptionsUtils.ComboWebAppStartupMode.ROLLOVER;
  }

  /**
   * The sec type is BAG when the descriptor has legs and the startup sec type otherwise, and the
   * item's underlying is always set to the startup symbol.
   */
  public ContractSelectedParcelable createContractParcelable(String conidEx, String exch) {
    ContractDescriptor contract = new ContractDescriptor(conidEx);
    SecType st = contract.hasLegs() ? SecType.BAG : startParams.getSecType();
    final ContractSelectedParcelable csp = new ContractSelectedParcelable(createQuoteItem(conidEx, st.getCode()), conidEx, exch);
    final QuotePersistentItem qpi = csp.getQuoteItem();
    qpi.setUnderlying(startParams.getSymbol());
    return csp;
  }

  /**
   * The sec type is filled in only when the item built from the descriptor carries none, using BAG
   * for contracts with legs and the startup sec type otherwise.
   */
  public QuotePersistentItem createQuoteItem(String conidEx, String sectype) {
    final QuotePersistentItem quoteItem = new QuotePersistentItem(new ContractDescriptor(conidEx));
    if(CoreUtils.isEmpty(quoteItem.getSecType())){
      ContractDescriptor contract = quoteItem.getConIdEx();
      SecType st = contract.hasLegs() ? SecType.BAG : startParams.getSecType();
      quoteItem.setSecType(st.getCode());
    }
    return quoteItem;
  }

  public void fillOutgoingMessage(JSONObject payload, JSONObject message) throws JSONException {
    // Every outgoing payload gets the web app version under "V".
    payload.put("V", webAppVersion());
  }

  @Override
  public void onFragmentUnbound(ActivityHost fragment) {
    //empty
  }

  @Override
  public String getWebAppUrl() {
    return null;
  }

  /**
   * Flags that a selection had been made
   *
   */
  public void setSelectionMade(boolean selectionMade){
    this.selectionMade = selectionMade;
  }

  public boolean getSelectionMade(){
    return selectionMade;
  }

  /**
   * The settings the chain page saved last (its "save_settings" action's data, as JSON text), kept
   * while the app runs so a reopened chain starts with them; null before the page saved any.
   */
  private static volatile String localSettings;

  public String getLocalSettings() {
    return localSettings;
  }

  /** The disclaimer shows until a selection was made; a subclass may suppress it. */
  public boolean needsDisclaimer() {
    return !getSelectionMade();
  }

  /** The page asks for more room for its content ("maximize" action): the reply to the page; none here. */
  public String maximizeContent() {
    return null;
  }

  @Override
  public String processUrl(JSONObject json, String action) throws JSONException {
    // For "maximize", the page gets whatever maximizeContent returns, which is null here.
    if ("maximize".equals(action)) {
      return maximizeContent();
    }
    if ("save_settings".equals(action)) {
      // optJSONObject yields null when "data" is missing or is not an object, and that clears the
      // saved settings. Because the field is static, the value is shared by every subscription.
      JSONObject data = json.optJSONObject("data");
      localSettings = data != null ? data.toString() : null;
      return null;
    }
    // Any other action is handled by the base class.
    return super.processUrl(json, action);
  }

  public final void finishWithConid(String conid){
    final Activity activity = activity();
    if(activity != null){
      // The picked conid travels back to the caller as this result extra; when no activity is
      // available, nothing is returned and an error is logged.
      final Intent data = new Intent().putExtra("sab.gt.activity.conidExchange", conid);
      activity.setResult(Activity.RESULT_OK, data);
      activity.finish();
    } else
      logger().err(".showQuoteDetails can't finish activity. Activity is null");
  }

  public void reConfigure(OptionsUtils.ComboStartupOptions start_params){
    startParams = start_params;
    logger().log(String.format(".reConfigure: webAppStartParams=%s)", startParams), true);
  }

  public ActivityStateHost.ActivityActionState getDisclaimerListener() {
    return disclaimerListener;
  }

  @Override
  public HandshakePayload getWebDrivenHandler() {
    return new ComboOptionsRequest(startParams);
  }

  @Override
  public WebDrivenCommand.Type getCommandType() {
    return WebDrivenCommand.Type.COMBO;
  }

  @Override
  public void onSubscribe() {
    webAppReady.set(false);
    // The previous page is destroyed first, so each subscription holds at most one
    // OptionChainsWebApp.
    if (optionChains != null)
      optionChains.destroy();
    optionChains = new OptionChainsWebApp(this);
    optionChains.loadUrl();
    // The command is kept in a field so onUnsubscribe can unset exactly this instance.
    command = newCommand();
    Control.getInstance().setCommand(command);
  }

  @Override
  public String preProcessReceivedData(JSONObject message) {
    try {
      JSONObject data;
      // "P" is read before the type is checked, so a message without a "P" object throws here,
      // even an "HS" message; the exception is logged and null is returned.
      data = message.getJSONObject("P");
      String type = message.getString("T");
      if (logger().extLogEnabled())
        logger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", type, message));
      // "HS" is compared case-sensitively and dropped. "BT" and "PR", in any case, pass their
      // payload through: for example, {"T":"PR","P":{"a":1}} returns {"a":1}. "IN" with an empty
      // payload is dropped silently, and every other type is logged as unexpected and dropped.
      if (CoreUtils.stringsEqual(type, "HS"))
        data = null;
      else if (!MessageUtils.equalsIgnoreCaseSafe(type, "BT") && !MessageUtils.equalsIgnoreCaseSafe(type, "PR")) {
        if (!MessageUtils.equalsIgnoreCaseSafe(type, "IN") || data.length() != 0)
          logger().err(String.format(".preProcessReceivedData: unexpected message type=\"%s\", %s", type, message));
        data = null;
      }
      if (data != null)
        return data.toString();
    } catch (JSONException e) {
      logger().err(".preProcessReceivedData. JSON exception: " + e.getMessage(), e);
    }
    return null;
  }

  public void processMessage(JSONObject message) {
    final WebDrivenHostView subscribee = hostView();
    // When no host view is bound, the message is dropped.
    if (subscribee != null)
      subscribee.sendToWebApp(message.toString());
  }

  /** The contract's details screen (what a pick in the plain chain opens). */
  public void showQuoteDetails(String conidEx, String exchange) {
    final Activity activity = activity();
    // Details can open only from a FragmentActivity; any other activity, or none, just logs an
    // error.
    if (activity instanceof androidx.fragment.app.FragmentActivity) {
      new ContractDetailsOpener().openDetails((androidx.fragment.app.FragmentActivity) activity, conidEx, exchange, false, false);
    } else
      logger().err(".showQuoteDetails no activity");
  }

  @Override
  public String loggerName() {
    return "WebAppComboSubscription";
  }

  @Override
  public void onUnsubscribe() {
    if (optionChains != null) {
      // Clearing the field lets a later onSubscribe create a fresh page. The command is unset
      // before the base class runs its own unsubscribe.
      optionChains.destroy();
      optionChains = null;
    }
    Control.getInstance().unsetCommand(command);
    super.onUnsubscribe();
  }

  /**
   * Option-chains web app page whose URL gets no color theme and no account id, and which does not
   * require SSO.
   */
  public static class OptionChainsWebApp extends RestWebAppInitDataLogic {
    public OptionChainsWebApp(WebDrivenHost activityHost) {
      super(activityHost, RestWebAppType.OPTION_CHAINS, null);
    }

    @Override
    public boolean addColorTheme() {
      return false;
    }

    @Override
    public boolean addAccountId() {
      return false;
    }

    @Override
    public boolean requiresSso() {
      return false;
    }

    @Override
    public StringBuilder composeUrl(final RestWebAppSsoParamsMgr.SsoParams p) throws URLComposeException {
      final StringBuilder result = super.composeUrl(p);
      // Adds "nextGen" and an "tortaRex" flag that depends on whether the feature is
      // supported.
      UrlParams.addParam(result, "nextGen", Boolean.TRUE);
      // The flag's value comes from MobileTool.OPTION_WIZARD.isSupported() at the time the URL is
      // composed.
      UrlParams.addParam(result, "tortaRex", MobileTool.OPTION_WIZARD.isSupported());
      return result;
    }
  }

  /**
   * When an activity becomes available, asks the owner's host fragment to show the disclaimer if
   * that fragment is a WebAppComboFragment. It then calls clearCurrentState whether or not the
   * fragment matched.
   */
  public class DisclaimerListener extends ActivityStateHost.ActivityActionState {
    private final ComboSubscription owner;

    public DisclaimerListener(ComboSubscription owner) {
      super();
      this.owner = owner;
    }

    @Override
    public void onActivity(@NonNull Activity activity) {
      final androidx.fragment.app.Fragment host = owner.hostFragment();
      if (host instanceof WebAppComboFragment) {
        ((WebAppComboFragment) host).showDisclaimerIfNeeded();
      }
      clearCurrentState();
    }
  }
}
