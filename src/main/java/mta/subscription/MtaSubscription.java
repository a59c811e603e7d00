/*
 * Alert subscription that creates an MtaSubscriptionLogic as its model and hands the host's alert,
 * flag, dialog and lifecycle calls to it. getCurrentAlert asks the presenter, while getOrLoadAlert
 * returns the subscription's own alert. refreshState captures the old state before rebinding, so
 * the presenter sees both.
 */
package mta.subscription;

import android.app.Dialog;

import fyi.config.FyiSettingConf;

import alerts.AlertInfo;

import app.alerts.AlertController;

import app.contract.state.ContractSelectedParcelable;

import app.mta.MtaHost;
import app.mta.MtaSubscriptionLogic;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

import app.subscription.DelegatingSubscription;

public class MtaSubscription extends DelegatingSubscription implements MtaHost
{
	public final MtaSubscriptionLogic presenter; 

	public MtaSubscription(BaseSubscription.SubscriptionKey key)
	{
		super(key);
		// The cast holds only while createModel returns an MtaSubscriptionLogic. Any other model
		// would fail here with a ClassCastException.
		this.presenter = (MtaSubscriptionLogic) getModel();
	}

	@Override
	public AlertController createModel(ActivityStateHost host)
	{
		return new MtaSubscriptionLogic(host);
	}

	@Override
	public void setResultInfo(ContractSelectedParcelable result)
	{
		presenter.addAlertSummary(result);
	}

	@Override
	public FyiSettingConf getAlertData()
	{
		return presenter.getAlertData();
	}

	@Override
	public AlertInfo getCurrentAlert()
	{
		return presenter.getOrLoadAlert();
	}

	/** The alert as loaded or last saved (DelegatingSubscription.getSubscription), which the edited one is compared with. */
	@Override
	public AlertInfo getOrLoadAlert()
	{
		return getSubscription();
	}

	@Override
	public void refreshAlert()
	{
		presenter.showFutureRollMessage();
	}

	@Override
	public void checkThenRun(boolean isSharedAlert, Runnable runnable)
	{
		// The check is done by saving the alert, which receives the shared flag and the runnable
		// to run.
		presenter.saveAlert(isSharedAlert, runnable);
	}

	@Override
	public String loggerName()
	{
		return "MtaSubscription";
	}

	@Override
	public Boolean getFlag(int flags)
	{
		return presenter.getFlag(flags);
	}

	@Override
	public void setFlag(int sources, Boolean flags)
	{
		presenter.setFlag(sources, flags);
	}

	public void refreshState()
	{
		// The state is captured before checkStates() binds the current one in its place, so the presenter can
		// compare the old state with the new one.
		ActivityStateHost.AbstractState oldState = getState();
		checkStates();
		presenter.onCurrentAlertChanged(oldState);
	}

	@Override
	public Dialog createDialog()
	{
		return presenter.getDialog();
	}

	@Override
	public void onPause()
	{
		// Pause and release go only to the presenter; the base class's own handling is not called.
		presenter.onPause();
	}

	@Override
	public void onRelease()
	{
		presenter.onRelease();
	}
}
