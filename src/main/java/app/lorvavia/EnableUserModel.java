/*
 * Enables a user on the key API through a chain of asynchronous actions: a login with name and
 * value, an optional choice among several second factors, one second-factor challenge, submission
 * of an SMS phone number, and a final activation. Each action's callback writes its outcome into
 * one of the AtomicReference slots. The action's notifier, or a notification posted with
 * postToModel, then calls a notify method that takes the slot's value with getAndSet(null) and
 * passes it to the attached listener. Results stay stored while no listener is attached, so
 * attachListener can replay them. Subclasses supply the activation action and the bingo
 * second-factor result, and loadBitmap can fetch that result's image.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.SecondFactorType;

import app.auth.EncryptedToken;

import core.AppSettings;
import common.ErrorModel;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

import orders.listeners.ActivateListener;
import orders.listeners.EnableUserListener;

import lorvavia.impl.ActivateCallback;
import lorvavia.impl.PhoneNumberRecord;
import lorvavia.impl.SecondFactorCallback;
import lorvavia.impl.SecondFactorCallback2;
import lorvavia.impl.StatusCallback;

import tasks.Notification2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Controls enable user life cycle, sent data, and data received.
 */
public abstract class EnableUserModel extends LorvaViaAccountModel {
	/**
	 * Registered once at class load with the id "EU", and returned by getModelName for every
	 * instance.
	 */
	public static String modelName = LorvaViaModel.registerId("EU");
	
	/**
	 * When null, the notify methods leave results in their slots and only log, so a listener
	 * attached later can still receive them.
	 */
	public EnableUserListener listener;

	/**
	 * Always holds a LoginResult, because notifyLoginResult casts to it; it is written by the
	 * login, chosen-factor and send-second-factor callbacks.
	 */
	public final AtomicReference<ActionResult> loginResult = new AtomicReference<>();
	/**
	 * Written by the single-factor callbacks (SWTK, SWCR, SMS, IBTK, bingo) and taken by
	 * notifySecondFactorResult.
	 */
	public final AtomicReference<SecondFactorResult> secondFactorResult = new AtomicReference<>();
	/**
	 * Written when the key API offers several factors, and taken by
	 * notifyMultipleSecondFactorsResult.
	 */
	public final AtomicReference<MultipleSecondFactorsResult> multipleSecondFactorsResult = new AtomicReference<>();
	public final AtomicReference<SendPhoneResult> sendPhoneResult = new AtomicReference<>();
	public final AtomicReference<ActionResult> activateResult = new AtomicReference<>();
	
	/**
	 * Replaced, not appended to, each time a successful login result is delivered.
	 */
	public List<PhoneNumber> phoneNumbers = new ArrayList<>();
	/**
	 * Set through setSmsActivationCode; a non-null value makes ActivateAction call
	 * startSecondFactor instead of startActivation.
	 */
	public ErrorModel smsActivationCode = new ErrorModel();


	// ======= construction
	public EnableUserModel(ModelRegistry modelRegistry, String modelId) {
		super(modelRegistry, modelId);
	}

	// ======= public methods
	public List<PhoneNumber> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void chooseSecondFactor(EncryptedToken chooseSecondFactor) {
		// The token is decoded back into a SecondFactorType on the action's thread, and the
		// outcome returns through the same callback kinds as the login.
		new SecondFactorChosenAction(getKeyApi(), chooseSecondFactor).start();
	}

	public void sendSecondFactor(SecondFactorType secondFactorType, String secondFactorValue) {
		// A null type requests a second-factor code with the value; a non-null type sends the
		// value as the answer for that linked factor. Both outcomes land in loginResult.
		new SendSecondFactorAction(getKeyApi(), secondFactorType, secondFactorValue).start();
	}

	public void sendSms(PhoneNumber phoneNumber) {
		// The phone's number, type and locale go to the key API, and the phone's validity and
		// formatted number come back in sendPhoneResult.
		new SendSmsAction(getKeyApi(), phoneNumber).start();
	}

	/** Sends the chosen phone number for the SMS code (the SendSmsAction; its result arrives as SendPhoneResult). */
	public void sendPhoneNumber(PhoneNumber phoneNumber) {
		sendSms(phoneNumber);
	}

	/** The first user enabled on this device: the key API is not active yet (as LoginUserAction logs it). */
	public boolean isFirstUser() {
		return isApiInactive();
	}
	
	public void attachListener(EnableUserListener enableUserListener) {
		// Refused while the platform is not ready, which leaves any earlier listener in place.
		if (isPlatformNotReady()) {
			logger.warn("Attempt to register to deactivated model!" + getModelState());
			return;
		}
		this.listener = enableUserListener;
		if (listener != null) {
			// in case we missed notification while was detached
			notifyLoginResult();
			// The replay covers the login, send-phone and activation slots; second-factor slots
			// are delivered only when their posted notifications run.
			notifySendPhoneResult();
			notifyActivateResult();
		}
	}

	/**
	 * Delivers the login result once and, on success, first rebuilds phoneNumbers from its
	 * records. For example, two records give a new list of two PhoneNumber objects, each typed
	 * through PhoneType.get(phoneTypeCode).
	 */
	public final void notifyLoginResult() {
		// Read once into a local, so the null check and the call use the same listener even if the
		// field is reassigned in between.
		ActivateListener listener = this.listener;
		if (listener != null) {
			// Emptying the slot keeps a replay from attachListener and a later notification from
			// delivering the same result twice; if nothing is pending, onLoginResult receives
			// null.
			LoginResult loginResult = (LoginResult) this.loginResult.getAndSet(null);
			// phone numbers
			if (loginResult != null && !loginResult.hasError()) {
				List<PhoneNumber> phoneNumbers = new ArrayList<>();
				ArrayList<PhoneNumberRecord> users = loginResult.getUsers();
				if (users != null) {
					for (PhoneNumberRecord record : users) {
						PhoneNumber phoneNumber = new PhoneNumber(record.number,
								record.locale,
								PhoneNumber.PhoneType.get(record.phoneTypeCode));
						phoneNumbers.add(phoneNumber);
					}
				}
				this.phoneNumbers = phoneNumbers; 
			}
			// Error results reach the listener as well, with phoneNumbers left unchanged.
			listener.onLoginResult(loginResult);
		} else {
			// Only peeks with get(), so the result stays stored for a listener attached later.
			if(loginResult.get() != null) {
				logger.info("Login result notification skipped due to missing listener." + getModelState(), true);
			}
		}
	}

	public final void notifySendPhoneResult() {
		EnableUserListener listener = this.listener;
		if (listener != null) {
			// Passes null when no send-phone result is pending, for example during a replay from
			// attachListener.
			listener.onSendPhoneResult(sendPhoneResult.getAndSet(null));
		} else {
			if(sendPhoneResult.get() != null) {
				logger.info("notifySendPhoneResult notification skipped due to missing listener." + getModelState(), true);
			}
		}
	}
	
	/**
	 * Passes the factor type, challenge, bitmap and bingo URL to onLoginSecondFactor; the SWTK,
	 * SMS and IBTK callbacks leave the last three null.
	 */
	public final void notifySecondFactorResult() {
		EnableUserListener listener = this.listener;
		if (listener != null) {
			SecondFactorResult result = secondFactorResult.getAndSet(null);
			AppSettings settings = AppSettings.getInstance();
			settings.debug("LorvaViaEnableUserModel.notifySecondFactorResult() secondFactor=" + result.getSecondFactorType());
			listener.onLoginSecondFactor(result.getSecondFactorType(), result.getChallenge(), result.getBitmap(), result.getBingoUrl());
		} else {
			if(secondFactorResult.get() != null) {
			 logger.info("notifySecondFactorResult notification skipped due to missing listener." + getModelState(), true);
			}
		}
	}

	/**
	 * Converts each offered SecondFactorType into an EncryptedToken encoded with the app's
	 * second-factor map. chooseSecondFactor accepts such a token and decodes it with format() and
	 * SecondFactorType.fromString.
	 */
	public final void notifyMultipleSecondFactorsResult() {
		EnableUserListener listener = this.listener;
		if (listener != null) {
			MultipleSecondFactorsResult result = multipleSecondFactorsResult.getAndSet(null);
			// Unlike the other notify methods, this one returns without calling the listener when
			// nothing is pending.
			if(result == null) {
				return;
			}
			List<SecondFactorType> secondFactorTypes = result.getSecondFactorTypes();
			logger.info("notifyMultipleSecondFactorsResult. secondFactorTypes=" + secondFactorTypes +
				", " + getModelState(), true);
			
			Map secondFactorMap = LorvaViaModel.getApp().getSecondFactorMap();
			List<EncryptedToken> encrSecondFactors = new ArrayList<>(secondFactorTypes.size());
			for(SecondFactorType secondFactor : secondFactorTypes) {
				encrSecondFactors.add(EncryptedToken.encode(secondFactor.getType(), secondFactorMap));
			}
			// The listener receives a separate copy of the token list.
			listener.onAuthListReceived(new ArrayList<>(encrSecondFactors));
		} else {
			if(multipleSecondFactorsResult.get() != null) {
			 logger.info("notifyMultipleSecondFactorsResult notification skipped due to missing listener." + getModelState(), true);
			}
		}
	}
	
	public final void notifyActivateResult() {
		ActivateListener listener = this.listener;
		if (listener != null) {
			// Like the send-phone notification, this passes null when no activation result is
			// pending.
			listener.onActivationResult(activateResult.getAndSet(null));
		} else {
			if (activateResult.get() != null) {
				logger.info("notifyActivateResult notification skipped due to missing listener." + getModelState(), true);
			}
		}
	}


	// ======= public impl methods
	@Override
	public void updateField(String name, String value) {
		// Starts the subclass's activation action; its outcome arrives in activateResult and
		// through notifyActivateResult.
		createActivateAction(getKeyApi(), name, value).start();
	}

	@Override
	public void updateValue(String name, String value) {
		// The return value is ignored, so the login starts even when the transaction had already started.
		startModelTransaction();
		new LoginUserAction(getKeyApi(), name, value).start();
	}

	@Override
	public void applyResult(ActivateListener listener) {
		// Throws ClassCastException for an ActivateListener that is not an EnableUserListener.
		attachListener((EnableUserListener) listener);
	}


	// ======= model impl methods
	public String getSmsActivationCode() {
		return smsActivationCode.getValue();
	}
	
	public void setSmsActivationCode(String value) {
		smsActivationCode.setValue(value);
	}
	
	@Override
	public String getModelName() {
		return modelName;
	}



	// ======= abstract
	public abstract SecondFactorResult createBingoSecondFactor(SecondFactorType secondFactorSwcr, String challenge, String bingoUrl);
	
	/**
	 * Builds the action that updateField starts; the subclass decides the concrete activation
	 * behaviour on top of ActivateAction.
	 */
	public abstract ActivateAction createActivateAction(LorvaViaClient keyApi, String name, String value); 


	// ======= Action classes


	//============= EnableUserModel Action classes
	public class LoginUserAction extends ActivationStartAction {
		/**
		 * Both values are stored in ErrorModel holders and read back only when performAction runs.
		 */
		public final ErrorModel userName = new ErrorModel();
		public final ErrorModel password = new ErrorModel();
	
		public LoginUserAction(LorvaViaClient keyApi, String name, String value) {
			super("LoginUserAction", keyApi);
			userName.setValue(name);
			password.setValue(value);
			
		}
		
		@Override
		public final Notification2 createNotifier() {
			// Every action except ActivateAction and SendSmsAction routes its completion to
			// notifyLoginResult, because each writes its outcome to loginResult.
			return new Notification2("LoginUserAction notify") { @Override public void run() {
				notifyLoginLater(EnableUserModel.this);
			}};
		}

		@Override
		public void performAction(LorvaViaClient keyApi) {
			// Evaluated when the action runs, not when it is created, and used only for the log
			// line.
			final boolean firstUser = isApiInactive();
			logger.info("LoginUserAction started; firstUser=" + firstUser, true);
			
			// One callback handles every login outcome: an error, a phone list, several factors,
			// or one specific factor.
			SecondFactorCallback2 callback = createSecondFactorCallback();
			
			keyApi.enableUserStart(LorvaViaModel.isDebugMode(), userName.getValue(), password.getValue(), callback);
		}
	}
	
	/**
	 * Static helpers that the notification run methods call to reach the model instance.
	 */
	public static void notifyLoginLater(EnableUserModel model) {
		model.notifyLoginResult();
	}
	
	//============= EnableUserModel Resulting classes
	public static class LoginResult extends ActionResult {
		/**
		 * Null for an error result, which is why notifyLoginResult also checks the users list for
		 * null.
		 */
		public final ArrayList<PhoneNumberRecord> users;

		public LoginResult(ArrayList<PhoneNumberRecord> users) {
			this.users = users;
		}
		
		public LoginResult(KeyCallbackError error) {
			super(error);
			this.users = null;
		}

		public ArrayList<PhoneNumberRecord> getUsers() {
			return users;
		}
	}
	
	

	public class SendSecondFactorAction extends AsyncAction {
		/**
		 * Holds either the code being requested or the answer to a linked factor, depending on
		 * secondFactorType.
		 */
		public final ErrorModel challengeValue = new ErrorModel();
		public final SecondFactorType secondFactorType;

		public SendSecondFactorAction(LorvaViaClient keyApi, SecondFactorType secondFactorType, String value) {
			super("SendSecondFactorAction", keyApi);
			this.secondFactorType = secondFactorType;
			challengeValue.setValue(value);
		}

		@Override
		public final Notification2 createNotifier() {
			return new Notification2("SendSecondFactorAction notify") { @Override public void run() {
				notifyLoginLater(EnableUserModel.this);
			}};
		}
 
		@Override
		public void performAction(LorvaViaClient keyApi) {
			logger.info("SendSecondFactorAction started", true);

			// Both outcomes store into loginResult, so this action reports through
			// notifyLoginResult just as the login does.
			SecondFactorCallback callback = new SecondFactorCallback() {
				@Override public void onError(KeyCallbackError error) {
					logger.warn("activator.secondFactor.fail(): " + error);
					loginResult.set(new LoginResult(error));
					notifyComplete();
				}
				
				// The raw list is passed on unchecked; notifyLoginResult iterates it as
				// PhoneNumberRecord elements.
				@Override public void onSuccess(ArrayList userPhoneNumbers) {
					logger.info("activator.secondFactor.success()", true);
					loginResult.set(new LoginResult(userPhoneNumbers));
					notifyComplete();
				}
			};

			if (secondFactorType != null) {
				keyApi.startSecondFactorLinked(LorvaViaModel.isDebugMode(), challengeValue.getValue(), secondFactorType, callback);
			} else {
				keyApi.requestSecondFactorCode(LorvaViaModel.isDebugMode(), challengeValue.getValue(), callback);
			}
		}
	}
	
	public static void notifySecondFactorLater(EnableUserModel model) {
		model.notifySecondFactorResult();
	}
	
	
	
	
	public class SendSmsAction extends AsyncAction {

		/**
		 * Dereferenced in performAction for its number, type and locale, so it must not be null.
		 */
		public final PhoneNumber phoneNumber;

		public SendSmsAction(LorvaViaClient keyApi, PhoneNumber phoneNumber) {
			super("SendSmsAction", keyApi);
			this.phoneNumber = phoneNumber;
		}
		
		@Override
		public final Notification2 createNotifier() {
			return new Notification2("SendSmsAction notify") {
				@Override public void run() {
					notifySendPhoneLater(EnableUserModel.this);
				}
			};
		}

		@Override
		public void performAction(LorvaViaClient keyApi) {
			logger.info("SendSmsAction started", true);

			keyApi.sendPhoneNumber(
					LorvaViaModel.isDebugMode(), 
					phoneNumber.getNumber(), 
					phoneNumber.getPhoneType().lorvaViaPhoneType(), 
					phoneNumber.getLocale(), 
					new StatusCallback() {
						@Override public void onError(KeyCallbackError error) {
							logger.warn("***sendCellPhoneData() fail*** error: " + error);
							sendPhoneResult.set(new SendPhoneResult(error));
							notifyComplete();
						}
						
						// isOpSuccess is only logged; the stored result keeps just isValidPhone
						// and the formatted number.
						@Override public void onStatus(boolean isOpSuccess, boolean isValidPhone, String formattedPhoneNumber) {
							logger.info("***sendCellPhoneData() success***  Cell Data Result: " + isOpSuccess + 
									"; isValidPhone=" + isValidPhone + 
									"; formattedNumber=" + formattedPhoneNumber, true);
									sendPhoneResult.set(new SendPhoneResult(isValidPhone, formattedPhoneNumber));
							notifyComplete();
					}});
		}
	}
	
	public static void notifySendPhoneLater(EnableUserModel model) {
		model.notifySendPhoneResult();
	}
	
	
	
	public class SecondFactorChosenAction extends ActivationStartAction { 
		/**
		 * The token handed to chooseSecondFactor by the caller.
		 */
		public final EncryptedToken secondFactorChoice;
		
		public SecondFactorChosenAction(LorvaViaClient keyApi, EncryptedToken chooseSecondFactor) {
			super("SecondFactorChosenAction", keyApi);
			this.secondFactorChoice = chooseSecondFactor;
		}


		@Override
		public final Notification2 createNotifier() {
			return new Notification2("SecondFactorChosenAction notify") { @Override public void run() {
				notifyLoginLater(EnableUserModel.this);
			}};
		}

		@Override public void performAction(LorvaViaClient keyApi) {
			logger.info("SecondFactorChosenAction started", true);

			// Inverts the encoding done in notifyMultipleSecondFactorsResult: format() yields the
			// type's string form, which fromString maps back to a SecondFactorType.
			SecondFactorType secondFactorType = SecondFactorType.fromString(secondFactorChoice.format());
			LorvaViaModel.getApp().debug("SecondFactorChosenAction.run() secondFactorChosen() secondFactorType=" + secondFactorType);

			// A fresh callback from the outer action, so the follow-up outcome is handled exactly
			// as for the first login step.
			keyApi.chooseSecondFactor(LorvaViaModel.isDebugMode(), secondFactorType, createSecondFactorCallback());
		}
	}
	
	public static void notifyMultipleSecondFactorsLater(EnableUserModel model) {
		model.notifyMultipleSecondFactorsResult();
	}
	
	public static void notifyActivateResultLater(EnableUserModel model) {
		model.notifyActivateResult();
	}
	
	//============= Activate classes

	public abstract class ActivateAction extends AsyncAction {
		/**
		 * The same name and password holders as in LoginUserAction, filled by updateField.
		 */
		public final ErrorModel userName = new ErrorModel();
		public final ErrorModel password = new ErrorModel();
		

		public ActivateAction(LorvaViaClient keyApi, String name, String pwd) {
			super("ActivateAction", keyApi);
			userName.setValue(name);
			password.setValue(pwd);
		}

		@Override
		public final Notification2 createNotifier() {
			return new Notification2("ActivateAction notify") { @Override public void run() {
				notifyActivateResultLater(EnableUserModel.this);
			}};
		}

		@Override public void performAction(LorvaViaClient keyApi) {
			logger.info("ActivateAction started; smsActivationCode=" + smsActivationCode, true);

			ActivateCallback callback = new ActivateCallback() {
				// The result is stored before notifyComplete, so the notification that follows
				// finds it in the slot.
				private void setResult(ActionResult result) {
					activateResult.set(result);
					notifyComplete();
				}
				
				@Override public void onError(KeyCallbackError error) {
					logger.warn("***activateFinish() fail*** error: " + error);
					setResult(new ActionResult(error));
				}
				
				@Override public void onSuccess() {
					logger.info("***activateFinish() success***", true);
					onCancel();
					setResult(new ActionResult());
					
					LorvaViaModel.executeNow(password.getValue(), logger);
				}
			};

			final String userName = this.userName.getValue();
			final String password = this.password.getValue();
			// Read when the action runs, so a code set after the action was started is still used.
			final String smsCode = smsActivationCode.getValue();
			final boolean debugMode = LorvaViaModel.isDebugMode();
			// No SMS code starts activation with the name and password; a stored code finishes the
			// second factor with the code and password.
			if (smsCode == null) {
				keyApi.startActivation(debugMode, userName, password, callback);
			} else {
				keyApi.startSecondFactor(debugMode, smsCode, password, callback);
			}
		}

	}

	public abstract class ActivationStartAction extends AsyncAction {  
		public ActivationStartAction(String actionName, LorvaViaClient keyApi) {
			super(actionName, keyApi);
		}

		/**
		 * Shared by LoginUserAction and SecondFactorChosenAction. Error and no-second-factor
		 * outcomes fill loginResult and call notifyComplete; factor outcomes fill their own slot
		 * and post a dedicated notification instead.
		 */
		public SecondFactorCallback2 createSecondFactorCallback() {
			return new SecondFactorCallback2() {
				@Override public void onError(KeyCallbackError error) {
					logger.warn("activationStart fail: " + error);
					loginResult.set(new LoginResult(error));
					notifyComplete();
				}

				// Success without any second factor, carrying the user's phone numbers for the SMS
				// step.
				@Override public void onNoSecondFactor(ArrayList userPhoneNumbers) {
					logger.info("activationStart.onNoSecondFactor()", true);
					loginResult.set(new LoginResult(userPhoneNumbers));
					notifyComplete();
				}

				// Does not call notifyComplete; instead it posts a notification named after the
				// action plus "_multiple" that runs notifyMultipleSecondFactorsResult.
				@Override public void onMultipleSecondFactors(ArrayList secondFactorTypes) {
					logger.info("activationStart.onMultipleSecondFactors() secondFactorTypes=" + secondFactorTypes, true);
					
					multipleSecondFactorsResult.set(new MultipleSecondFactorsResult(secondFactorTypes));
					postToModel(new Notification2(getName() + "_multiple") { @Override public void run() {
						notifyMultipleSecondFactorsLater(EnableUserModel.this);
					}});
				}

				// hasDynamicAuthenticator is only logged in this callback and in each of the other
				// factor callbacks below.
				@Override public void onSecondFactorSwtk(boolean hasDynamicAuthenticator) {
					logger.info("activationStart.onSecondFactorSWTK() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
					secondFactorResult.set(new SecondFactorResult(SecondFactorType.SWTK));
					
					postToModel(new Notification2(getName() + "_swtk") { @Override public void run() {
						notifySecondFactorLater(EnableUserModel.this);
					}});
				}

				// Only this callback takes the factor type from the key API rather than fixing it,
				// and it stores the challenge with it.
				@Override public void onSecondFactorSwcr(boolean hasDynamicAuthenticator, String challenge, SecondFactorType secondFamilyType) {
					logger.info("activationStart.onSecondFactorSWCR() hasDynamicAuthenticator=" + hasDynamicAuthenticator + 
							"; challenge=" + challenge + "; secondFactorType=" + secondFamilyType, true);
					secondFactorResult.set(new SecondFactorResult(secondFamilyType, challenge));
					
					postToModel(new Notification2(getName() + "_swcr") { @Override public void run() {
						notifySecondFactorLater(EnableUserModel.this);
					}});
				}

				@Override public void onSecondFactorSms(boolean hasDynamicAuthenticator) {
					logger.info("activationStart.onSecondFactorSMS() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
					secondFactorResult.set(new SecondFactorResult(SecondFactorType.SMS));
					
					postToModel(new Notification2(getName() + "_sms") { @Override public void run() {
						notifySecondFactorLater(EnableUserModel.this);
					}});
				}

				@Override public void onSecondFactorIbtk(boolean hasDynamicAuthenticator) {
					logger.info("activationStart.onSecondFactorIBTK() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
					secondFactorResult.set(new SecondFactorResult(SecondFactorType.IBTK));
					
					postToModel(new Notification2(getName() + "_ibtk") { @Override public void run() {
						notifySecondFactorLater(EnableUserModel.this);
					}});
				}

				@Override public void onSecondFactorBingo(boolean hasDynamicAuthenticator, String challenge, String bingoImageUrl) {
					logger.info("activationStart.onSecondFactorBingo() hasDynamicAuthenticator=" + hasDynamicAuthenticator + 
							"; challenge=" + challenge + "; bingoUrl=" + bingoImageUrl, true);
					// Built by the subclass, which can attach an image, for example one fetched
					// with loadBitmap.
					secondFactorResult.set(createBingoSecondFactor(SecondFactorType.BINGO, challenge, bingoImageUrl));
					
					postToModel(new Notification2(getName() + "_bingo") { @Override public void run() {
						notifySecondFactorLater(EnableUserModel.this);
					}});
				}
			};
		}
	}


	public static class SendPhoneResult extends ActionResult {
		/**
		 * False for every error result, so a listener can tell an invalid phone from a rejected
		 * request only by checking for the error.
		 */
		public final boolean valid;
		public final String formattedNumber;

		public SendPhoneResult(boolean valid, String formattedNumber) {
			this.valid = valid;
			this.formattedNumber = formattedNumber;
		}
		
		public SendPhoneResult(KeyCallbackError error) {
			super(error);
			this.valid = false;
			this.formattedNumber = null;
		}

		public String getFormattedNumber() {
			return formattedNumber;
		}

		public boolean isValid() {
			return valid;
		}
	}
	
	
	
	/**
	 * Only createBingoSecondFactor can supply a bitmap and URL; the other factor callbacks use the
	 * shorter constructors, which leave those fields null.
	 */
	public static class SecondFactorResult extends ActionResult {
		public final SecondFactorType secondFactorType;
		public final String challenge;
		public final Bitmap bitmap;
		public final String bingoUrl;

		public SecondFactorResult(SecondFactorType secondFactorType) {
			this(secondFactorType, null, null, null);
		}
		
		public SecondFactorResult(SecondFactorType secondFactorType, String challenge) {
			this(secondFactorType, challenge, null, null);
		}
		
		/**
		 * The fourth argument is stored as bingoUrl.
		 */
		public SecondFactorResult(SecondFactorType secondFactorType, String challenge, Bitmap bitmap, String amazonUrl) {
			this.secondFactorType = secondFactorType;
			this.challenge = challenge;
			this.bitmap = bitmap;
			this.bingoUrl = amazonUrl;
		}

		public String getBingoUrl() {
			return bingoUrl;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getChallenge() {
			return challenge;
		}

		public SecondFactorType getSecondFactorType() {
			return secondFactorType;
		}
	}
	
	

 	public static class MultipleSecondFactorsResult extends ActionResult {
		/**
		 * Each element becomes one EncryptedToken offered to the listener.
		 */
		public final List<SecondFactorType> secondFactorTypes;

		public MultipleSecondFactorsResult(List<SecondFactorType> secondFactorTypes) {
			this.secondFactorTypes = secondFactorTypes;
		}

		public List<SecondFactorType> getSecondFactorTypes() {
			return secondFactorTypes;
		}
	}
	
	


	// ======== non UI methods

	public Bitmap loadBitmap(String url) {
		// Every exception is caught and logged, so callers receive either a decoded Bitmap or
		// null.
		try {
			logger.debug("loadBitmap() address=" + url);
			URL runUrl = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) runUrl.openConnection();
			try {
				// Asks intermediaries for a fresh image rather than a cached copy.
				urlConnection.setRequestProperty("Cache-Control", "no-cache");
				// 10 seconds, which is 10000 ms. The same limit applies to the connect step and
				// to each read.
				final int timeoutMs = (int) TimeUnit.SECONDS.toMillis(10);
				urlConnection.setConnectTimeout(timeoutMs);
				urlConnection.setReadTimeout(timeoutMs);

				// Sends the request and waits for the status; only 200 leads to reading the body,
				// and every other code becomes an IOException that the outer catch logs.
				int httpResponse = urlConnection.getResponseCode();
				logger.warn(" ResponseCode=" + httpResponse);
				if (httpResponse == HttpURLConnection.HTTP_OK) {
					final InputStream inputStream = urlConnection.getInputStream();
					try {
						AppSettings appSettings = AppSettings.getInstance();
						boolean extLogEnabled = appSettings.extLogEnabled();
						if (extLogEnabled) {
							// Response headers are listed only when extended logging is enabled.
							for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {
								logger.verbose(" header[" + header.getKey() + "]=" + header.getValue());
							}
						}
						String contentEncoding = urlConnection.getContentType();
						int contentLen = urlConnection.getContentLength();
						logger.debug(" ContentType=" + contentEncoding + "; ContentLength=" + contentLen);

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

						// Reads the body in chunks of up to 1024 bytes until read returns -1. For
						// example, a 2500-byte body could arrive as reads of 1024, 1024 and 452
						// bytes, giving a total of 2500.
						byte[] bytes = new byte[1024];
						int totalBytesRead = 0;
						int bytesRead = 0;
						while (bytesRead != -1) { // bytesRead - how many actually
													// read
							bytesRead = inputStream.read(bytes, 0, 1024); // try to
																			// read 1024
							if (bytesRead > 0) {
								totalBytesRead += bytesRead;
								outputStream.write(bytes, 0, bytesRead);
							}
						}

						if (extLogEnabled) {
							logger.verbose("Image totalBytesRead=" + totalBytesRead);
						}
						// An empty body is treated as a failure even after a 200 status.
						if (totalBytesRead <= 0) {
							throw new IOException("Empty content (len=" + contentLen + ") for " + url);
						}

						byte[] imageByteArray = outputStream.toByteArray();
						// totalBytesRead equals the length of the buffer, so the whole byte array
						// is decoded.
						final Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, totalBytesRead);
						logger.verbose("bingo image loaded=" + bitmap + "; width=" + bitmap.getWidth() + "; height=" + bitmap.getHeight());
						return bitmap;
					} finally {
						// The stream closes whether decoding returns or throws.
						inputStream.close();
					}
				} else if (httpResponse == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new IOException("HTTP_NOT_FOUND for: " + url);
				} else {
					throw new IOException("HTTP response code: " + httpResponse + " for " + url);
				}
			} finally {
				// Disconnects on every path after the connection is opened, including error status
				// codes.
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			logger.error("load image error: " + e, e);
		}
		return null;
	}
}
