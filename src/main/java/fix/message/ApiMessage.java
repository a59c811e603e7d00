package fix.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.connection.connect.OutboundMessage;
import com.connection.fix.FixUtils;

import control.MarketDataChanges;

import fix.tag.FieldTags;
import fix.tag.FixTag;

import text.CoreUtils;

import utils.DebugSettings;
import utils.MarginPair;
import utils.MessageUtils;

/**
 * Fields are kept in insertion order, and a tag number may appear more than once. appendBody
 * writes them in this order.
 */
public class ApiMessage extends FixMessageBase implements OutboundMessage {

	public static List groupTags;
	public static int idCounter = 1;
	public static boolean debugEnabled = !DebugSettings.getInstance().isEnabled();
	/** When set, session messages are logged in short form (see Dispatcher.decodeAndLog). */
	public static boolean shortLogging;

	public static boolean isGroupTag(int tag) {
		// Created empty on first use, so while nothing has been added every tag counts as a
		// non-group tag.
		if (groupTags == null)
			groupTags = new ArrayList();
		return groupTags.contains(new Integer(tag));
	}

	/**
	 * Synchronized so two threads never get the same id. The counter starts at 1 and is
	 * pre-incremented, so the first id is "2".
	 */
	public static synchronized String nextId() {
		return String.valueOf(++idCounter);
	}

	public static String nextRequestId() {
		return nextId();
	}

	/** The next number of the shared id counter. */
	public static synchronized int nextSequence() {
		return ++idCounter;
	}

	public boolean dirty;
	public long sequenceNumber = -1;
	public final List fields = new ArrayList();
	public final String type;

	public ApiMessage(String type) {
		this.type = type;
	}

	/**
	 * copy constructor
	 */
	public ApiMessage(ApiMessage message) {
		type = message.getType();
		sequenceNumber = message.sequenceNumber;
		uniqueId = message.uniqueId;
		attributes = message.attributes;
		timeoutMs = message.timeoutMs;
		// The new list holds the same FixTag instances as the source message, not copies.
		Iterator iterator = message.fields.iterator();
		while (iterator.hasNext()) {
			addField((FixTag) iterator.next());
		}
	}

	public ApiMessage addField(FixTag fixTag) {
		fields.add(fixTag);
		return this;
	}

	public void addIdField() {
		addField(FieldTags.idTag.createTag(nextId()));
	}

	/** An id the sender gives the message (a status request's subscription), or 0. */
	public long uniqueId;

	/** Attributes kept with the message and copied with it (a partition's settings). */
	public java.util.Map attributes;

	public void setUniqueId(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public java.util.Map getAttributes() {
		return attributes;
	}

	public void setAttributes(java.util.Map attributes) {
		this.attributes = attributes;
	}

	public String getMessageName() {
		return type;
	}

	/** True for a request the client sends; subclasses that are requests say so. */
	public boolean isRequest() {
		return false;
	}

	/** True for order messages; order message classes say so. */
	public boolean isOrderMessage() {
		return false;
	}

	/** True when every field is written at a fixed length. */
	public boolean isFixedLength() {
		return false;
	}

	/** The text of a value as it is written into the message. */
	public String formatValue(String text) {
		return formatText(text);
	}

	public String formatText(String text) {
		return com.connection.fix.FixUtils.sanitize(text);
	}

	/** The value of the field with this FieldTags name (or tag number as text), or null. */
	public String getField(String name) {
		FieldTags.ActionKey key = FieldTags.forName(name);
		if (key != null)
			return getValue(key.getNumber());
		try {
			return getValue(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String value(String name) { return getField(name); }
	public String findValue(String name) { return getField(name); }
	public String getValue(String name) { return getField(name); }

	/** The first field of this definition, or null. */
	public FixTag findTag(FieldTags.ActionKey actionKey) {
		return actionKey == null ? null : findField(actionKey.getNumber());
	}

	/** How long the sender waits for the reply, in ms; 0 means no limit. */
	public long timeoutMs;

	public void setTimeout(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public long getTimeoutMs() {
		return timeoutMs;
	}

	/** Prepares a request: gives it a request id unless it has one. */
	public void init() {
		if (findField(FieldTags.idTag.getNumber()) == null)
			addIdField();
	}

	public void initFields() { init(); }
	public void begin() { init(); }
	public void initialize() { init(); }
	public void initHeader() { init(); }
	public void initRequest() { init(); }

	/** Removes every field. */
	public void clear() {
		fields.clear();
	}

	public void setPayload(FixTag fixTag) { replaceField(fixTag); }
	public void setBody(FixTag fixTag) { replaceField(fixTag); }
	public void setRequestTag(FixTag fixTag) { replaceField(fixTag); }

	public List tagsOf(FieldTags.ActionKey actionKey) {
		return getFields(actionKey);
	}

	/** Adds a new request id field. */
	public void addDefaultId() {
		addIdField();
	}

	public ApiMessage add(FixTag fixTag) {
		return addField(fixTag);
	}

	public ApiMessage addTag(FixTag fixTag) {
		return addField(fixTag);
	}

	/** Sets the field, replacing an earlier one with the same tag number. */
	public void putTag(FixTag fixTag) {
		replaceField(fixTag);
	}

	public void put(FixTag fixTag) {
		replaceField(fixTag);
	}

	public void updateTag(FixTag fixTag) {
		replaceField(fixTag);
	}

	public List getFields() {
		return fields;
	}

	public List getTags() {
		return fields;
	}

	public List getFixTags() {
		return fields;
	}

	public FixTag getTag(FieldTags.ActionKey actionKey) {
		return getField(actionKey);
	}

	public FixTag get(FieldTags.ActionKey actionKey) {
		return actionKey == null ? null : getField(actionKey);
	}

	public String getFieldValue(int tag) {
		return getValue(tag);
	}

	/** The value of the first field with this tag number, or null. */
	public String getField(int tag) {
		return getValue(tag);
	}

	/** The message type. */
	public String getName() {
		return type;
	}

	/** The value of the request id field, or null. */
	public String getRequestId() {
		return getValue(FieldTags.idTag.getNumber());
	}

	/** Writes what a subclass adds after the fields; by default its writeBody text. */
	public void appendAfterFields(StringBuffer out) {
		writeBody(out);
	}

	/** The text a request writes after its fields (tag=value pairs it builds itself); by default encodeFields. */
	public void writeBody(StringBuffer out) {
		encodeFields(out);
	}

	/** Hook of writeBody: the fields a request encodes itself; none by default. */
	public void encodeFields(StringBuffer out) {
	}

	/**
	 * get fix tag by code
	 */
	public FixTag getField(FieldTags.ActionKey actionKey) {
		return findField(actionKey.getTag());
	}

	public List getFields(FieldTags.ActionKey actionKey) {
		List result = new ArrayList();
		int tag = actionKey.getTag();
		for (int i = 0, size = fields.size(); i < size; i++) {
			FixTag fixTag = (FixTag) fields.get(i);
			if (fixTag.getTagNumber() == tag) {
				result.add(fixTag);
			}
		}
		return result;
	}

	/**
	 * Find FixTag by given code
	 */
	public final FixTag findField(int tag) {
		// Returns the first field with the tag number and skips null entries. Later duplicates are
		// never seen.
		FixTag fixTag;
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			fixTag = (FixTag) iterator.next();
			if (fixTag != null && fixTag.getTagNumber() == tag) {
				return fixTag;
			}
		}
		return null;
	}

	/**
	 * Find field value in the message by given code
	 */
	public String getString(int tag) {
		return getValue(tag);
	}

	public String requestId() {
		return getRequestId();
	}

	public String getValue(int tag) {
		FixTag found = findField(tag);
		return found != null ? found.getValueString() : null;
	}

	/**
	 * Return short description of message for error logging.
	 */
	public String summarize(String content) {
		if (!debugEnabled)
			return content;
		StringBuilder sb = new StringBuilder();
		sb.append(35);
		sb.append("=");
		sb.append(getType());
		sb.append(FixUtils.sohString);
		FieldTags.ActionKey actionKey = FieldTags.contractTag;
		String value = getValue(actionKey.getTag());
		if (CoreUtils.isNotBlank(value)) {
			sb.append(actionKey.getTag());
			sb.append("=");
			sb.append(value);
			sb.append(FixUtils.sohString);
		}
		actionKey = FieldTags.idTag;
		value = getValue(actionKey.getTag());
		if (CoreUtils.isNotBlank(value)) {
			sb.append(actionKey.getTag());
			sb.append("=");
			sb.append(value);
		}
		sb.append("...");
		return sb.toString();
	}

	public int removeField(FixTag field) {
		// match by tag number
		int offset = -1;
		// Removes only the first field with this tag number and returns its index, or -1 if there
		// is none.
		int tag = field.getTagNumber();
		int c = fields.size();
		FixTag current;
		for (int i = 0; i < c; i++) {
			current = (FixTag) fields.get(i);
			if (current != null && current.getTagNumber() == tag) {
				offset = i;
				break;
			}
		}
		if (offset > -1)
			fields.remove(offset);
		return offset;
	}

	public List getFieldList() {
		return fields;
	}

	public void setSequenceNumber(long num) {
		sequenceNumber = num;
	}

	public String getType() {
		return type;
	}

	public MarginPair replaceField(FixTag fixTag) {
		MarginPair p = null;
		String oldValue = null;
		String newValue = null;
		// A change is reported only for tracked definitions whose value differs. Otherwise the
		// result is null.
		if (fixTag.getDefinition().isTracked()) {
			oldValue = getValue(fixTag.getTagNumber());
			newValue = fixTag.getValueString();
			if (!CoreUtils.stringsEqual(oldValue, newValue))
				p = new MarginPair(oldValue, newValue);
		}
		// Removing and then adding moves the field to the end of the list, which changes the
		// output order.
		removeField(fixTag);
		addField(fixTag);
		return p;
	}

	/**
	 * replace fields by the ones of the given message
	 */
	public void mergeFrom(ApiMessage message) {
		mergeFiltered(message, null, null);
	}

	public void mergeFiltered(ApiMessage source, Boolean isMandatory, MarketDataChanges dataChanges) {
		FixTag fixTag;
		List fields = source.fields;
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			fixTag = (FixTag) iterator.next();
			// A null filter merges every field. Otherwise only fields whose mandatory flag equals
			// the filter are merged.
			if (isMandatory != null) {
				if (fixTag.getDefinition().isMandatory() != isMandatory.booleanValue()) {
					continue;
				}
			}
			MarginPair p = replaceField(fixTag);
			// A change is recorded only when a listener is given and replaceField reported a
			// differing tracked value.
			if (p != null && dataChanges != null) {
				dataChanges.addChange(fixTag.getTagNumber(), null, p.getFirst(), p.getSecond());
			}
		}
	}

	@Override
	public long getSendTime() {
		// The sequence number doubles as the send time. It stays -1 until setSequenceNumber is
		// called.
		return sequenceNumber;
	}

	@Override
	public String encrypt(String input) {
		return input;
	}

	@Override
	public String getDescription() {
		return FieldTags.idTag.describe(this);
	}

	@Override
	public boolean isBinary() {
		return false;
	}

	@Override
	public void setSecure(boolean value) {
		// This flag feeds appendTrailer through the dirty field.
		dirty = value;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	@Override
	public boolean needsEncryption() {
		return true;
	}

	@Override
	public boolean isSilent() {
		return false;
	}

	@Override
	public String getBody() {
		return build(type);
	}

	@Override
	public final void appendBody(StringBuffer out) {
		FixTag fixTag;
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			fixTag = (FixTag) iterator.next();
			// A field that fails to append is logged and skipped, so the rest of the body is still
			// written.
			try {
				fixTag.appendTo(out);
			} catch (Exception ex) {
				MessageUtils.logErrorWithCause("err: tag [" + fixTag + "] ", ex);
			}
		}
		appendAfterFields(out);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(dc1);
		sb.append(getClass().getName());
		sb.append(": ");
		appendBody(sb);
		return logText(sb.toString());
	}

	/** A private message (account data) shows in logs only masked. */
	public boolean isPrivate() {
		return false;
	}

	/** The text of the message as logs show it: masked for a private message. */
	public String logText(String text) {
		return isPrivate() ? maskedText(text) : text;
	}

	public String maskedText(String text) {
		return app.shared.util.BaseUIUtil.maskMessage(text);
	}

	@Override
	public void appendTrailer(StringBuffer out) {
		// The trailer needs both dirty and isBinary. isBinary returns false in this class, so only
		// an override can enable it.
		if (!dirty || !isBinary())
			return;
		FieldTags.trailerTag.appendTo(out, false);
	}

}
