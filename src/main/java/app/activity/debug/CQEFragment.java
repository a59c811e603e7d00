/*
 * A debug screen that sends calls to CqeManager and CqeCacheManager and shows everything they
 * report in one text log. While the fragment is resumed it registers itself as the logger of both
 * managers. Their messages, and the callbacks started from its buttons, all go through
 * appendToLog, which posts a timestamped entry to the log view on the UI thread. Buttons list
 * services, resolve one descriptor, send requests for fixed service ids, clear the cache and start
 * an SSO launch. The whole log text is saved with the instance state and put back in init.
 */
package app.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import control.Control;

import text.Logger;

import app.activity.base.BaseFragment;
import app.shared.activity.base.BaseSubscription;
import app.net.CqeCacheManager;
import app.net.CqeManager;
import app.net.ServiceDescriptor;
import app.net.ServiceResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import sab.gt.app.R;
import shared.app.BaseClient;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.AsyncLogger;
import utils.MessageUtils;
import utils.StringCallback;

public class CQEFragment
	extends BaseFragment
	implements Logger
{
	/**
	 * Bundle key under which onSaveInstanceGuarded stores the full log text and init reads it
	 * back.
	 */
	private static final String LOG_STORE_KEY = "cqe_log_key";

	/**
	 * One static formatter shared by every instance. SimpleDateFormat is not thread-safe, but it
	 * is only called inside the runOnUiThread lambda in appendToLog, so all formatting happens on
	 * the UI thread.
	 */
	private static final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

	/**
	 * Holds the whole log as one growing string. Each append rebuilds the text from its current
	 * contents.
	 */
	protected TextView m_logTextView;

	@Override
	public BaseSubscription createSubscription(
		BaseSubscription.SubscriptionKey key,
		Object... firstParam)
	{
		return BaseSubscription.NONE;
	}

	@Override
	public void onCreateGuarded(
		Bundle savedInstanceState)
	{

	}

	/**
	 * The loggers are cleared before super.onPauseGuarded. As a result, manager output reaches
	 * this view only between resume and pause.
	 */
	@Override
	public void onPauseGuarded()
	{
		CqeManager.getManager().setLogger(null);
		CqeCacheManager.getInstance().setLogger(null);
		super.onPauseGuarded();
	}

	@Override
	public void onResumeGuarded()
	{
		// The super call runs before the fragment registers as logger, the reverse of the order in
		// onPauseGuarded.
		super.onResumeGuarded();
		CqeManager.getManager().setLogger(this);
		CqeCacheManager.getInstance().setLogger(this);
	}

	@Override
	public void onSaveInstanceGuarded(
		Bundle outState)
	{
		super.onSaveInstanceGuarded(outState);

		// Saves the full text, however long it has grown. init restores it only when a saved state
		// is passed in.
		outState.putString(LOG_STORE_KEY, m_logTextView.getText().toString());
	}

	@Override
	public View onCreateViewGuarded(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		View root = inflater.inflate(layout(), container, false);

		m_logTextView = root.findViewById(R.id.log);
		// init sets the same listener on clearLog again, so either registration alone clears the
		// log.
		root.<Button>findViewById(R.id.clearLog).setOnClickListener(v -> m_logTextView.setText(""));

		init(root, savedInstanceState);

		return root;
	}

	public int layout()
	{
		return R.layout.cqe_test;
	}

	private void appendToLog(String message)
	{
		appendToLog(message, false);
	}

	@Override
	public void log(String message)
	{
		appendToLog(message);
	}

	/**
	 * The newline comes before the message, so the first entry after a clear starts on the second
	 * line. With lineSeparator a second newline leaves a blank line. For example, appending "A"
	 * with the separator to "x" gives "x\n\n12:00:00.000 A".
	 */
	private void appendToLog(final String message, final boolean lineSeparator)
	{
		runOnUiThread(() -> m_logTextView.setText(m_logTextView.getText() + "\n" + (lineSeparator ? "\n" : "") + m_TimeFormatter.format(System.currentTimeMillis()) + " " + message));
	}

	/**
	 * Static entry points that let other code reach the private appendToLog and outToLog of a
	 * given fragment.
	 */
	public static void appendLogFor(CQEFragment fragment, String message)
	{
		fragment.appendToLog(message);
	}

	public static void outToLogFor(CQEFragment fragment, ServiceDescriptor descriptor)
	{
		fragment.outToLog(descriptor);
	}

	/**
	 * The first line uses the separator, so each descriptor starts as its own block after a blank
	 * line. The following lines are indented with tabs under it.
	 */
	private void outToLog(final ServiceDescriptor descriptor)
	{
		appendToLogWithLineSeparator("\tService id: " + descriptor.getServiceId());
		appendToLog("\tFriendly name: " + descriptor.getFriendlyName());
		appendToLog("\tDescription: " + descriptor.getDescription());
		appendToLog("\tEnd point: " + descriptor.getEndPoint());

		Set<String> required = descriptor.getRequiredParams();
		// When MessageUtils.isEmpty reports the set empty, a single "No required params" line is
		// written instead of the header and the list.
		if(!MessageUtils.isEmpty(required))
		{
			appendToLog("\tRequired params");
			for(String param: required)
			{
				appendToLog("\t\t" + param);
			}
		}
		else
		{
			appendToLog("\tNo required params");
		}
	}

	/**
	 * Inner class, so its appendToLog calls reach the enclosing fragment. requestService creates a
	 * new instance for each request.
	 */
	public class ServiceRequestCallback
		implements StringCallback
	{
		@Override
		public void onFailure(final String message)
		{
			appendToLog(message);
		}

		@Override
		public void onSuccess(final Object serviceResponseObject)
		{
			// The cast assumes sendRequest always delivers a ServiceResponse. Any other type
			// throws ClassCastException here.
			ServiceResponse response = (ServiceResponse)serviceResponseObject;
			onRequestSuccess(response);
		}

		public void onRequestSuccess(final ServiceResponse response)
		{
			appendToLogWithLineSeparator("Service request success:");
			appendToLog("Link: " + response.getLink());
			appendToLog("Link caption: " + response.getLinkCaption());
			appendToLog("Message: " + response.getMessage());
			appendToLog("No resolution: " + response.noResolution());
			appendToLog("No explanation: " + response.noExplanation());
			appendToLog("Don't retry: " + response.dontRetry());
		}
	}

	private void requestServiceList()
	{
		appendToLogWithLineSeparator("Requesting for service list...");
		CqeManager.getManager().fetchServices(new StringCallback()
		{
			@Override
			public void onFailure(String message)
			{
				appendToLog(message);
			}

			@Override
			public void onSuccess(Object serviceResponseObject)
			{
				// Unchecked cast: fetchServices is expected to deliver a Set of ServiceDescriptor.
				// Each element is then printed by outToLog.
				Set<ServiceDescriptor> sset = (Set<ServiceDescriptor>) serviceResponseObject;
				onServicesReceived(sset);
			}

			public void onServicesReceived(Set<ServiceDescriptor> services)
			{
				appendToLogWithLineSeparator("List of received services");
				for(ServiceDescriptor service: services)
				{
					outToLog(service);
				}
			}
		});
	}

	private void resolveServiceDescriptorById(final String serviceId)
	{
		appendToLog("Resolving for descriptor by id: " + serviceId + " starting...");
		// serviceId is final, so the success callback can name the id it was looking for.
		CqeManager.getManager().resolveService(serviceId, new StringCallback()
		{
			@Override
			public void onFailure(String message)
			{
				appendToLog(message);
			}

			@Override
			public void onSuccess(Object serviceResponseObject)
			{
				ServiceDescriptor descriptor = (ServiceDescriptor) serviceResponseObject;
				onDescriptorReceived(descriptor);
			}

			public void onDescriptorReceived(ServiceDescriptor descriptor)
			{
				appendToLogWithLineSeparator("Descriptor for id: " + serviceId + " found");
				outToLog(descriptor);
			}
		});
	}


	public void requestService(String serviceId, final Map<String, String> params)
	{
		// Passes null for the two middle arguments. The response or failure text goes to the log
		// through ServiceRequestCallback.
		CqeManager.getManager().sendRequest(getContext(), serviceId, params, null, null, new ServiceRequestCallback());
	}

	public void init(View root, Bundle instanceState)
	{
		root.<Button>findViewById(R.id.clearCache).setOnClickListener(v -> clearServicesCache() );
		// The descriptor lookup always uses the fixed id "deposit_holds".
		root.<Button>findViewById(R.id.resolveServiceDescriptorById).setOnClickListener(v -> resolveServiceDescriptorById("deposit_holds"));
		root.<Button>findViewById(R.id.requestServicesList).setOnClickListener(v -> requestServiceList());

		root.<Button>findViewById(R.id.requestServiceDepositHolds).setOnClickListener(v -> {
			appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
			appendToLogWithLineSeparator("deposit_holds" + " service requesting...");
			Map<String, String> params = new HashMap<>();
			// account_id comes from the current account held by Control at click time.
			params.put("account_id", control.Control.getInstance().getCurrentAccount().getAccountId());
			requestService("deposit_holds", params);
		});

		root.<Button>findViewById(R.id.requestServiceOrderIssues).setOnClickListener(v -> {
			appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
			appendToLogWithLineSeparator("order_submit_issue" + " service requesting...");

			Map<String, String> params = new HashMap<>();
			params.put("account_id", control.Control.getInstance().getCurrentAccount().getAccountId());
			requestService("order_submit_issue", params);
		});

		root.<Button>findViewById(R.id.imperfect_order_issue_request).setOnClickListener(v -> {
			appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
			appendToLogWithLineSeparator("order_submit_issue" + " service requesting...");
			// Same service id as the order-issues button, but with an empty map, so no account_id
			// is sent.
			requestService("order_submit_issue", new HashMap<>());
		});

		root.<Button>findViewById(R.id.pending_portal_tasks).setOnClickListener(v -> {
			appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
			appendToLogWithLineSeparator("pending_portal_tasks" + " service requesting...");
			requestService("pending_portal_tasks", new HashMap<>());
		});

		root.<Button>findViewById(R.id.clearLog).setOnClickListener(v -> m_logTextView.setText(""));

		Button cqeButton = root.findViewById(R.id.openCQELink);
		cqeButton.setOnClickListener(v -> {
			// Logs the SSO listener count for the CQE type before the launch, while the request
			// buttons log it for another type.
			appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
			BaseClient.getInstance().launchSso(cqeButton.getContext(), "https://www.habr.com/");
		});

		// instanceState is null on a first creation. The log then stays as inflated.
		if(instanceState != null)
		{
			String log = instanceState.getString(LOG_STORE_KEY);
			m_logTextView.setText(log);
		}
	}

	public void appendToLogWithLineSeparator(String message)
	{
		appendToLog(message, true);
	}

	/**
	 * Resets the manager and clears the cache before logging, so the message is written after both
	 * are done.
	 */
	public void clearServicesCache()
	{
		CqeManager.getManager().reset();
		CqeCacheManager.getInstance().clear();
		appendToLog("Services list cleared");
	}

	@Override
	public String toString()
	{
		return "CQE";
	}

	/**
	 * Every Logger level (warning, err, debug) ends in log, so all of them look the same in the
	 * view.
	 */
	@Override
	public void warning(String message)
	{
		log(message);
	}

	/**
	 * The Throwable is dropped and only the message is written.
	 */
	@Override
	public void err(final String message, Throwable e)
	{
		err(message);
	}

	@Override
	public void err(final String message)
	{
		log(message);
	}

	@Override
	public void err(final Exception ex)
	{
		// A null exception message is concatenated into the entry as the text "null".
		err(ex.getMessage());
	}

	@Override
	public void debug(String message)
	{
		log(message);
	}

	/**
	 * pause is ignored.
	 */
	@Override
	public void log(final String message, final boolean pause)
	{
		log(message);
	}

	@Override
	public boolean logAll()
	{
		return true;
	}

	@Override
	public String getErrorDetails(Throwable e)
	{
		return AsyncLogger.describe(e);
	}

	@Override
	public boolean extLogEnabled()
	{
		return true;
	}
}
