/*
 * Keeps one current UI state per host and reconciles it with whichever activity or fragment is
 * bound. A state becomes current on the worker thread: stateTask sets currentState under
 * stateLock, runs execute, then calls notifyStateChanged, which posts checkStatesTask to a
 * main-looper handler. checkStates compares that snapshot with boundState; when they differ, or
 * the bound one is stale, it hides and resets the old state, then prepares and shows the new one.
 * The nested state classes specialise these hooks for dialogs, toasts, progress and one-shot
 * actions on the activity. The rest of the host builds intents and opens URLs, and shows a
 * fallback dialog when nothing handles a URL.
 */
package app.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import control.AllowedFeatures;
import control.CodeChecks;
import control.ConnectionErrorReason;
import control.Control;
import control.LinksCacheManager;
import control.LoginError;

import java.util.List;
import java.util.Map;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;
import api.LinksRequest;
import api.LinksRequestCommand;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.dialogs.BaseInfoDialog;
import app.dialogs.CollapsibleDialog;
import app.dialogs.MessageDialog;
import app.dialogs.SelectionDialog;

import app.activity.base.ActivityHost;
import app.activity.base.FragmentMode;
import shared.app.AppStartupParamsMgr;
import shared.app.BaseClient;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.ui.SafeProgressDialog;
import app.shared.ui.component.LinkTextView;
import sab.gt.shared.ui.tooltip.Tooltip;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.shared.util.MobileTool;
import app.shared.util.PipUtils;
import app.shared.util.SystemLinks;
import app.shared.web.WebAppParams;

import res.ColorIds;
import res.StringIds2;
import res.ViewIds;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import sso.AssoAuthenticator;

import app.strings.UiStrings;

import text.CoreUtils;
import text.HttpError;

import utils.AsyncLogger;
import utils.HtmlUtil;
import utils.MessageUtils;
import utils.PhoneUtil;
import utils.TaggedValue;

/**
 * Controller holds and manages states across different activities, when states may restore after activity destroying
 */
public abstract class ActivityStateHost extends BaseSubscription {
	/**
	 * The single Runnable that notifyStateChanged posts to the main-looper handler, so every state
	 * change ends in a checkStates call.
	 */
	public final Runnable checkStatesTask = () -> onCheckStatesTask();
	/**
	 * Used as the cancel action of ProgressLinkState; it pops back or finishes only when an
	 * activity is bound and not already finishing.
	 */
	public final Runnable finishTask = () -> finishActivityIfRunning();

    /**
     * Follow-up action for ActionMessageState.showMessage, where dismissing the message needs
     * nothing beyond clearing the state.
     */
    public static final Runnable noOpRunnable = () -> { doNothing(); };

	/**
	 * The state the host wants shown; null means none. It is written on the worker thread under
	 * stateLock and read without the lock by the getters, hence volatile.
	 */
	public volatile AbstractState currentState;
	/**
	 * The state whose onPrepare and onShow last ran on the bound activity. Only checkStates and
	 * unbindBoundState change it, and it is neither volatile nor locked.
	 */
	public AbstractState boundState;

	public ActivityStateHost(Activity activity) {
		super(activity);
		// initHandler sets the main-looper handler, so notifyStateChanged has something to post
		// to.
		initHandler();
	}

	public ActivityStateHost(BaseSubscription.SubscriptionKey key) {
		this(key, true);
	}

	public ActivityStateHost(BaseSubscription.SubscriptionKey key, boolean register) {
		// register is handed to the superclass unchanged; the one-argument key constructor always
		// passes true.
		super(key, register);
		initHandler();
	}

	/** A UI state of this host (every AbstractState is one). */
	public interface ActivityState {
		String getStateName();
	}

	/** A unit of work of this host (every AbstractState is one): execute is its body. */
	public interface ActivityTask {
		void execute();
	}

	/**
	 * Life cycle: startAction posts stateTask to the worker, which makes the state current, runs
	 * execute and notifies. checkStates later calls onPrepare then onShow while an activity is
	 * bound, and onHide then reset when the state is replaced or unbound. As an inner class it
	 * shares the host's currentState and stateLock.
	 */
	public abstract class AbstractState implements ActivityState, ActivityTask {
		/** Makes the state current and runs it on the worker thread (same as startAction). */
		public void start() {
			startAction();
		}

		/**
		 * activate and show are further names for startAction; dismiss, deactivate and hide below
		 * all end in finish.
		 */
		public void activate() {
			startAction();
		}

		public void show() {
			startAction();
		}

		/** Clears the state if it is still current and lets the screen update. */
		public void finish() {
			clearStateAndNotify(this);
		}

		public void dismiss() {
			finish();
		}

		public void deactivate() {
			finish();
		}

		public void hide() {
			finish();
		}

		/** Hook: the state's screen is destroyed. */
		public void onDestroy() {
		}

		public void startAction() {
			WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
			// With no worker, stateTask is never posted, so the state does not become current and
			// only an error is logged.
			if(worker != null) {
				worker.post(stateTask);
			} else {
				AsyncLogger asyncLogger = AsyncLogger.getInstance();
				String message = String.format( "AbstractState.startAction(%s) failed since AWorker has been already destroyed", this.getClass().getName());
				// Falls back to android.util.Log when no AsyncLogger instance exists.
				if(asyncLogger != null) {
					getLogger().err(message);
				} else {
					Log.e("aTws", message);
				}
			}
		}

		/** Shows the state on the bound activity; by default runs onActivityAvailable. */
		public void onShow() {
			onActivityAvailable();
		}

		public void onPrepare() {
		}

		/** Takes the state off the activity; by default runs onLoadDone. */
		public void onHide() {
			onLoadDone();
		}

		/** Runs after onHide when the state is unbound; by default runs onLoadReset. */
		public void reset() {
			onLoadReset();
		}

		/** Hook of onShow: an activity is bound while this state is current. */
		public void onActivityAvailable() {
		}

		/** Hook of onHide: the state leaves the activity. */
		public void onLoadDone() {
		}

		/** Hook of reset. */
		public void onLoadReset() {
		}

		public String getStateName() {
			return getClass().getSimpleName();
		}

		/** A stale state is shown again at the next checkStates; by default when isDone. */
		public boolean isStale() {
			return isDone();
		}

		/** Hook of isStale: true has the state shown again though it stayed current. */
		public boolean isDone() {
			return false;
		}

		/** Hook of execute: the state's work on the worker thread, after it became current. */
		public void onSettled() {
		}

		/**
		 * Replaces whatever state was current without calling its hooks; the old state is only
		 * hidden once checkStates sees the change.
		 */
		public void setupCurrentState() {
			synchronized (stateLock) {
                currentState = this;
            }
			getLogger().log(".setupCurrentState setting current state - " + getStateName());
		}

		/**
		 * @return true if current state is this state and it has been cleared i.e. is not null
		 */
		public boolean clearCurrentState() {
			// Compare and clear happen under one lock, so a late finish of an old state cannot
			// clear a newer one. Example: A is replaced by B, then A clears itself; currentState
			// is B, so the call returns false and B stays.
			synchronized (stateLock) {
				if (currentState != this) {
					return false;
				}
				getLogger().log(".clearCurrentState clearing state - " + getStateName());
				currentState = null;
			}
			return true;
		}

		/** The state's work on the worker thread; by default runs onSettled. */
		public void execute() {
			onSettled();
		}

		/**
		 * The order matters: the state is current before execute, so execute can clear it again
		 * (ImmediateState with autoFinish), and the notify comes last, so checkStates sees the
		 * final value. An autoFinish state that clears itself in execute is therefore never shown
		 * unless a checkStates runs between the two steps.
		 */
		public Runnable stateTask = new Runnable()
		{
			@Override
			public void run() {
				setupCurrentState();
				execute();
				notifyStateChanged();
			}
		};
	}

	// state that runs its action once and optionally clears itself afterwards
	public abstract class ImmediateState extends AbstractState {

		/**
		 * When true, execute clears the state right after runAction, on the worker thread, before
		 * stateTask notifies.
		 */
		public final boolean autoFinish;

		public ImmediateState(boolean autoFinish) {
			this.autoFinish = autoFinish;
		}

		@Override
		public void execute() {
			runAction();
			if( autoFinish) {
				// Calls clearCurrentState directly rather than clearStateAndNotify, because this
				// already runs on the worker and stateTask notifies next.
				clearCurrentState();
			}
		}

		/** The action; by default runs onSettled. */
		public void runAction() {
			onSettled();
		}

		/** Runs the state now (on the worker thread). */
		public void run() {
			startAction();
		}
	}

    /**
     * autoFinish is false and runAction is empty, so execute does nothing; all the work happens in
     * onShow once checkStates binds the state.
     */
    public abstract class ActivityActionState extends ImmediateState {
	    public boolean pendingShow;

	    public ActivityActionState() {
            super(false);
        }

	    @Override
		public boolean isStale() {
	    	// pendingShow is set when onShow found no activity; the state then counts as stale, so
	    	// the next checkStates hides it and shows it again.
	    	return pendingShow;
		}

		@Override
		public void onShow() {
			final Activity activity = activity();
			if( activity != null) {
				// Runs onActivity, then onAction, then posts the clear, then onComplete.
				// notifyState only posts the clear to the worker, so onComplete runs before that
				// clear takes effect.
				pendingShow = false;
				onActivity( activity);
				onAction();
				notifyState();
				onComplete();
			} else {
				pendingShow = true;
			}
		}

		@Override
		public void runAction() {}

		public void notifyState() {
	    	// Clears only if this state is still current, then asks for a checkStates.
	    	clearStateAndNotify( this);
		}

		/** Runs the action on the activity; by default runs onActivityReady and onActivityAvailable. */
		public void onActivity( Activity activity) {
			onActivityReady( activity);
			onActivityAvailable( activity);
		}

		/** Hook of onActivity. */
		public void onActivityReady( Activity activity) {
		}

		/** Hook of onActivity, after onActivityReady. */
		public void onActivityAvailable( Activity activity) {
		}

		/** Hook: runs after onActivity, while the activity is there. */
		public void onAction() {
		}

		/** Hook: runs after the state has cleared itself. */
		public void onComplete() {
		}
	}

	/**
	 * When shown, pops the back stack or finishes the activity once, through popBackOrFinish;
	 * trigger and handle are names for startAction.
	 */
	public class BackState extends ActivityActionState {
		@Override
		public void onActivity(Activity activity) {
			popBackOrFinish(activity);
		}

		public void trigger() {
			startAction();
		}

		public void handle() {
			startAction();
		}
	}

	/**
	 * execute does nothing; the dialog is built in onPrepare, shown in onShow, dismissed in onHide
	 * and dropped in reset. Because checkStates calls onPrepare on every fresh bind, each bound
	 * activity gets its own dialog.
	 */
	public abstract class DialogState extends AbstractState {
		public Dialog dialog;

		@Override
		public void reset() {
			dialog = null;
		}

		public abstract Dialog createDialog();

		@Override
		public void execute() {
			// do nothing here even though it's mandatory, all actions are performed by onPrepare/onShow/onHide
		}

		@Override
		public void onPrepare() {
			// createDialog may return null, for example with no bound activity; onShow and onHide
			// then skip the dialog.
			dialog = createDialog();
		}

		@Override
		public void onShow() {
			if (dialog != null) {
				dialog.show();
			}
		}

		@Override
		public void onHide() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		public Dialog getDialog() {
			return dialog;
		}

		public boolean isDialogShowing() {
			return dialog != null && dialog.isShowing();
		}
	}

	public class ToastState extends ActivityActionState
	{
		public String text;
		public int duration;

		public ToastState( int textResId, int duration) {
			text = AndroidResources.getString(textResId);
			this.duration = duration;
		}

		public ToastState() {
			text = "";
			duration = 0;
		}

		@Override
		public void onActivity(Activity activity) {
			onActivityAttached(activity);
			makeToast().show();
			onShown();
		}

		public Toast makeToast() {
			return createToast();
		}

		/** Hook: builds the toast. */
		public Toast createToast() {
			return Toast.makeText(activity(), text, duration);
		}

		/** Hook: the toast was shown. */
		public void onShown() {
		}

		/** Hook: an activity is there to show the toast. */
		public void onActivityAttached(Activity activity) {
		}

		public void setText(final String text, final int duration) {
			this.text = text;
			this.duration = duration;

			startAction();
		}
	}

	public abstract class FragmentDialogState extends DialogState {
		public boolean dismissed;

		/** Subclasses give the id under one of its two names (getDialogId or getType). */
		public int getDialogId() {
			return getType();
		}

		public int getType() {
			return getDialogId();
		}

		@Override
		public Dialog createDialog() {
			return onCreateDialog();
		}

		/** Hook: builds the dialog when the subclass does not override createDialog. */
		public Dialog onCreateDialog() {
			return null;
		}

		/** Hook: false keeps the dialog from showing. */
		public boolean shouldShow() {
			return true;
		}

		@Override
		public void onShow() {
			// Only a SelectionDialog is shown here, and only when shouldShow agrees; any other
			// dialog returned by onCreateDialog stays hidden.
			if (getDialog() instanceof SelectionDialog && shouldShow()) {
				((SelectionDialog) getDialog()).showIfNeeded();
			}
		}

		@Override
		public void reset() {
			// The checkbox result goes into dismissed only when the state is not stale, that is
			// when it is really leaving rather than being shown again; super.reset then drops the
			// dialog.
			SelectionDialog selectionDialog = (SelectionDialog) getDialog();
			if (selectionDialog != null) {
				final boolean stateChanged = !isStale();
				if (stateChanged) {
					dismissed = selectionDialog.isChecked();
				}
			}
			super.reset();
		}

		@Override
		public void onHide() {
			// The dialog is dismissed first, then removed from its owner activity under
			// getDialogId, which needs the owner read from the dialog before reset nulls it.
			super.onHide();
			Dialog dialog = (SelectionDialog) getDialog();
			if (dialog != null) {
				final Activity activity = dialog.getOwnerActivity();
				if (activity != null) {
					activity.removeDialog(getDialogId());
				}
			}
		}

		public void setDismissed( boolean dismissed) {
			this.dismissed = dismissed;
		}

		public boolean isDismissed() {
			return dismissed;
		}
	}

	/**
	 * showWith sets message, dismissAction and ready on the worker, makes the state current and
	 * notifies. isStale returns ready, so a new message on a state that is already bound still
	 * gets rebuilt, and onPrepare clears ready so the rebuild happens once per showWith.
	 */
	public class MessageDialogState extends DialogState {
		public String message;
		public boolean ready;
		public Runnable dismissAction;
		public Runnable defaultDismiss;

		{
			// Built per instance; it clears this state if it is still current.
			defaultDismiss = new Runnable() {
				@Override
				public void run() {
					clearStateAndNotify(MessageDialogState.this);
				}
			};
		}

		@Override
		public boolean isStale() {
			return ready;
		}

		@Override
		public void onPrepare() {
			ready = false;
			super.onPrepare();
		}

		public void showDefault(String message) {
			showWith(message, defaultDismiss);
		}

		public void show(String message) {
			showDefault(message);
		}

		@Override
		public Dialog createDialog() {
			Dialog dialog = null;
			Activity activity = activity();
			// Returns null when no activity is bound or the message is blank. The HTML is
			// stripped, and cancelling the dialog runs the same dismissAction as its button.
			if( activity != null && CoreUtils.isNotBlank( message)) {
				dialog = createMessageDialog(activity, HtmlUtil.stripHtml( message), dismissAction);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						dismissAction.run();
					}
				});
			}
			return dialog;
		}

		public Dialog createMessageDialog( Activity activity, String message, Runnable dismissAction) {
			return BaseUIUtil.createMessageDialog(activity, message, dismissAction);
		}

		public String getMessage() {
			return message;
		}

		public Runnable getDismissRunnable() {
			return dismissAction;
		}

		/**
		 * The fields are written inside the worker task, on the same thread as the other state
		 * tasks, so a message change keeps its place in that order. Example: state M shows "A";
		 * showWith("B") sets ready, checkStates sees M as stale and rebuilds its dialog with "B".
		 */
		public void showWith(final String message, final Runnable action) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					MessageDialogState.this.message = message;
					MessageDialogState.this.dismissAction = action;

					ready = true;

					setupCurrentState();
					notifyStateChanged();
				}
			};
            WorkerThreadManager.getWorker().post(task);
		}
	}

	public abstract class ConfirmDialogState extends MessageDialogState {
		/**
		 * These three runnables go to the dialog buttons; each one clears the state first and then
		 * runs its outcome chain.
		 */
		public final Runnable positiveTask = this::onPositive;
		public final Runnable negativeTask = this::onNegative;
		public final Runnable neutralTask = this::onNeutral;
		public final int titleRes;
		public final int messageRes;
		public int flags;

		// The three outcomes under the names subclasses override: positive onConfirmed <- onProceed <- onOk
		// <- onConfirm; negative onDeclined <- onPositiveAction <- onCancel <- onCancel2 <- onCancel4;
		// neutral onCancelled <- onDiscard.
		public void onDeclined() {
			onPositiveAction();
		}

		public void onCancel() {
			onCancel2();
		}

		public void onCancel2() {
			onCancel4();
		}

		public void onCancel4() {
		}

		public void onPositiveAction() {
			onCancel();
		}

		public void onProceed() {
			onOk();
		}

		public void onOk() {
			onConfirm();
		}

		public void onConfirm() {
		}

		public void onDiscard() {
		}

		public ConfirmDialogState() {
			this(StringIds2.confirm_title, StringIds2.confirm_message, Integer.MAX_VALUE);
		}

		public ConfirmDialogState(int titleRes, int messageRes, int flags) {
			this.titleRes = titleRes;
			this.messageRes = messageRes;
			this.flags = flags;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		/**
		 * The clear is only posted to the worker, while onConfirmed runs at once on the calling
		 * thread.
		 */
		public final void onPositive() {
			clearStateAndNotify(this);
			onConfirmed();
		}

		public final void onNegative() {
			clearStateAndNotify(this);
			onDeclined();
		}

		public void onNeutral() {
			clearStateAndNotify(this);
			onCancelled();
		}

		public void onConfirmed() {
			onProceed();
		}

		public void onCancelled() {
			onDiscard();
		}

		@Override
		public Dialog createDialog() {
			final Activity activity = activity();
			// No activity gives no dialog, so onShow and onHide do nothing.
			return activity != null ? createDialog(activity, getMessage(), titleRes, messageRes, flags, positiveTask, negativeTask, neutralTask) : null;
		}

		public Dialog createDialog( Activity activity, String message, int titleId, int msgId, int flags,
		                      final Runnable positive, final Runnable negative, final Runnable neutral) {
			return BaseUIUtil.createDialogFull( activity, message, titleId, msgId, flags, positive, negative, neutral);
		}
	}

	/**
	 * createDialog chooses among no dialog in an internal build while a startup mode is set, a
	 * tooltip when LoginError.isPaperInvalid accepts the link info, and otherwise the message
	 * dialog, possibly with a clickable link.
	 */
	public abstract class TooltipDialogState extends ActionMessageState {
		public Tooltip tooltip;
		public HttpError linkInfo;

		@Override
		public void reset() {
			// The tooltip is dropped before super.reset drops the dialog, so the next bind builds
			// both again.
			tooltip = null;
			super.reset();
		}

		public abstract Tooltip createTooltip();

		@Override
		public void onHide() {
			if( tooltip != null) {
				tooltip.dismiss();
			}
			super.onHide();
		}

		@Override
		public void onShow() {
			AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();

			// With a startup mode set, the dialog is shown unless shouldSkipStartup says the
			// screen handled it; in an internal build createDialog returned null there, so nothing
			// shows.
			if( mode != null) {
				if( !shouldSkipStartup( mode)) {
					super.onShow();
				}
			} else if( tooltip != null) {
				showTooltip( tooltip);
			} else {
				super.onShow();
			}
		}

		public abstract void showTooltip( Tooltip tooltip);

		public boolean shouldSkipStartup(AppStartupParamsMgr.StartupMode mode) {
			return showLoginErrorInStartup(mode);
		}

		/** Hook: true when the screen showed the error itself in the startup mode. */
		public boolean showLoginErrorInStartup(AppStartupParamsMgr.StartupMode mode) {
			return false;
		}

		public String errorText() {
			return getMessage();
		}

		public HttpError linkInfo() {
			return getLinkInfo();
		}

		public void setError(HttpError error) {
			setLinkInfo(error);
		}

		public void showError(String message, Runnable then) {
			showMessageThen(message, then);
		}

		public HttpError getLinkInfo() {
			return linkInfo;
		}

		public void setLinkInfo(HttpError error) {
			// The stored value is the wrapped one; wrapLinkInfo reads the code first, so error
			// must not be null.
			this.linkInfo = wrapLinkInfo( error);
		}

		@Override
		public Dialog createDialog() {
			if( AllowedFeatures.isInternalBuild() && AppStartupParamsMgr.getStartupMode() != null) {
				return null;
			}
			if( LoginError.isPaperInvalid( getLinkInfo())) {
				tooltip = createTooltip();
				return null;
			}
			return super.createDialog();
		}

		@Override
		public Dialog createMessageDialog(Activity activity, String message, Runnable dismissAction) {
			final HttpError info = linkInfo;

			// For an invalid-credentials code while AppConfig's paper trading logon state passes
			// CodeChecks.isCodeZero, createLinkDialog replaces the normal message dialog.
			if (isSpecialLink(info) && CodeChecks.isCodeZero(AppConfig.INSTANCE.getPaperTradingLogonState())) {
				return createLinkDialog(activity);
			} else {
				Dialog dialog = super.createMessageDialog(activity, message, dismissAction);

				// With a redirect URL, the label text is replaced by the HTML message as spans,
				// auto-linking is turned off and LinkMovementMethod makes the anchors clickable. A
				// click runs dismissAndSave, and the cast expects BaseUIUtil to return a
				// MessageDialog.
				if( info != null && CoreUtils.isNotBlank( info.getRedirectUrl()))
				{
					LinkTextView binaryChartLabel = (LinkTextView) ((MessageDialog) dialog).getView().findViewById(ViewIds.message_text);
					binaryChartLabel.setAutoLinkMask(0);
					binaryChartLabel.setMovementMethod(LinkMovementMethod.getInstance());
					binaryChartLabel.setText(BaseUIUtil.htmlToSpanned(info.getMessage()), TextView.BufferType.SPANNABLE);
					binaryChartLabel.linkClickCallback(() -> dismissAndSave( dialog, info), true);
				}

				return dialog;
			}
		}

		public Dialog createLinkDialog(Activity activity) {
			return createErrorDialog(activity);
		}

		/** Hook: the dialog for the invalid-credentials link; the plain message dialog by default. */
		public Dialog createErrorDialog(Activity activity) {
			return BaseUIUtil.createMessageDialog(activity, HtmlUtil.stripHtml(getMessage()), getDismissRunnable());
		}

		public static void dismissAndSave(Dialog dialog, HttpError info) {
			// cancel fires the cancel listener set in MessageDialogState.createDialog, so
			// dismissAction runs before the login call with the redirect URL and false.
			dialog.cancel();
			BaseClient.getInstance().loginWithFlag(info.getRedirectUrl(), false);
		}

		public final boolean isSpecialLink(HttpError info) {
			// Special means the code matches either of the two invalid-credentials codes.
			return info != null && (info.getCode() == ConnectionErrorReason.INVALID_CREDENTIALS.getCode() || info.getCode() == LoginError.INVALID_CREDENTIALS2.getCode());
		}

		public final HttpError wrapLinkInfo(HttpError linkInfo) {
			// For a special code with a stored URL, it builds a new ConnectionErrorReason whose
			// message wraps the link template in html, with newlines turned into br tags. It keeps
			// the code, detail and count and passes the URL last. Any other input is returned
			// unchanged.
			int linkCode = linkInfo.getCode();
			if (isSpecialLink(linkInfo)) {
				String url = SharedPersistentStorage.getInstance().getMiscUrlsPayload();
				if (CoreUtils.isNotBlank(url)) {
					String linkMessageTemplate = UiStrings.format( UiStrings.LINK_TEMPLATE, "<a href=\"" + url + "\">", "</a>")
							.replaceAll("\n", "<br/>");
					linkInfo = new ConnectionErrorReason( linkCode, "<html>" + linkMessageTemplate + "</html>", linkInfo.getDetail(), linkInfo.getCount(), url);
				}
			}
			return linkInfo;
		}
	}

	/**
	 * In requestLink, completed set by the cancel action means the user gave up, so the link
	 * callbacks skip linkAction; execute resets it to false each time the state becomes current.
	 */
	public class FlaggedProgressState extends ProgressDialogState {
		public boolean completed;

		public FlaggedProgressState() {
			super(true);
			setCancelAction(new Runnable() {
				@Override
				public void run() {
					completed = true;
					clearStateAndNotify(FlaggedProgressState.this);
				}
			});
		}

		@Override
		public void execute() {
			completed = false;
		}

		public boolean isCompleted() {
			return completed;
		}
	}

	public class PickerDialogState extends ActionMessageState
	{
		public final int resId;
		public final boolean cancellable;

		public PickerDialogState(int resId) {
			this( resId, true);
		}

		public PickerDialogState(int resId, boolean cancellable) {
			this.resId = resId;
			this.cancellable = cancellable;
		}

		/**
		 * linkUrl is set at once on the calling thread, while the message is set later on the
		 * worker; dismissing clears the state and then pops back.
		 */
		public void showLinkDialog(final String message, final String linkUrl) {
			this.linkUrl = linkUrl;
			showMessageThen(message, new Runnable() {
				@Override
				public void run() {
					final Activity activity = activity();
					if( activity != null ) {
						popBackOrFinish(activity);
					}
				}
			});
		}

		public String linkUrl;

		@Override
		public Dialog createDialog() {
			final Activity activity = activity();
			// The message and linkUrl travel together as a TaggedValue. A cancel action is passed
			// only when cancellable, otherwise null.
			BaseInfoDialog dialog = activity != null ?
				BaseUIUtil.createCancelableProgressDialog(activity, resId, new TaggedValue(getMessage(), linkUrl), getDismissRunnable(), cancellable ? () -> clearAndNotify() : null) : null
			;
			return dialog;
		}

		public final void clearAndNotify() {
			clearStateAndNotify(PickerDialogState.this);
		}
	}

	public class ActionMessageState extends MessageDialogState {
		public void showMessage(String message) {
			showMessageThen(message, noOpRunnable);
		}

		public void showMessageText(String message) {
			showMessage(message);
		}

		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * The given action is wrapped so that the state clear is posted before the caller's action
		 * runs.
		 */
		public void showMessageThen(String message, final Runnable action) {
			showWith(message, new Runnable() {
				@Override
				public void run() {
					clearStateAndNotify(ActionMessageState.this);
					action.run();
				}
			});
		}
	}

	public class ProgressDialogState extends DialogState{
		public String progressMessage;
		public final boolean cancelable;
		public Runnable onCancelAction;
		/**
		 * Reads onCancelAction when the cancel happens, so setCancelAction after the dialog is
		 * built still takes effect; a null action makes cancel do nothing extra.
		 */
		public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if( onCancelAction != null) {
					onCancelAction.run();
				}
			}
		};

		public ProgressDialogState(boolean cancelable, Runnable onCancelAction) {
			this.cancelable = cancelable;
			this.onCancelAction = onCancelAction;
			// The default message comes from a string resource, and setProgressMessage replaces it
			// before the next createDialog.
			this.progressMessage = AndroidResources.getString(StringIds2.progress_message);
		}

		public ProgressDialogState(boolean cancelable) {
			this(cancelable,null);
		}

		@Override
		public Dialog createDialog() {
			SafeProgressDialog dialog = null;

			final Activity activity = activity();

			if( activity != null) {
				TypedValue typedValue = new TypedValue();

				// The theme attribute resolves to a style resource id, which the progress dialog
				// is built with; the dialog is indeterminate.
				activity.getTheme().resolveAttribute(ColorIds.progress_dialog_theme, typedValue, true);	// select style for theme
				dialog = new SafeProgressDialog(activity, typedValue.resourceId);
				dialog.setMessage(progressMessage);
				dialog.setCancelable(cancelable);
				dialog.setOnCancelListener(cancelListener);
				dialog.setIndeterminate(true);
			}
			return dialog;
		}

		public void setCancelAction(Runnable onCancelAction) {
			this.onCancelAction = onCancelAction;
		}

		public void setProgressMessage(final String progressMessage) {
			this.progressMessage = progressMessage;
		}

		public void showProgress() {
			startAction();
		}
	}

	/** Progress state of a task the user may cancel; isCancelled tells the task to drop its result. */
	public class ProgressTask extends ProgressDialogState {
		/**
		 * Written by the cancel action and read by whatever runs the task, hence volatile.
		 */
		public volatile boolean cancelled;

		public ProgressTask() {
			super(true);
			setCancelAction(() -> {
				cancelled = true;
				clearStateAndNotify(ProgressTask.this);
			});
		}

		@Override
		public void execute() {
			// Becoming current resets the flag, so a reused ProgressTask starts uncancelled.
			cancelled = false;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/** Progress state of a task that starts with startProgress and ends with finish. */
	public abstract class ProgressTaskState extends ProgressDialogState {
		public ProgressTaskState() {
			super(true);
		}

		public void startProgress() {
			startAction();
		}
	}

	public final class WindowFlagProgressState extends ProgressDialogState {

		public WindowFlagProgressState(boolean cancelable, Runnable onCancelAction) {
			super(cancelable, onCancelAction);
		}

		@Override
		public Dialog createDialog() {
			Dialog dialog = super.createDialog();
			if( dialog != null) {
				// These window flags keep the dialog from taking focus or touches, so the progress
				// shows while input goes to the window behind it.
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			}
			return dialog;
		}
	}

	public class ProgressRunState extends ProgressDialogState
	{
		public ProgressRunState() {
			super(true);
		}

		/**
		 * Taken and nulled by complete before it runs.
		 */
		public Runnable onComplete;

		@Override
		public void finish() {
			clearStateAndNotify(this);
		}

		/** Ends the progress and runs the completion action, if one is set (once: the action may call complete()). */
		public void complete() {
			finish();
			// The action is read and nulled before it runs, so a complete() called from inside the
			// action finds null and does not run it twice.
			Runnable action = onComplete;
			onComplete = null;
			if (action != null) {
				action.run();
			}
		}

		public void setOnComplete(Runnable onComplete) {
			this.onComplete = onComplete;
		}

		/**
		 * The runnable becomes the cancel action, not a task to execute, and the state is then
		 * started.
		 */
		public void runWith(final Runnable runnable) {
			setCancelAction(runnable);
			startAction();
		}
	}

	public class ProgressLinkState extends ProgressDialogState {
		public ProgressLinkState() {
			// Cancelling runs finishTask, so leaving the progress also leaves the screen; runTask
			// runs on the worker after the state becomes current.
			super( true, finishTask);
		}

		/** The state's body is its task. */
		@Override
		public void execute() {
			runTask();
		}

		/** Hook: the work shown under this progress. */
		public void runTask() {
		}
	}

	public AbstractState getState() {
		return currentState;
	}

	/**
	 * Only stored and read by this class.
	 */
	public volatile boolean messageShown;

	public void setMessageShown(boolean messageShown) {
		this.messageShown = messageShown;
	}

	public boolean isMessageShown() {
		return messageShown;
	}

	public void resubscribeAll() {
		resubscribe();
	}

	/** Hook: an authentication done in the background failed. */
	public void onAuthFailed() {
		getLogger().err(".onAuthFailed");
	}

	public AbstractState currentState() {
		return currentState;
	}

	public AbstractState getCurrentState() {
		return currentState;
	}

	/** Asks the screen to bind the current state again (on the main thread). */
	public void updateStates() {
		notifyStateChanged();
	}

	@Override
	public void refresh() {
		notifyStateChanged();
	}

	public static Intent createUriIntent(Uri uri) {
		return createViewIntent(uri);
	}

	/**
	 * Static so it is shared across activities; openUrlWithOptions stores the failure message and
	 * URL here just before showDialog(76), so the code that builds that dialog can read them.
	 */
	public static TaggedValue pendingDialogInfo;

    public static TaggedValue getPendingDialogInfo() {
        return pendingDialogInfo;
    }

    public static void setPendingDialogInfo(TaggedValue pendingDialogInfo) {
        ActivityStateHost.pendingDialogInfo = pendingDialogInfo;
    }

    public ActivityStateHelper toastState;
	public final Object stateLock = new Object();

	/**
	 * Lazily created and not synchronized, so the first call should come from one thread.
	 */
	public ActivityStateHelper getToastState() {
		if( toastState == null) {
			toastState = new ActivityStateHelper(this);
		}
		return toastState;
	}

	public void showHelperState() {
		getToastState().show();
	}

	@Override
	public final void onActivityBind(Activity activity) {
		onActivityBinding(activity);
		logState(".bind()->", currentState, activity);
		checkStates();
	}

	@Override
	public final void onFragmentBind(ActivityHost fragment) {
		onFragmentBinding(fragment);
		logState(".bind()->", currentState, fragment);
		checkStates();
	}

	public AbstractState getBoundState() {
		return boundState;
	}

	/**
	 * Reads currentState once under the lock, so the decision uses one snapshot. Example: P is
	 * bound and M is current, so P.onHide dismisses the progress, P.reset drops it, M.onPrepare
	 * builds the message dialog and M.onShow shows it. With no activity nothing is bound, M stays
	 * current, and the next bind shows it.
	 */
	public final void checkStates() {
	    AbstractState state;
        synchronized ( stateLock) {
            state = currentState;
        }
		logState(".checkStates()->", state, null);

		// Acts when the bound state differs from the current one, or is the same but stale, which
		// covers the re-show of a state that is already bound.
		if ((boundState != state) || boundState != null && boundState.isStale())
		{
			logState(".checkStates()=", boundState, null);

			unbindBoundState();
			if (activity() != null) {
				boundState = state;

				if (state != null) {
					// onPrepare runs before onShow, so dialogs exist before they are shown.
					state.onPrepare();
					boundState.onShow();
				}
			} else {
				boundState = null;
				logState("checkState() on unbinded activity: ", currentState, null);
			}
		}
	}

	public final void unbindBoundState()
	{
		if (boundState != null) {
			// onHide comes before reset because onHide still needs the dialog or tooltip that
			// reset drops.
			boundState.onHide();
			boundState.reset();
			boundState = null;
		}
	}

	public final void logState(String prefix, AbstractState state, Object source) {
		// The text is built only when extended logging is on.
		if (getLogger().extLogEnabled()) {
			StringBuilder builder = new StringBuilder();
			if (source != null) {
				builder.append(source.getClass().getName());
				builder.append("(");
				builder.append(source);
				builder.append(")->");
			}
			builder.append(prefix).append(state == null ? "null" : state.getStateName());
			getLogger().log(builder.toString());
		}
	}

	private void onCheckStatesTask()
	{
		checkStates();
	}

	private void finishActivityIfRunning()
	{
		Activity activity = activity();
		if( activity != null ) {
			// Skips activities already finishing, so a second cancel does not pop or finish twice.
			if(!activity.isFinishing()) {
				popBackOrFinish(activity);
			}
		}
	}

    @Override
    public final void onActivityUnbind(Activity activity) {
        // Only the binding is dropped; currentState is kept, so the next bind shows the same state
        // again.
        logState(".unbind()->", boundState, activity);
        unbindBoundState();
		onActivityUnbound(activity);
    }

    @Override
    public final void onFragmentUnbind(ActivityHost fragment) {
        logState(".unbind()->", boundState, fragment);
        unbindBoundState();
		onFragmentUnbound(fragment);
    }

    // onActivityBinding / onFragmentBinding / onActivityUnbound / onFragmentUnbound are the
    // BaseSubscription hooks; the final overrides above call them.

	@Override
	public void onActivityDestroy(Activity activity) {
		// check state immediately
		checkStates();
		// Clean the state in worker thread
		WorkerThreadManager.getWorker().post(new Runnable() {
			@Override
			public void run() {
				// After the immediate checkStates, the worker clears whatever state is current and
				// drops the handler. Later notifyStateChanged calls then post nothing until a
				// handler is set again.
				synchronized (stateLock) {
					if(currentState != null) {
						currentState.clearCurrentState();
					}
				}
				handler = null;
			}
		});
		super.onActivityDestroy(activity);
	}

	public void clearStateAndNotify(final AbstractState state) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (stateLock) {
					// A null state clears any current state; otherwise only that state, if it is
					// still current. The notify happens either way, and posting to the worker
					// keeps this behind earlier state tasks.
					if (currentState != null && (state == null || state == currentState)) {
						currentState.clearCurrentState();
					}
				}
				notifyStateChanged();
			}
		};
        WorkerThreadManager.getWorker().post(task);
	}

	public void post(Runnable task) {
		// Hands the task to executeRunnable of the superclass.
		executeRunnable(task);
	}

	/**
	 * Single-fragment mode finishes the given activity; otherwise the back stack of the bound
	 * activity() is popped, not of the argument.
	 */
	public void popBackOrFinish( Activity activity) {
		if (FragmentMode.isSingleFragmentMode()) {
			activity.finish();
		} else {
			((BackStackNavigator) activity()).popBackStack();
		}
	}

	@Override
	public void setHandlerEnabled(boolean enabled) {
		WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
		if( worker != null ) {
			// The handler is built here but assigned on the worker, in order with the state tasks.
			// Enabling also notifies, so changes missed while disabled are shown; with no worker
			// the handler is left as it is.
			final Handler newHandler = enabled ? new Handler(Looper.getMainLooper()) : null;
			worker.post(new Runnable() {
				@Override
				public void run() {
					ActivityStateHost.this.handler = newHandler;
					notifyStateChanged();
				}
			});
		}
		super.setHandlerEnabled(enabled);
	}

	public Handler handler;

    public void initHandler() {
    	Handler handler = new Handler(Looper.getMainLooper());

		// Assigned directly when no worker exists, otherwise through the worker like the other
		// handler writes.
		if( WorkerThreadManager.getWorker() == null) {
			this.handler = handler;
		} else {
			WorkerThreadManager.getWorker().post(new Runnable() {
				@Override
				public void run() {
					ActivityStateHost.this.handler = handler;
				}
			});
		}
    }

	public static Intent createViewIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// ACTION_VIEW intent that also grants the receiver read access to the URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static Intent createWebAppIntent(Context context, Class cls, WebAppParams params) {
		Intent intent = new Intent(context, cls);
		// The web app reads its parameters and the transparent flag under these extra keys.
		intent.putExtra( "sab.gt.activity.webapp.url.data", params);
		intent.putExtra( "sab.gt.activity.transparent", true);
		return intent;
	}

	public static void showToast(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	public static void doNothing() {}

	public void notifyStateChanged() {
		// The handler is read once into a local, so a concurrent reset to null between the check
		// and the post cannot break the call.
		Handler currentHandler = handler;
		if( currentHandler != null) {
            currentHandler.post(checkStatesTask);
        }
	}

	public final Intent createUrlIntent(Context context, String url, boolean allowNavigateInExtBrowser, String fromTag,
									 SsoAction action, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, List displayRules) {
		Class webAppClass = getWebAppClass();
		// The SSO action's target class, when present, replaces the default web app class.
		if( action != null ) {
			Class targetClass = action.getTargetClass();
			if( targetClass != null ) {
				webAppClass = targetClass;
			}
		}

		WebAppParams params = buildWebAppParams( url, action, ssoType, displayRules, fromTag, allowNavigateInExtBrowser);
		return createWebAppIntent(context, webAppClass, params);
	}

	public WebAppParams buildWebAppParams( String url,
	                                SsoAction action,
									RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType,
	                                List displayRules,
									String fromTag,
									boolean allowNavigateInExtBrowser)
	{
		// The external browser is allowed only if the caller allows it, there are no display rules
		// and the build is not impact-only. Example: true with a one-item rules list gives false.
		allowNavigateInExtBrowser = allowNavigateInExtBrowser
								   && MessageUtils.isEmptyCollection( displayRules)
								   && !AllowedFeatures.isImpactOnly();

		WebAppParams params = new WebAppParams()
								.setSsoAction(action)
								.setBaseUrl(url)
								.setAllowNavigateInExtBrowser(allowNavigateInExtBrowser)
								.setDisplayRules(displayRules)
								.setFrom( fromTag);

       // Without an SSO type the web app is told to skip SSO authentication.
       if( ssoType != null) {
           params.setSsoType(ssoType);
       } else {
           params.setSkipSsoAuthentication(true);
       }
		return params;
	}

	public Class getWebAppClass() {
		return AppServices.getInstance().getDefaultWebAppClass();
	}

	public void requestLink(final LinkType type, final String defaultUrl, final LinksUtils.LinkCallback linkAction) {
		// A cached link is used at once: its resolved URL when the key is empty, otherwise its
		// key. Without one, a cancellable progress is shown while the links are requested, and a
		// failure or missing link falls back to defaultUrl.
		LinkItem linkItem = LinksCacheManager.findLinkForDescriptorType( type, LinksCacheManager.getInstance().getLinks());
		if( linkItem != null) {
			if( linkItem.isKeyEmpty()) {
				linkAction.onUrl( linkItem.getResolvedUrl());
			} else {
				linkAction.onKey( linkItem.getKey());
			}
		} else {
			final FlaggedProgressState state = new FlaggedProgressState();
			state.startAction();

			Control.getInstance().sendMessage( LinksRequest.fromType( type), new LinksRequestCommand(new LinksListener() {
				@Override
				public void onLinksLoaded(Map links) {
					// completed is read before the clear; true means the user cancelled the
					// progress, so linkAction is not called.
					final boolean completed = state.isCompleted();
					clearStateAndNotify(state);
					if (!completed) {
						final LinkItem item = LinksCacheManager.findLinkForDescriptorType(type, links);
						if( item != null) {
							linkAction.onUrl( item.getResolvedUrl());
						} else {
							linkAction.onUrl(defaultUrl);
							getLogger().err(".requestLink Could not fetch link of type: " + type + ". Got empty link in response");
						}
					}
				}

				@Override
				public void onFailure(String message) {
					final boolean completed = state.isCompleted();
					clearStateAndNotify(state);

					getLogger().err(".requestLink Could not fetch link of type: " + type + ". Reason: " + message);
					if (!completed) {
						linkAction.onUrl(defaultUrl);
					}
				}
			}));
		}
	}

	public void showToastOnUi(final String toastText) {
		final Activity activity = activity();

		// Without a bound activity the toast is dropped.
		if( activity != null) {
			activity.runOnUiThread(() -> showToast( activity, toastText));
		}
	}

	public final void startUrlActivity(
			Activity activity,
			String url,
			boolean allowNavigateInExtBrowser,
			String fromTag,
			SsoAction action,
			RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType,
			List displayRules)
	{
		Intent intent = createUrlIntent(activity, url, allowNavigateInExtBrowser, fromTag, action, ssoType, displayRules);
		// The intent is marked when it is started from the main activity as PipUtils sees it.
		if( PipUtils.isMainActivity( activity)) {
			intent.putExtra( "sab.gt.activity.video.extra_started_from_video_task", true);
		}

		activity.startActivity(intent);
	}

	public final void openTradingSettingsLink(Activity activity, Uri uri) {
		// A positive reqId becomes the request code for startActivityForResult; a missing, blank,
		// unparseable, zero or negative one gives a plain start. Example: reqId=12 gives a result
		// request with code 12, while reqId=abc is logged and started plainly.
		int requestCode = 0;
		final String requestIdStr = uri.getQueryParameter("reqId");
		if(CoreUtils.isNotBlank(requestIdStr)) try {
			requestCode = Integer.parseInt( requestIdStr);
		} catch(NumberFormatException e) {
			getLogger().err(".openTradingSettingsLink" + e.getMessage(), e);
		}
		// use appropriate start method
		if( requestCode > 0 ) {
			activity.startActivityForResult(AppServices.getInstance().createLinkIntent( activity, uri), requestCode );
		} else {
			activity.startActivity(AppServices.getInstance().createLinkIntent( activity, uri));
		}
	}

	public final boolean openUrl( String url, boolean atAppLevel, String fromTag) {
		// Allows the external browser, with no SSO action, SSO type or callbacks.
		return openUrlWithOptions( url, atAppLevel, fromTag, true, null, null, null);
	}

	public final boolean openUrlWithOptions(String url, boolean allowAppLink, String fromTag, boolean allowNavigateInExtBrowser, SsoAction action, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, MobileTool.ToolCallbacks callback) {
		// dialogMsg starts as the cannot-open text, and each branch that handles the URL sets it
		// to null; the method returns true exactly when it ends null.
		String dialogMsg = AndroidResources.getString( StringIds2.cannot_open_url);
		if (CoreUtils.isNotBlank(url)) {
			final Activity boundActivity = activity();
			// Falls back to AppServices' current activity when none is bound.
			final Activity activity = boundActivity != null ? boundActivity : AppServices.getCurrentActivity();
			if( activity != null) {
				try {
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					if( CoreUtils.isEmpty( scheme) ) {
						uri = Uri.parse("http://" + url);
						scheme = uri.getScheme();
					}
					// http and https open in the web app only when allowAppLink is set; otherwise
					// such URLs fall through to the later checks.
					if (allowAppLink && (PhoneUtil.isHttp(scheme) || PhoneUtil.isHttps(scheme))) {
						List items = callback != null ? callback.getItems() : null;
						startUrlActivity( activity, uri.toString(), allowNavigateInExtBrowser, fromTag, action, ssoType, items);
						dialogMsg = null;
					} else if (PhoneUtil.isSso(scheme)) {
						// An SSO link counts as handled only if processSsoLink returns true.
						if( AssoAuthenticator.processSsoLink(activity, url, fromTag)) {
							dialogMsg = null;
						}
					} else if( PhoneUtil.isMobileTool(scheme)) {
						// The returned string replaces dialogMsg, so a null return counts as
						// success; without a callback a default supplies null items and this host.
						dialogMsg = SystemLinks.openMobileToolUri( activity, uri, callback != null ? callback : new MobileTool.ToolCallbacks() {
							@Override
							public List getItems() {
								return null;
							}

							@Override
							public ActivityStateHost getSubscription() {
								return ActivityStateHost.this;
							}

							@Override
							public String getTitle() {
								return null;
							}
						});
					} else if( PhoneUtil.isBulletin( url)) {
						getToastState().showBulletin(null);
						dialogMsg = null;
					} else if( PhoneUtil.isTradingSettings(scheme)) {
						openTradingSettingsLink( activity, uri);
						dialogMsg = null;
					} else {
						Intent intent = createViewIntent(uri);
						// The view intent is started only when some app can resolve it; otherwise
						// the cannot-open text stays.
						if (BaseUIUtil.canResolveIntent(intent)) {
							activity.startActivity(intent);
							dialogMsg = null;
						} else {
							getLogger().err( String.format( ".openUrl Failed to open URL %s since no appropriate application found.", url) );
						}
					}
				} catch (Exception e) {
					// Any exception leaves the cannot-open text in place, so the failure dialog is
					// shown.
					getLogger().err(".openUrl Failed to open URL:" + url, e);
				}
				if (dialogMsg != null) {
					// The message and URL are stored before showDialog, where the dialog code can
					// read them back.
					pendingDialogInfo = new TaggedValue(dialogMsg, url);
					activity.showDialog(76);
				}
			} else {
				// With no activity only a log line is written; dialogMsg stays set, so the method
				// returns false, as it does for a blank URL.
				getLogger().log(".openUrl Failed to open url '" + url + "' due unbinded activity", true);
			}
		} else {
			getLogger().err(".openUrl Attempt to open empty link in browser!");
		}
		return dialogMsg == null;
	}
}
