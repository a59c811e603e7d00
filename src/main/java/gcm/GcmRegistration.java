/*
 * Gets a push-messaging registration token and hands it to a GcmRegistrationCallback, while
 * keeping one shared availability status. registerForGcmService first checks Google Play services
 * through checkAvailability. It reuses a stored registration id when that id is non-empty and not
 * a push URL, and otherwise asks Firebase for a token in registerForGoogleMessaging. Each failure
 * there maps its exception type to an availability value and is reported through processException.
 * Listeners added with addListener are notified when registerForGoogleMessaging finishes and are
 * then dropped, so a listener must be added again to hear about a later attempt.
 */
package gcm;

import android.content.Context;

import com.connection.auth2.AuthenticationHandler;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.raltara.service.PushService2;

import app.config.AppServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lorvavia.LorvaViaPlatformAccessor;

import sab.gt.shared.gcm.GcmAvailability;
import app.shared.persistent.AppConfig;

import app.lorvavia.LorvaViaModel;

import text.CoreUtils;

import utils.MessageUtils;
import utils.SimulationState;

public abstract class GcmRegistration {

	/**
	 * When this simulation is on, registerForGoogleMessaging throws an IOException, so the attempt
	 * ends as CONNECTIVITY_ISSUE.
	 */
	public static final SimulationState exceptionSimulation = new SimulationState("GCM registration Exception", AppConfig.instance.simulateGcmRegistrationException());
	public static final List<GcmAvailabilityListener> listeners = new ArrayList<>();
	/**
	 * Volatile so that a value written by a registration on one thread is seen by getAvailability
	 * on another. It reads AVAILABLE until the first check or failure changes it.
	 */
	public static volatile GcmAvailability availability = GcmAvailability.AVAILABLE;

	public static void addListener(GcmAvailabilityListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static boolean checkAvailability() {
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		Context ctx = AppServices.instance().getContext();
		int status = gApi.isGooglePlayServicesAvailable(ctx);
		availability = GcmAvailability.getByResultCode(status);
		return availability.available();
	}

	public static GcmAvailability getAvailability() {
		return availability;
	}

	/**
	 * Copies and clears the list under the lock, then calls the listeners outside it, so a
	 * listener may add or remove listeners without touching the list being walked. Each listener
	 * therefore hears one notification only.
	 */
	public static void notifyListeners() {
		List<GcmAvailabilityListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
			listeners.clear();
		}
		for (GcmAvailabilityListener listener : copy) {
			listener.onAvailability(availability);
		}
	}

	/**
	 * A null exception is reported to the callback as "Exception info unavailable". With a null
	 * callback the error is only logged as a warning.
	 */
	public static void processException(Exception e, GcmRegistrationCallback callback) {
		if (e != null) {
			MessageUtils.logException(e);
		}
		if (callback != null) {
			callback.onError(e != null ? e.getMessage() : "Exception info unavailable");
		} else {
			MessageUtils.logWarning("GcmRegistrationService.processException: no processor to notify error of registration");
		}
	}

	public static void registerForGcmService(GcmRegistrationCallback callback) {
		if (LorvaViaModel.isDebugMode()) {
			MessageUtils.logDebug("GcmRegistrationService.registerForGcmService() processor=" + callback);
		}
		// Swaps in a callback that logs errors and ignores registrations, so the steps below can
		// call it without a null check.
		if (callback == null) {
			callback = new GcmRegistrationCallback() {
				@Override
				public void onError(String errorMsg) {
					MessageUtils.logError(errorMsg);
				}

				@Override
				public void onRegistered(String registrationId, boolean newToken) {
					// no-op
				}

				@Override
				public String toString() {
					return "GcmRegistrationService.registerForGcmService";
				}
			};
		}
		if (checkAvailability()) {
			String registrationId = new LorvaViaPlatformAccessor(AppServices.instance().getContext()).readPreference(LorvaViaPlatformAccessor.KEY_REGISTRATION_ID);
			MessageUtils.logDebug(String.format("Stored registrationId=%s", registrationId));
			// A usable stored id goes to the callback with newToken false. An empty id, or one
			// that is a push URL, leads to a fresh Firebase request instead.
			if (!CoreUtils.isEmpty(registrationId) && !PushService2.isPushUrl(registrationId)) {
				callback.onRegistered(registrationId, false);
			} else {
				registerForGoogleMessaging(callback);
			}
		} else {
			// This path reports the availability name to the callback but does not notify the
			// availability listeners.
			String msg = String.format("GcmRegistrationService: Google Messaging is not available: %s", availability.name());
			MessageUtils.logError(msg);
			callback.onError(msg);
		}
	}

	/**
	 * The finally block notifies listeners on every exit, including the early return after an
	 * empty token and any exception not caught here.
	 */
	public static void registerForGoogleMessaging(GcmRegistrationCallback callback) {
		try {
			if (LorvaViaModel.isDebugMode()) {
				MessageUtils.logWithFlag("GcmRegistrationService - Requesting registration for " + callback, true);
			}
			if (exceptionSimulation.isOn()) {
				throw new IOException("SERVICE_NOT_AVAILABLE");
			}
			FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
			String registrationId = firebaseInstanceId.getToken();
			if (AuthenticationHandler.isDebug()) {
				MessageUtils.logInfo("GcmRegistrationService.registerForGoogleMessaging Registration id: " + registrationId);
			}
			// An empty token marks an internal issue and reports the task exception; onRegistered
			// is then skipped.
			if (CoreUtils.isEmpty(registrationId)) {
				MessageUtils.logError("GcmRegistrationService.registerForGoogleMessaging: registration id is null ");
				availability = GcmAvailability.INTERNAL_ISSUE;
				// getException on the instance-id task is null unless the task has failed, in
				// which case processException reports "Exception info unavailable" and the extra
				// hint below is logged.
				Task<InstanceIdResult> instanceIdResultTask = firebaseInstanceId.getInstanceId();
				Exception exception = instanceIdResultTask.getException();
				processException(exception, callback);
				if (exception == null) {
					MessageUtils.logError("GcmRegistrationService.registerForGoogleMessaging: Look for FirebaseInstanceId error messages for the root cause");
				}
				return;
			}
			if (callback != null) {
				callback.onRegistered(registrationId, true);
			} else {
				MessageUtils.logWarning("GcmRegistrationService: no processor to notify registration");
			}
		} catch (IllegalStateException ex) {
			// Each caught exception type sets its own status (IllegalStateException gives
			// INTERNAL_ISSUE, IOException gives CONNECTIVITY_ISSUE, SecurityException gives
			// INVALID_GPS) before the error goes to the callback. Other runtime exceptions
			// propagate after the listeners are notified.
			availability = GcmAvailability.INTERNAL_ISSUE;
			processException(ex, callback);
		} catch (IOException ex) {
			availability = GcmAvailability.CONNECTIVITY_ISSUE;
			processException(ex, callback);
		} catch (SecurityException ex) {
			availability = GcmAvailability.INVALID_GPS;
			processException(ex, callback);
		} finally {
			notifyListeners();
		}
	}

	public static void removeListener(GcmAvailabilityListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
