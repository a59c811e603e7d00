/*
 * Drives the screen that closes all positions by turning the OrderFormPanel's contents into an
 * order request and sending it through a CloseAllPositionsSubscription. A request goes out either
 * as a pending submit or as a cost-report preview. The confirm button does not submit by itself:
 * it sends an upgrade broadcast, and the handleUpgradeIntent override of RoRwSwitchLogic performs
 * the submit. The subscription is looked up before one is created. The panel's settings are loaded
 * on resume and saved on pause. Its limit texts round-trip through the saved instance state.
 */
package sab.gt.activity.closeallpositions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.client.SubscriptionManager;
import app.closeall.CloseAllPositionsSubscription;
import app.closeall.InitialResponseListener;
import app.closeall.OrderFormPanel;
import app.compat.AndroidResources;
import app.dialogs.CollapsibleDialog;
import app.model.CostReportMessage;
import app.model.MetaDataRecord;
import app.model.OrderMessage;
import app.activity.base.BaseActivity;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import shared.app.BaseTwsPlatform;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.PermissionsManager;
import control.Control;
import sab.gt.app.R;
import account.Account;
import utils.MessageUtils;
import utils.PrivacyModeSnackbar;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsSubscription>
	implements InitialResponseListener, ConfigMenuProvider
{

	private View m_costReportButton;
	/**
	 * Created in onCreateGuarded; it builds the order request and holds the buy and sell limit
	 * texts that are saved and restored.
	 */
	private OrderFormPanel m_logic;
	private CloseAllPositionsSubscription m_subscription;

	@Override
	public CloseAllPositionsSubscription getSubscription()
	{
		// An existing subscription registered for this activity is reused, and a new one is built
		// from createSubscriptionKey only when none is found.
		if (m_subscription == null)
			m_subscription = locateSubscription();
		if (m_subscription == null)
			m_subscription = new CloseAllPositionsSubscription( createSubscriptionKey());
		return m_subscription;
	}

	/**
	 * Gives the anonymous RoRwSwitchLogic subclass access to the private submit method.
	 */
	public static void sendOrderSubmit(CloseAllPositionsActivity activity)
	{
		activity.transmitOrderSubmitMessage();
	}

	public static void startActivity( BaseActivity baseActivity)
	{
		final Intent intent = new Intent( baseActivity, CloseAllPositionsActivity.class);
		RoRwSwitchLogic.startActivityWithCode( baseActivity, intent, null);
	}

	private void transmitIbkrCostReportMessage() {
		// A null request means the panel could not build an order, so nothing is sent.
		final MetaDataRecord metaData = m_logic.buildOrderRequest();
		if( null != metaData)
			getSubscription().startRequest( OrderMessage.fromOrder( metaData));
	}

	private void transmitOrderSubmitMessage() {
		// Same request building as the cost-report path, but wrapped with OrderMessage.forPending
		// instead of fromOrder.
		final MetaDataRecord metaData = m_logic.buildOrderRequest();
		if( null != metaData) {
			getSubscription().startRequest( OrderMessage.forPending( metaData));
		}
	}

	@Override
	public RoRwSwitchLogic createRoRwSwitchLogic()
	{
		return new RoRwSwitchLogic( this) {
			@Override
			public String getLogTag() {
				return "CloseAllPositionsActivity.RoRwSwitchLogic";
			}

			@Override
			public boolean handleUpgradeIntent(Activity activity, Intent intent) {
				// The base handling wins; only when it does not consume the intent is the order
				// submitted, and the intent is then reported as handled.
				if( super.handleUpgradeIntent(activity, intent))
					return true;

				CloseAllPositionsActivity.sendOrderSubmit( CloseAllPositionsActivity.this);
				return true;
			}
		};
	}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey()
	{
		return SubscriptionManager.closeAllPositionsKey;
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_close_all_positions;
	}

	@Override
	public Dialog onCreateDialog(int dialogId, Bundle state)
	{
		// Dialog 110 is the subscription's dialog view. Dialog 113 is the error dialog whose
		// message onPrepareDialog fills in. Any other id, including 163 from onCreateGuarded, goes
		// to the base class.
		if( dialogId == 110) {
			return getSubscription().getDialogView();
		}
		else if( dialogId == 113 )
			return getSubscription().createErrorDialog(this, state);
		return super.onCreateDialog(dialogId, state);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		setRootContainerType( ContainerType.COORDINATOR_LAYOUT);

		setContentView( R.layout.close_all_positions);
		final View v = contentView();
		final View.OnClickListener navigateBackListener = view -> onBackPressed();

		// Install custom toolbar.
		final TwsToolbar twsToolbar = getTwsToolbar();
		if( null != twsToolbar) {
			twsToolbar.setTitleText( AndroidResources.getString( R.string.CLOSE_POSITIONS));
			twsToolbar.getNavigationView().setOnClickListener( navigateBackListener);
			twsToolbar.setBackgroundColor( BaseUIUtil.getViewThemeColor( v, R.attr.common_red_100));
			twsToolbar.setLightContent( true);
		}

		tintStatusBar( BaseUIUtil.getViewThemeColor( v, R.attr.common_red_statusbar), false);

		v.findViewById( R.id.cap_cancel).setOnClickListener( navigateBackListener);
		v.findViewById( R.id.cap_confirm).setOnClickListener( view -> roRwSwitchLogic().sendUpgradeBroadcast( null));

		m_costReportButton = v.findViewById( R.id.cap_cost_impact);
		m_costReportButton.setOnClickListener(
			view -> requestOrderPreviewWithIbkrEuCostReport());

		// Both values are null on first creation, when there is no saved state.
		final String orderTime = savedInstanceState != null ? savedInstanceState.getString( "sab.gt.cap.order.time.extra") : null;
		final String cancelTime = savedInstanceState != null ? savedInstanceState.getString( "sab.gt.cap.order.cancel.time.extra") : null;
		m_logic = new OrderFormPanel( this, (ViewGroup)v.findViewById(R.id.container), orderTime, cancelTime);

		// A response the subscription already holds re-shows the cost-impact button; responses
		// arriving later are handled by processInitialResponse.
		final CostReportMessage costReportReceived = getSubscription().getResponse();
		if( null != costReportReceived && costReportReceived.isCostReport())
			m_costReportButton.setVisibility(View.VISIBLE);

		// Only on fresh creation, so a recreated activity does not show the multi-account dialog
		// again.
		if( savedInstanceState == null && Account.isMultiAccount( Control.getInstance().getCurrentAccount()))
			showDialog( 163);

		(new PrivacyModeSnackbar()).showForActivity( this, m_costReportButton);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Guarded because m_logic is only assigned in onCreateGuarded.
		if( null != m_logic)
			m_logic.saveSettings();
	}

	@Override
	public void onPrepareDialog(int dialogId, Dialog dialog, Bundle args)
	{
		// The message comes from the "cap_error_message" argument; a missing key yields an empty
		// message.
		if( dialogId == 113 && dialog instanceof CollapsibleDialog)
			((CollapsibleDialog) dialog).setMessage( args.getString( "cap_error_message", ""));
		super.onPrepareDialog(dialogId, dialog, args);
	}

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();
		if( null != m_logic)
			m_logic.loadSettings();
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle outState)
	{
		super.onSaveInstanceStateGuarded(outState);
		// The buy limit text is saved under the order-time key and the sell limit text under the
		// cancel-time key, matching the restore in onCreateGuarded (the panel's buy/sell defaults).
		outState.putString( "sab.gt.cap.order.time.extra", m_logic.getBuyLimitText());
		outState.putString("sab.gt.cap.order.cancel.time.extra", m_logic.getSellLimitText());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if( null != m_logic)
			m_logic.notifyRefresh();
	}

    @Override
    public void onStoragePermissionsChanged( boolean ready) {
        // Retries a preview that requestOrderPreviewWithIbkrEuCostReport left busy while waiting
        // for storage permission.
        if( ready && getSubscription().isBusy())
            BaseTwsPlatform.post( this::requestOrderPreviewWithIbkrEuCostReport);
    }

	@Override
	public void processInitialResponse( CostReportMessage response) {
		// Shows the cost-impact button for a cost-report response and hides it otherwise.
		BaseUIUtil.setVisibleOrGone( m_costReportButton, response.isCostReport());
	}

	public void requestOrderPreviewWithIbkrEuCostReport()
	{
		final CloseAllPositionsSubscription subscription = getSubscription();
		// The busy flag is set before the permission check. If the request has to wait for
		// permission, the flag stays set so that onStoragePermissionsChanged can retry.
		subscription.setBusy(true);

		// A false return lets the preview go out at once with busy cleared; a true return leaves
		// the request pending and only logs.
		if( !PermissionsManager.requestStoragePermissions( activity())) {
			subscription.setBusy(false);
			transmitIbkrCostReportMessage();
		}
		else
			MessageUtils.logError( "CloseAllPositionsActivity.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}
}
