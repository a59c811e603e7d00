/*
 * Keeps one cached model per kind and returns it by model id. Each getter reuses the stored model
 * when checkModelId accepts the id; otherwise it builds a new model, stores it in the field, and
 * returns it. Subclasses supply the resource provider and the factories for the second-factor,
 * enable-user and phone models, while the other kinds are constructed directly. Static helpers
 * read and clear the shared session state.
 */
package app.lorvavia;

import android.content.res.Resources;

import app.key.KeyInfoFactory;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import core.AppSettings;

import ibk.seamless.SeamlessManager;

public abstract class ModelRegistry {
	/**
	 * Created by the abstract factory during this constructor, before any subclass field
	 * initializers have run.
	 */
	public final KeyInfoFactory resourceProvider;
	
	/**
	 * Only one model per kind is kept; asking for a different id replaces the cached model.
	 */
	public RemoteRecoverySession phoneModel;
	public LocalRecoverySession secondFactorModel;
	public ChangePinModel loginModel;
	public CustomerVerificationModel activateModel;
	public RequestPushModel smsModel;
	public EnableUserModel enableUserModel;
	public PasswordSession sendPhoneModel;
	public WelcomeSession settingsModel;
	public SeamlessManager chooseFactorModel;

	public ModelRegistry(Resources resources) {
		this.resourceProvider = createResourceProvider(resources);
	}

	// ======== static methods
	public static boolean isSessionActive() {
		// Reports the active flag of the shared AppSettings instance.
		return AppSettings.getSharedInstance().isActive();
	}
	
	public static void shutdown() {
		// Resets the activation data on a new default key API, clears the shared settings and
		// recovery flags, and then sends a reporting broadcast with the app context.
		LorvaViaModel.createDefaultKeyApi().resetActivationData2(true);
		AppSettings.getSharedInstance().clear();
		RecoveryGate.resetRecoveryFlags();
		LorvaViaReportingBroadcastReceiver.sendReportingBroadcast(AppSettings.getInstance().getContext());  
	}

	
	//=========== abstract methods implemented by subclasses
	public abstract KeyInfoFactory createResourceProvider(Resources resources);
	
	public abstract LocalRecoverySession createSecondFactorModel(ModelRegistry storage, String modelId);

	public abstract EnableUserModel createEnableUserModel(ModelRegistry storage, String modelId);

	public abstract RemoteRecoverySession createPhoneModel(ModelRegistry storage, String modelId);
	

	// ======== helper methods
	@SuppressWarnings("unchecked")
	private <T extends LorvaViaModel> T getCachedModel(LorvaViaModel model, String modelId) {
		// Returns null for an empty slot or an id that checkModelId rejects; the unchecked cast
		// relies on each getter passing its own field.
		if (model != null && model.checkModelId(modelId)) {
			return (T) model;
		}
		return null;
	}
	
	public KeyInfoFactory getResourceProvider() {
		return resourceProvider;
	}
	
	
	//=========== public model getters
	public LocalRecoverySession getSecondFactorModel(String modelId) {
		LocalRecoverySession model = getCachedModel(secondFactorModel, modelId);
		// For example, asking for "B" while the cached model was built for "A" creates a model for
		// "B" and drops the one for "A".
		if (model == null) {
			secondFactorModel = model = createSecondFactorModel(this,  modelId);
		}
		return model;
	}
	
	public SeamlessManager getChooseFactorModel(String modelId) {
		SeamlessManager model = getCachedModel(chooseFactorModel, modelId);
		if (model == null) {
			chooseFactorModel = model = new SeamlessManager(this,  modelId);
		}
		return model;
	}
	
	public ChangePinModel getLoginModel(String modelId) {
		ChangePinModel model = getCachedModel(loginModel, modelId);
		if (model == null) {
			loginModel = model = new ChangePinModel(this,  modelId);
		}
		return model;
	}
	
	public CustomerVerificationModel getActivateModel(String modelId) {
		CustomerVerificationModel model = getCachedModel(activateModel, modelId);
		if (model == null) {
			activateModel = model = new CustomerVerificationModel(this,  modelId);
		}
		return model;
	}
	
	
	public RequestPushModel getSmsModel(String modelId) {
		RequestPushModel model = getCachedModel(smsModel, modelId);
		if (model == null) {
			smsModel = model = new RequestPushModel(this,  modelId);
		}
		return model;
	}

	public EnableUserModel getEnableUserModel(String modelId) {
		EnableUserModel model = getCachedModel(enableUserModel, modelId);
		if (model == null) {
			enableUserModel = model = createEnableUserModel(this,  modelId);
		}
		return model;
	}
	
	public PasswordSession getSendPhoneModel(String modelId) {
		PasswordSession model = getCachedModel(sendPhoneModel, modelId);
		if (model == null) {
			sendPhoneModel = model = new PasswordSession(this,  modelId);
		}
		return model;
	}
	
	public RemoteRecoverySession getPhoneModel(String modelId) {
		RemoteRecoverySession model = getCachedModel(phoneModel, modelId);
		if (model == null) {
			phoneModel = model = createPhoneModel(this,  modelId);
		}
		return model;
	}

	public WelcomeSession getSettingsModel(String modelId) {
		WelcomeSession model = getCachedModel(settingsModel, modelId);
		if (model == null) {
			settingsModel = model = new WelcomeSession(this,  modelId);
		}
		return model;
	}
}
