/*
 * Represents a prompt message of type "R" in both directions. The packet constructor reads a
 * received prompt: its ids, timeout, text, and the semicolon-separated options and values. It also
 * splits a few fields into lists and registers each requested key with LinkTracker. The other
 * constructors build the reply, which carries the request key and the chosen input, plus
 * optionally a token and a timeout, and a message number. getOptionValue pairs options and
 * optionValues by position.
 */
package app.contract2;

import com.connection.fix.FixUtils;

import control.LinkTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.Account;
import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.SettingsStore;
import orders.OrderRecord;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.StringHelper;

public class PromptRequest extends ApiMessage {
	public String requestId, requestKey;
	public String text, options, messageId, linkText;
	public Boolean advancedPrompt;
	public String[] optionValues;
	public Long timeout;
	public final List hiddenOptions = new ArrayList();
	public final List requestedKeys = new ArrayList();
	public final List extraTexts = new ArrayList();

	public PromptRequest(String requestKey, String options, int messageId) {
		// Passes a null requestId and timeout, so the reply gets neither TOKEN nor TIMEOUT, only
		// the message number.
		this(requestKey, null, null, options, messageId);
	}
	
	public PromptRequest(ActionContext packet) {
		super("R");
		SettingsStore settings = packet.getSettings();
		// The incoming TOKEN becomes requestId and REQUEST_ID becomes requestKey; the reply
		// constructors write these values back to the same two tags.
		requestId = FieldTags.TOKEN.get(settings);
		requestKey = FieldTags.REQUEST_ID.get(settings);
		timeout = FieldTags.TIMEOUT.read(settings);
		text = FieldTags.TEXT.opt(settings);
		options = FieldTags.OPTIONS.get(settings);
		messageId = FieldTags.MESSAGE_ID.opt(settings);
		advancedPrompt = FieldTags.ADVANCED_PROMPT.opt(settings);
		String e = FieldTags.OPTION_VALUES.opt(settings);
		if(CoreUtils.isNotEmpty(e)) {
			// The -1 limit keeps trailing empty entries, so "1;;" yields three values: "1", "" and
			// "".
			optionValues = e.split(";", -1);
		}
		linkText = FieldTags.LINK_TEXT.opt(settings);
		// MESSAGE_ID is read a second time here and split at OrderRecord.SEPARATOR into the
		// requested keys, each of which is then registered with LinkTracker.
		String bucket = FieldTags.MESSAGE_ID.get(packet.getSettings());
		if (CoreUtils.isNotEmpty(bucket)) {
			requestedKeys.addAll(StringHelper.splitToList(bucket, OrderRecord.SEPARATOR));
		}
		for (String rpk : (List<String>) requestedKeys) {
			LinkTracker.addLink(rpk);
		}
		if (CoreUtils.isNotEmpty(text)) {
			extraTexts.addAll(StringHelper.splitToList(text, FixUtils.SEPARATOR));
		}
		String hidden = FieldTags.HIDDEN_OPTIONS.get(packet.getSettings());
		if (CoreUtils.isNotEmpty(hidden)) {
			hiddenOptions.addAll(StringHelper.splitToList(hidden, FixUtils.SEPARATOR));
		}		
	}
	
	/**
	 * Reply form: REQUEST_ID carries the prompt's key and OPTIONS carries the chosen input.
	 */
	public PromptRequest(String promptRequestKey, String input) {
		super("R");
		addField(FieldTags.REQUEST_ID.toField(promptRequestKey));
		addField(FieldTags.OPTIONS.toField(input));
	}

	public PromptRequest(String key, String requestId, Long timeout, String options, int messageId) {
		this(key, options);
		if (CoreUtils.isNotEmpty(requestId)) {
			addField(FieldTags.TOKEN.make(requestId));
		}
		if(timeout != null) 
			addField(FieldTags.TIMEOUT.of(timeout));
		
		addField(FieldTags.MESSAGE_NUMBER.make(messageId));
	}

	public String getLinkText() {
		return linkText;
	}
	/** Whether this prompt answers a cost report (CloseAllPositionsSubscription.CostReportRequest); a plain prompt does not. */
	public boolean isCostReport() {
		return false;
	}

	public boolean isAdvancedPrompt() {
		return advancedPrompt != null && advancedPrompt.booleanValue();
	}
	/**
	 * Finds the first option equal to the argument and returns the value at the same index.
	 * Options "Yes;No" with values "y;n" give "n" for "No". An unknown option, an empty argument
	 * or the absence of values gives null.
	 */
	public String getOptionValue(String option) {
		if (CoreUtils.isEmpty(option)) {
			return null;
		}
		String resp = null;
		String[] hts = getOptions();
		int i;
		for(i=0; i<hts.length; i++) {
			if (option.equals(hts[i])) {
				break;
			}
		}
		if (i != hts.length && optionValues != null) {
			resp = optionValues[i];
		}

		return resp;
	}
	public String[] getOptions() {
		// String.split without a limit drops trailing empty strings, so "A;B;" gives two options.
		return options.split(";");
	}
	
	public List getOptionList() {
		List options = new ArrayList();
		Collections.addAll(options, getOptions());
		return options;
	}

	public boolean hasOptions() {
		return StringHelper.hasPipeField(options);
	}

	public List getRequestedKeys() {
		return requestedKeys;
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public String[] getOptionValues() {
		return optionValues;
	}
	
	public Long getTimeout() {
		return timeout;
	}
	
	public String getRequestKey() {
		return requestKey;
	}
	/**
	 * Always false unless linkText names a valid account (Account.isValid of the account it resolves to).
	 */
	public boolean isOptionValid(String option) {
		return Account.isValid(Account.parseAccount(linkText)) ? CoreUtils.isNotEmpty(getOptionValue(option)) : false; 
	}
	public String getRequestId() {
		return requestId;
	}
	public String getText() {
		return text;
	}
	public List getExtraTexts() {
		return extraTexts;
	}
	public List getHiddenOptions() {
		return hiddenOptions;
	}
	@Override
	public String toString() {
		return "PromptRequest [requestID=" + requestKey 
				+ ", text=" + text 
				+ ", options=" + options
				+ ", messageId=" + messageId 
				+ ", advancedPrompt=" + advancedPrompt 
				+ "]";
	}
}
