/*
 * Queues prompt requests that arrive from another thread, keyed by message id, and shows the
 * newest queued one as a dialog through host.postToUi. addPrompt filters with canShowPrompt and,
 * under the pendingPrompts lock, records the prompt with an unchecked checkbox state and an empty
 * saved bundle, then schedules showPendingPrompt. show takes the last queued prompt. If that
 * prompt is not already on screen, show dismisses the current dialog, saving its checkbox and
 * instance state, and builds either a plain dialog or an additional-option dialog. Picking or
 * submitting an option sends a reply on the worker thread, removes the prompt and schedules again,
 * so the next queued prompt surfaces.
 */
package shared.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.activity.base.AsyncUiHost;
import app.closeall.DateEntryField;
import app.contract2.PromptRequest;
import app.dialogs.BaseInfoDialog;
import app.dialogs.SelectionDialog;
import app.notify.AsyncDialogHandler;
import app.shared.activity.orders.OrderDialogBuilder;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderModeSupport;
import account.Account;
import control.Control;
import fix.tag.FieldTags;
import res.StringIds2;
import res.ViewIds;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * <p/>
 * Handle asynchronous prompts from control thread.
 * <p/>
 * Invoked in control thread.
 * <ul>
 * <li>check if the prompt may be shown
 * <li>put prompt into the queue for showing
 * <li>schedule Runnable in main thread
 * </ul>
 * Invoked in main thread during {@link Runnable}.
 * <ul>
 * <li>take the latest queued prompt
 * <li>create appropriate dialog using the prompt and its saved state
 * <li>show dialog
 * </ul>
 * <p/>
 */
public class AsyncPromptHandler implements AsyncDialogHandler
{
	/**
	 * Passed to logWithFlag for every prompt lifecycle log line here and in the inner dialog
	 * classes.
	 */
	public static boolean LOG_ENABLED = true;
	/**
	 * Prompts in arrival order; show only ever displays the last element. This list is also the
	 * monitor that guards both state maps.
	 */
	public final List pendingPrompts;
	public final HostCallbacks host;
	/**
	 * Both maps are keyed by message id: checkedStates holds the checkbox Boolean and savedStates
	 * holds the dialog Bundle. Entries are created in addPrompt, overwritten in dismiss, removed
	 * in removePrompt and wiped in clear.
	 */
	public final Map checkedStates, savedStates;
	/**
	 * The dialog currently on screen, or null; canShowPrompt and show compare its key with a
	 * prompt's id to avoid showing the same prompt twice.
	 */
	public SelectionDialog currentDialog;

	public AsyncPromptHandler(HostCallbacks host)
	{
		pendingPrompts = new ArrayList();
		checkedStates = new HashMap();
		savedStates = new HashMap();
		this.host = host;
	}

	/**
	 * Either side being null or empty yields false, so an empty key never matches and a missing
	 * dialog never counts as the same prompt.
	 */
	public static boolean isSamePrompt(SelectionDialog dialog, PromptRequest prompt)
	{
		String key = null;
		if (dialog != null)
			key = dialog.getKey();
		String messageId = null;
		if (prompt != null)
			messageId = prompt.getMessageId();
		return CoreUtils.isNotEmpty(key) && CoreUtils.isNotEmpty(messageId) &&
		CoreUtils.stringsEqual(key, messageId);
	}

	@Override
	public void addPrompt(PromptRequest prompt)
	{
		String messageId = prompt.getMessageId();
		MessageUtils.logWithFlag("Async prompt received, id=" + messageId,
		    LOG_ENABLED);
		boolean shouldShow = false;
		synchronized (pendingPrompts)
		{
			// The test and the insertion happen under one lock, so clear or removePrompt cannot
			// run between them.
			shouldShow = canShowPrompt(prompt);
			if (shouldShow)
			{
				pendingPrompts.add(prompt);
				// A fresh prompt starts unchecked with an empty bundle, which
				// AdditionalOptionPrompt treats as nothing to restore when isEmptyObject reports
				// it empty.
				checkedStates.put(prompt.getMessageId(), Boolean.FALSE);
				Bundle savedBundle = new Bundle();
				savedStates.put(prompt.getMessageId(), savedBundle);
			}
		}
		if (shouldShow)
		{
			// Scheduled after the lock is released; the dialog only appears once the posted
			// runnable runs.
			scheduleShow();
			MessageUtils.logWithFlag("Async prompt shown, id=" + messageId,
			    LOG_ENABLED);
		} else {
			MessageUtils.logWithFlag("Async prompt not shown, id=" + messageId,
			    LOG_ENABLED);
		}
	}

	@Override
	public void dismiss(Activity activity)
	{
		// Uses managed dialog id 145, the same id showPrompt builds with, so the two must stay
		// equal.
		activity.removeDialog(145);
		synchronized (pendingPrompts)
		{
			// Snapshots the open dialog under its key so rebuilding the same prompt later restores
			// its checkbox and, for option prompts, its selected option and time.
			if (currentDialog != null)
			{
				checkedStates.put(currentDialog.getKey(), currentDialog.isChecked());
				savedStates.put(currentDialog.getKey(), currentDialog.onSaveInstanceState());
			}
		}
		// Clearing this lets canShowPrompt accept, and show rebuild, a prompt with the same id.
		currentDialog = null;
	}

	@Override
	public void clear()
	{
		synchronized (pendingPrompts)
		{
			// After wiping everything, the scheduled show finds an empty queue and dismisses any
			// open dialog.
			pendingPrompts.clear();
			checkedStates.clear();
			savedStates.clear();
		}
		scheduleShow();
	}

	@Override
	public void show(Activity activity)
	{
		// Activities that are not an AsyncUiHost, or that refuse recreation, leave both the queue
		// and the dialog untouched.
		if (activity instanceof AsyncUiHost)
		{
			AsyncUiHost uiHost = (AsyncUiHost)activity;
			if (uiHost.allowAsyncDialogRecreate())
			{
				PromptRequest prompt = null;
				Boolean checked = null;
				synchronized (pendingPrompts)
				{
					// Newest wins: with the queue [A, B], B is shown. Closing B removes it, and
					// the rescheduled show then displays A.
					int promptsSize = pendingPrompts.size();
					if (promptsSize > 0)
					{
						prompt = (PromptRequest)pendingPrompts.get(promptsSize - 1);
						if (prompt != null)
							checked = (Boolean)checkedStates.get(prompt.getMessageId());
					}
				}
				if (prompt != null)
				{
					// If the same prompt is already on screen, nothing is rebuilt, so repeated
					// scheduling is harmless.
					if (!isSamePrompt(currentDialog, prompt))
					{
						dismiss(activity);
						// A missing checked entry counts as unchecked.
						showPrompt(activity, prompt, checked != null && checked.booleanValue());
					}
				} else
				if (currentDialog != null)
					dismiss(activity);
			}
		}
	}

	public final void scheduleShow()
	{
		// Deferred through the host; the queue may change before showPendingPrompt actually runs.
		host.postToUi(this::showPendingPrompt);
	}

	public final PromptDialogBase createDialog(Activity activity, PromptRequest prompt)
	{
		return new PromptDialogBase(activity, prompt);
	}

	public final AdditionalOptionPrompt createOptionDialog(Activity activity, PromptRequest prompt)
	{
		AdditionalOptionPrompt additionalOptionPrompt;
		synchronized (pendingPrompts)
		{
			// Map.get yields null when no state entry exists for this id; the option dialog then
			// restores nothing.
			additionalOptionPrompt = new AdditionalOptionPrompt(activity, prompt, (Bundle)savedStates.get(prompt.getMessageId()));
		}
		return additionalOptionPrompt;
	}

	public final void showPendingPrompt()
	{
		// With no host activity, or while Control reports not logged in, prompts simply stay
		// queued until a later schedule.
		if (host.activity() != null && Control.getInstance().isLoggedIn())
			show(host.activity());
	}

	public final boolean canShowPrompt(PromptRequest prompt)
	{
		String promptId = prompt.getMessageId();
		// Prompts with options are rejected when BaseInfoDialog.isPersisted reports their id, and
		// any prompt matching the open dialog is rejected.
		return (!prompt.hasOptions() || !BaseInfoDialog.isPersisted(promptId)) && !isSamePrompt(currentDialog, prompt);
	}

	public final void removePrompt(String promptId)
	{
		// A null id is ignored; only the first queued prompt with a matching id is removed,
		// together with its two state entries.
		if (promptId != null)
			synchronized (pendingPrompts)
			{
				for (Iterator i = pendingPrompts.iterator(); i.hasNext();)
				{
					PromptRequest prompt = (PromptRequest)i.next();
					if (CoreUtils.stringsEqual(prompt.getMessageId(), promptId))
					{
						checkedStates.remove(promptId);
						savedStates.remove(promptId);
						i.remove();
						return;
					}
				}
			}
	}

	public final void showPrompt(Activity activity, PromptRequest prompt, boolean checked)
	{
		// Prompts without option values get the plain dialog; the rest get an
		// AdditionalOptionPrompt seeded with the saved bundle. Both are built with dialog id 145
		// and the carried checkbox state.
		currentDialog = (CoreUtils.isEmptyObject(prompt.getOptionValues()) ? createDialog(activity, prompt) : createOptionDialog(activity, prompt)).createDialog(activity, 145, checked);
		currentDialog.show();
	}

	@Override
	public SelectionDialog getDialog()
	{
		return currentDialog;
	}

	/**
	 * Base dialog: a button choice is replied to immediately, and the prompt is then closed.
	 */
	public class PromptDialogBase extends OrderDialogBuilder
	{
		public final Activity activity;
		public final PromptRequest prompt;

		public PromptDialogBase(Activity activity, PromptRequest prompt)
		{
			super(prompt);
			this.activity = activity;
			this.prompt = prompt;
		}

		@Override
		public SelectionDialog.SelectionListener createCallback(final SelectionDialog dialog)
		{
			return new SelectionDialog.SelectionListener()
			{
				@Override
				public void onSelected(String selectedValue)
				{
					selectOption(dialog, selectedValue);
				}
			}
			;
		}

		/**
		 * Order matters: dismiss saves state, removePrompt then discards it along with the prompt,
		 * and scheduleShow brings up the next queued prompt.
		 */
		public void close(SelectionDialog dialog)
		{
			AsyncPromptHandler.this.dismiss(activity);
			removePrompt(dialog.getKey());
			MessageUtils.logWithFlag("Async prompt closed, id=" + dialog.getKey(), LOG_ENABLED);
			scheduleShow();
		}

		public void selectOption(final SelectionDialog dialog, final String selectedValue)
		{
			// The reply goes out on the worker thread; with no worker, no reply is sent, but the
			// dialog still closes.
			WorkerThreadManager.Worker mgr = WorkerThreadManager.getWorker();
			if (mgr != null)
			{
				mgr.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The reply keeps the original request id and timeout, carrying the chosen
						// value and the dialog's flags.
						Control.getInstance().sendMessage(new PromptRequest(getTitle(), prompt.getRequestId(), prompt.getTimeout(), selectedValue, flagsFor(dialog)), null);
					}
				}
				);
			}
			close(dialog);
		}
	}

	/**
	 * For prompts with option values, an option that prompt.isOptionValid accepts opens a
	 * date/time panel needing an explicit submit; any other value replies at once, as in the base
	 * class.
	 */
	public class AdditionalOptionPrompt extends PromptDialogBase
	{
		/**
		 * Created lazily by the first showOption and reused afterwards; submit depends on it
		 * existing.
		 */
		public DateEntryField dateField;
		public final OrderModeSupport orderMode;
		public String selectedOption;
		public String manualOrderTime;

		public AdditionalOptionPrompt(Activity activity, PromptRequest prompt,
		    Bundle savedInstanceState)
		{
			super(activity, prompt);
			// Fixed as a new order that supports manual order time, and handed to DateEntryField.
			this.orderMode = new OrderModeSupport()
			{
				@Override
				public boolean isManualOrderTimeSupported()
				{
					return true;
				}

				@Override
				public boolean isNewOrder()
				{
					return true;
				}
			}
			;
			// Restores the option and time text written by the state listener in createDialog.
			if (!CoreUtils.isEmptyObject(savedInstanceState))
			{
				selectedOption = savedInstanceState.getString("SELECTED_OPTION");
				manualOrderTime = savedInstanceState.getString("MANUAL_ORDER_TIME");
			}
		}

		@Override
		public SelectionDialog createDialog(Activity activity, int id, boolean checkboxChecked)
		{
			// setAllowDismiss(false) is applied to the dialog. State is saved only once dateField
			// exists, meaning an option panel was opened. A restored option reopens its panel
			// immediately.
			SelectionDialog dialog = super.createDialog(activity, id, checkboxChecked, true);
			dialog.setAllowDismiss(false);
			dialog.setStateListener(new SelectionDialog.StateListener()
			{
				@Override
				public void onSaveState(Bundle outState)
				{
					if (dateField != null)
					{
						outState.putString("SELECTED_OPTION", selectedOption);
						outState.putString("MANUAL_ORDER_TIME", dateField.getTimeText());
					}
				}
			}
			);
			if (CoreUtils.isNotEmpty(selectedOption))
				showOption(dialog, selectedOption);
			return dialog;
		}

		@Override
		public void selectOption(final SelectionDialog dialog, final String selectedValue)
		{
			// Reselecting the current valid option does nothing; an invalid value falls back to
			// the immediate reply.
			if (prompt.isOptionValid(selectedValue))
			{
				if (!CoreUtils.stringsEqual(selectedOption, selectedValue))
					showOption(dialog, selectedValue);
			} else
			{
				super.selectOption(dialog, selectedValue);
			}
		}

		/**
		 * Reads the first comma-separated field of the option value as an int. For example, "60,x"
		 * gives 60, while a non-numeric first field logs an error and gives 0.
		 */
		public final int parseFixTag()
		{
			String optionValue = prompt.getOptionValue(selectedOption);
			String values[] = optionValue.split(",", -1);
			int fixTag = 0;
			try
			{
				fixTag = Integer.parseInt(values[0]);
			}
			catch (NumberFormatException e)
			{
				MessageUtils.logErrorWithCause("Additional option field fixtag failed to parse: " + values[0], e);
			}
			return fixTag;
		}

		public final void submit(final SelectionDialog dialog)
		{
			// Always adds MANUAL_TIME true, plus START_TIME or END_TIME from the date field,
			// depending on the parsed tag. An unknown tag only logs an error, and the reply is
			// still sent without a time field.
			final PromptRequest request = new PromptRequest(getTitle(), prompt.getRequestId(), prompt.getTimeout(), selectedOption, flagsFor(dialog));
			Long dateInstant = dateField.getDateMillis();
			int fixTag = parseFixTag();
			if (FieldTags.START_TIME.getTagId() == fixTag)
				request.addField(FieldTags.START_TIME.fromLong(dateInstant));
			else
			if (FieldTags.END_TIME.getTagId() == fixTag)
				request.addField(FieldTags.END_TIME.fromLong(dateInstant));
			else
				MessageUtils.logError("Unknown fixtagId at additional option field data: " + fixTag);
			request.addField(FieldTags.MANUAL_TIME.fromBoolean(true));
			WorkerThreadManager.Worker mgr = WorkerThreadManager.getWorker();
			if (mgr != null)
				mgr.post(new Runnable()
				{
					@Override
					public void run()
					{
						Control.getInstance().sendMessage(request, null);
					}

				}
				);
			// Closes even when no worker was available to send the reply.
			close(dialog);
		}

		/**
		 * Reveals the option panel and submit button; the label and time field follow the same tag
		 * rules as submit.
		 */
		public final void showOption(final SelectionDialog dialog, String value)
		{
			selectedOption = value;
			dialog.findViewById(ViewIds.additional_option_panel).setVisibility(View.VISIBLE);
			View submitButton = dialog.findViewById(ViewIds.additional_option_submit);
			submitButton.setVisibility(View.VISIBLE);
			TextView expiryLabel = (TextView)dialog.findViewById(ViewIds.additional_option_label);
			View spinnerContainer = dialog.findViewById(ViewIds.order_time_container);
			// With no restored time, the default is set for the account parsed from the prompt's
			// link text; otherwise the saved time text is reapplied.
			if (dateField == null)
			{
				dateField = new DateEntryField(orderMode, activity, spinnerContainer, OrderEntryBase.ValueChangeListener.EMPTY);
				if (manualOrderTime == null)
					dateField.setDefaultForAccount(Account.parseAccount(prompt.getLinkText()));
				else
					dateField.setDateAndRefresh(manualOrderTime);
			}
			int fixTag = parseFixTag();
			if (FieldTags.START_TIME.getTagId() == fixTag)
				expiryLabel.setText(StringIds2.start_time_label);
			else
			if (FieldTags.END_TIME.getTagId() == fixTag)
				expiryLabel.setText(StringIds2.end_time_label);
			else
				MessageUtils.logError("Unknown fixtagId at additional option field data: " + fixTag);
			// Rebinds submit to this dialog each time an option is shown.
			submitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					submit(dialog);
				}

			}
			);
			// Marks the chosen option by alpha: the button whose text equals the value gets 0.6
			// and the others 1.0. Every child is cast to Button.
			ViewGroup container = dialog.getButtonContainer();
			for (int i = 0, l = container.getChildCount(); i < l; i++)
			{
				Button lToBeHilighted = (Button)container.getChildAt(i);
				lToBeHilighted.setAlpha(value.equals(lToBeHilighted.getText().toString()) ? 0.6F : 1.0F);
			}
		}
	}

}
