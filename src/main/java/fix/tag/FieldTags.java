package fix.tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.connection.fix.FixUtils;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.OrderResponseBuilder;
import fix.message.TagValue;

/**
 * The message fields: each name with its tag number and its value type.
 *
 * Numbering (the stand-in server in stubs/ uses these same constants):
 * - numbers the tree itself shows are kept: 8 begin string, 9 body length, 10 checksum (CHECKSUM),
 *   35 message type (the header; MESSAGE_TYPE is a body field, 20861), 52 sending time, 90/91 secret / encrypted data (SECRET,
 *   ENCRYPTED_DATA), 95/96 raw data length / raw data, 112 test request id, 6035 push token,
 *   6040, 6556 client id (CLIENT_ID), 7701 locale (LOCALE), 8285 mobile auth params, 8098 secure
 *   on/off flag (SECURE_CONNECTION, the trailer tag);
 * - fields with a FIX 4.1 meaning take its standard number: ACCOUNT 1, AVG_PRICE 6,
 *   CLIENT_ORDER_ID 11, COMMISSION 12, CUM_FILL 14, CURRENCY 15, EXECUTION_ID 17, LAST_PRICE 31,
 *   SEQUENCE_NUMBER 34, ORDER_ID 37, QUANTITY 38, ORDER_STATUS 39, ORDER_TYPE 40, PRICE 44,
 *   SECURITY_ID 48, SIDE 54, SYMBOL 55, TEXT 58, TIME_IN_FORCE 59, STOP_PRICE 99, DESTINATION 100,
 *   DESCRIPTION 107, DISPLAY_SIZE 111, EXPIRE_TIME 126, URL 149, CASH_QUANTITY 152, SEC_TYPE 167,
 *   CONTRACT_MONTH 200, RIGHT 201, STRIKE 202, EXCHANGE 207;
 * - every other field takes a number from the private range 20001-20999, in alphabetical order
 *   of its name. Names that stand for one field (CONID / CON_ID, CONID_EX / CONIDEX / CON_ID_EX,
 *   REQUEST_ID / REQ_ID, TIF / TIME_IN_FORCE, ...) share one number.
 * The camel-case names (orderIdTag, sideTag, ...) are the same objects as their upper-case names.
 */
public final class FieldTags {

	private FieldTags() {
	}

	static final Map<Integer, ActionKey> BY_NUMBER = new HashMap<>();
	static final Map<String, ActionKey> BY_NAME = new HashMap<>();
	static final Map<Integer, StringField> AD_HOC = new HashMap<>();

	/** A field definition: a name and a tag number, with the ways the code writes and reads it. */
	public abstract static class Tag {
		public final String name;
		public final int number;

		Tag(String name, int number) {
			this.name = name;
			this.number = number;
		}

		public int getNumber() { return number; }
		public int getTag() { return number; }
		public int getTagId() { return number; }
		public int getTagNumber() { return number; }
		public int getId() { return number; }
		public int getKey() { return number; }
		public int id() { return number; }
		public int tagId() { return number; }
		public int code() { return number; }
		public int key() { return number; }
		public int tag() { return number; }
		public int fixId() { return number; }
		public String getName() { return name; }

		/** The field's value in a message, a parsed field store, a raw message text or a field list; null when absent. */
		public String raw(Object source) {
			if (source == null)
				return null;
			if (source instanceof OrderResponseBuilder)
				return ((OrderResponseBuilder) source).getString(number);
			if (source instanceof ApiMessage)
				return ((ApiMessage) source).getValue(number);
			if (source instanceof ActionContext)
				return ((ActionContext) source).getFieldValue(number);
			if (source instanceof TagValue) {
				TagValue tv = (TagValue) source;
				return tv.getTag() == number ? tv.getValue() : null;
			}
			if (source instanceof FixTag) {
				FixTag ft = (FixTag) source;
				return ft.getTagNumber() == number ? ft.getValueString() : null;
			}
			if (source instanceof CharSequence)
				return ActionContext.extractField(source.toString(), number);
			if (source instanceof Map) {
				Object v = ((Map) source).get(Integer.valueOf(number));
				if (v instanceof List)
					v = ((List) v).isEmpty() ? null : ((List) v).get(0);
				return v == null ? null : String.valueOf(v);
			}
			if (source instanceof List) {
				for (Object o : (List) source) {
					String v = o != null && !(o instanceof List) ? raw(o) : null;
					if (v != null)
						return v;
				}
			}
			return null;
		}

		public boolean has(Object source) { return raw(source) != null; }
		public boolean isPresent(Object source) { return has(source); }
		public boolean isPresentIn(Object source) { return has(source); }
		public boolean containedIn(Object source) { return has(source); }
		public boolean isSet(Object source) { return has(source); }

		public String getString(Object source) { return raw(source); }
		public String readString(Object source) { return raw(source); }
		public String getText(Object source) { return raw(source); }
		public String readValue(Object source) { return raw(source); }
		public String extractTag(Object source) { return raw(source); }
		public String decode(Object source) { return raw(source); }

		/** The value at the given index of a repeated field. */
		public String getAt(Object source, int index) {
			if (source instanceof OrderResponseBuilder) {
				List list = ((OrderResponseBuilder) source).getList(number);
				return index >= 0 && index < list.size() ? (String) list.get(index) : null;
			}
			return index == 0 ? raw(source) : null;
		}

		public String readAt(Object source, int index) { return getAt(source, index); }

		public int getInt(Object source) {
			Integer v = toInteger(raw(source));
			return v != null ? v.intValue() : 0;
		}

		public Integer getInteger(Object source) { return toInteger(raw(source)); }

		public Long getLong(Object source) { return toLong(raw(source)); }

		public Long readLong(Object source) { return toLong(raw(source)); }

		public Long extractOrderId(Object source) { return toLong(raw(source)); }

		public boolean getBoolean(Object source) { String v = raw(source); return OrderResponseBuilder.isTrueValue(v) || "true".equals(v); }
		public boolean isTrue(Object source) { return getBoolean(source); }
		public boolean test(Object source) { return getBoolean(source); }
		public boolean isDisabled(Object source) { return !getBoolean(source); }

		public Boolean readBoolean(Object source) {
			String v = raw(source);
			return v == null ? null : Boolean.valueOf(getBoolean(source));
		}

		/** A field of this definition holding the value, typed after the value (String, Integer, Long, Double, Boolean, Character, byte[]). */
		public FixTag createTag(Object value) {
			ActionKey key = (ActionKey) this;
			if (value == null)
				return key.emptyTag();
			if (value instanceof FixTag)
				return (FixTag) value;
			if (value instanceof Boolean)
				return new BooleanTag(key, (Boolean) value);
			if (value instanceof Integer || value instanceof Short || value instanceof Byte)
				return new IntTag(key, ((Number) value).intValue());
			if (value instanceof Long)
				return new fix.tag.LongTag(key, (Long) value);
			if (value instanceof Double || value instanceof Float)
				return new DoubleTag(key, ((Number) value).doubleValue());
			if (value instanceof Number)
				return new FractionTag(key, (Number) value, value.toString());
			if (value instanceof Character)
				return new CharTag(key, (Character) value);
			if (value instanceof byte[])
				return new BytesTag(key, (byte[]) value);
			return new StringTag(key, value.toString());
		}

		public FixTag of(Object value) { return createTag(value); }
		public FixTag withValue(Object value) { return createTag(value); }
		public FixTag create(Object value) { return createTag(value); }
		public FixTag make(Object value) { return createTag(value); }
		public FixTag build(Object value) { return createTag(value); }
		public FixTag field(Object value) { return createTag(value); }
		public FixTag toField(Object value) { return createTag(value); }
		public FixTag createField(Object value) { return createTag(value); }
		public FixTag toCodeField(Object value) { return createTag(value); }
		public FixTag format(Object value) { return createTag(value); }
		public FixTag ofObject(Object value) { return createTag(value); }
		public FixTag ofRaw(Object value) { return createTag(value); }
		public FixTag tag(Object value) { return createTag(value); }
		public FixTag value(Object value) { return createTag(value); }
		public FixTag asValue(Object value) { return createTag(value); }
		public FixTag write(Object value) { return createTag(value); }
		public FixTag entry(Object value) { return createTag(value); }

		/** The tag number. */
		public int getValue() { return number; }

		public FixTag ofText(Object value) { return new StringTag((ActionKey) this, value == null ? null : value.toString()); }
		public FixTag stringField(Object value) { return ofText(value); }
		public FixTag createText(Object value) { return ofText(value); }
		public FixTag encode(Object value) { return ofText(value); }

		public FixTag intField(Integer value) { return new IntTag((ActionKey) this, value); }

		public FixTag ofLong(Long value) { return new fix.tag.LongTag((ActionKey) this, value); }
		public FixTag ofLongValue(Long value) { return ofLong(value); }
		public FixTag longTag(Long value) { return ofLong(value); }
		public FixTag fromLong(Long value) { return ofLong(value); }

		public FixTag ofDouble(Double value) { return new DoubleTag((ActionKey) this, value); }
		public FixTag doubleField(Double value) { return ofDouble(value); }

		public FixTag ofNumber(Number value) {
			return value == null ? new FractionTag((ActionKey) this, null, null) : new FractionTag((ActionKey) this, value, value.toString());
		}

		public FixTag createNumber(Number value) { return ofNumber(value); }

		public FixTag ofBoolean(Boolean value) { return new BooleanTag((ActionKey) this, value); }
		public FixTag fromBoolean(Boolean value) { return ofBoolean(value); }
		public FixTag withFlag(Boolean value) { return ofBoolean(value); }
		public FixTag createFlag(Boolean value) { return ofBoolean(value); }

		public FixTag ofChar(Character value) { return new CharTag((ActionKey) this, value); }

		public FixTag fromBytes(byte[] value) { return new BytesTag((ActionKey) this, value); }

		/** Parses a received value into a field of this definition's type. */
		public FixTag parseValue(String value) { return ((ActionKey) this).typedTag(value); }
		public FixTag makeField(String value) { return parseValue(value); }

		/** Writes "number=value" and the separator; a null or empty value writes nothing, a boolean is written 1/0. */
		public void append(StringBuffer out, Object value) {
			String v = formatValue(value);
			if (v != null && v.length() > 0)
				out.append(number).append('=').append(v).append(FixUtils.sohString);
		}

		public void append(StringBuilder out, Object value) {
			String v = formatValue(value);
			if (v != null && v.length() > 0)
				out.append(number).append('=').append(v).append(FixUtils.sohString);
		}

		public void appendTo(StringBuffer out, Object value) { append(out, value); }
		public void appendTo(StringBuilder out, Object value) { append(out, value); }
		public void appendInt(StringBuffer out, Object value) { append(out, value); }
		public void appendInt(StringBuilder out, Object value) { append(out, value); }
		public void appendLong(StringBuffer out, Object value) { append(out, value); }
		public void appendLong(StringBuilder out, Object value) { append(out, value); }
		public void appendNumber(StringBuffer out, Object value) { append(out, value); }
		public void appendNumber(StringBuilder out, Object value) { append(out, value); }
		public void write(StringBuffer out, Object value) { append(out, value); }
		public void write(StringBuilder out, Object value) { append(out, value); }
		public void writeInt(StringBuffer out, Object value) { append(out, value); }
		public void writeNumber(StringBuffer out, Object value) { append(out, value); }
		public void writeNumber(StringBuilder out, Object value) { append(out, value); }
		public void writeInt(StringBuilder out, Object value) { append(out, value); }

		/** Short text for logs: the message type and this field's value. */
		public String describe(ApiMessage message) {
			return message.getType() + " " + name + "=" + message.getValue(number);
		}

		public static String formatValue(Object value) {
			if (value == null)
				return null;
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? "1" : "0";
			return value.toString();
		}

		@Override
		public String toString() {
			return name + "(" + number + ")";
		}
	}

	/** A field definition whose read value has the type T. */
	public abstract static class ActionKey<T> extends Tag {

		ActionKey(String name, int number) {
			this(name, number, true);
		}

		ActionKey(String name, int number, boolean register) {
			super(name, number);
			if (register) {
				BY_NUMBER.putIfAbsent(Integer.valueOf(number), this);
				BY_NAME.putIfAbsent(name, this);
			}
		}

		/** The text of a received value as this definition's type; null when absent or unparsable. */
		public abstract T convert(String value);

		/** A field of this definition's type from the received text. */
		abstract FixTag typedTag(String value);

		FixTag emptyTag() {
			return typedTag(null);
		}

		/** Changes of every field are reported to market-data listeners. */
		public boolean isTracked() { return true; }

		/** No field is sent only as part of a full snapshot. */
		public boolean isMandatory() { return false; }

		/**
		 * 16 = a field of a repeating group (GROUP_START and the group fields GROUP_OVERRIDES maps
		 * to their item fields; PortfolioBuilder collects them into child positions), 0 = a plain field.
		 */
		public int type() { return this == GROUP_START || GROUP_OVERRIDES.containsKey(this) ? 16 : 0; }

		/**
		 * 2 = a field of a portfolio row's base state (the contract and row identity: BASE_STATE_TAGS,
		 * kept while the row is not live; zalbevio.PortfolioItem), 0 = a live value of the position.
		 */
		public int getMask() { return BASE_STATE_TAGS.contains(this) ? 2 : 0; }

		/** The tag number. */
		public int getCode() { return number; }

		/** A field of this definition holding the given text. */
		public FixTag findItem(String text) { return typedTag(text); }

		public T get(Object source) { return convert(raw(source)); }
		public T read(Object source) { return get(source); }
		public T getValue(Object source) { return get(source); }
		public T opt(Object source) { return get(source); }
		public T extract(Object source) { return get(source); }
		public T readFrom(Object source) { return get(source); }
		public T find(Object source) { return get(source); }
		public T lookup(Object source) { return get(source); }
		public T findValue(Object source) { return get(source); }
		public T parse(OrderResponseBuilder source) { return get(source); }
		public T parse(ApiMessage source) { return get(source); }
		public T parse(ActionContext source) { return get(source); }

		/** The received text as a field of this definition's type. */
		public FixTag parse(String value) { return typedTag(value); }

		/** The field as a tag of this definition's type (with a null value when the store lacks it). */
		public FixTag readFrom(OrderResponseBuilder source) { return typedTag(raw(source)); }
		public T getFieldValue(Object source) { return get(source); }
		public T tagOf(Object source) { return get(source); }
		public T getObject(Object source) { return get(source); }

		public T value(OrderResponseBuilder source) { return get(source); }
		public T value(ApiMessage source) { return get(source); }
		public T value(ActionContext source) { return get(source); }
	}

	public static class StringField extends ActionKey<String> {
		public StringField(String name, int number) { super(name, number); }
		StringField(String name, int number, boolean register) { super(name, number, register); }
		@Override public String convert(String value) { return value; }
		@Override FixTag typedTag(String value) { return new StringTag(this, value); }
	}

	/** The request id: a text field that can also be taken from a reply as a tag. */
	public static class IdField extends StringField {
		public IdField(String name, int number) { super(name, number); }

		/** The request id field of a reply as a tag, to copy into another message. */
		public FixTag extract(OrderResponseBuilder source) { return typedTag(raw(source)); }
	}

	public static class IntField extends ActionKey<Integer> {
		public IntField(String name, int number) { super(name, number); }
		@Override public Integer convert(String value) { return toInteger(value); }
		/** The value in the source; Integer.MAX_VALUE when absent. */
		public int intValue(Object source) { Integer v = get(source); return v != null ? v.intValue() : Integer.MAX_VALUE; }
		@Override FixTag typedTag(String value) { return new IntTag(this, toInteger(value)); }
	}

	/** A long-valued field; LongField is the same definition under its other name. */
	public static class LongTag extends ActionKey<Long> {
		public LongTag(String name, int number) { super(name, number); }
		@Override public Long convert(String value) { return toLong(value); }
		@Override FixTag typedTag(String value) { return new fix.tag.LongTag(this, toLong(value)); }
	}

	public static class LongField extends LongTag {
		public LongField(String name, int number) { super(name, number); }
	}

	public static class DoubleField extends ActionKey<Double> {
		public DoubleField(String name, int number) { super(name, number); }
		@Override public Double convert(String value) { return toDouble(value); }
		@Override FixTag typedTag(String value) { return new DoubleTag(this, toDouble(value)); }
	}

	public static class BoolField extends ActionKey<Boolean> {
		public BoolField(String name, int number) { super(name, number); }
		// "1" on the wire; "true" when read back from a parsed BooleanTag (FixTag.getValueString)
		@Override public Boolean convert(String value) { return value == null ? null : Boolean.valueOf(OrderResponseBuilder.isTrueValue(value) || "true".equals(value)); }
		@Override FixTag typedTag(String value) { return new BooleanTag(this, convert(value)); }
	}

	public static class CharField extends ActionKey<Character> {
		public CharField(String name, int number) { super(name, number); }
		@Override public Character convert(String value) { return OrderResponseBuilder.toCharacter(value); }
		@Override FixTag typedTag(String value) { return new CharTag(this, convert(value)); }
	}

	public static class NumberField extends ActionKey<Number> {
		public NumberField(String name, int number) { super(name, number); }
		@Override public Number convert(String value) { return FractionTag.parseNumber(value); }
		@Override FixTag typedTag(String value) { return new FractionTag(this, value); }
	}

	static Integer toInteger(String value) {
		if (value == null || value.isEmpty())
			return null;
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Long toLong(String value) {
		if (value == null || value.isEmpty())
			return null;
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Double toDouble(String value) {
		if (value == null || value.isEmpty())
			return null;
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static final StringField ACCOUNT = new StringField("ACCOUNT", 1);
	public static final DoubleField AVERAGE_PRICE = new DoubleField("AVERAGE_PRICE", 6);
	public static final StringField AVG_PRICE = new StringField("AVG_PRICE", 6);
	public static final StringField CHECKSUM = new StringField("CHECKSUM", 10);
	public static final StringField CLIENT_ORDER_ID = new StringField("CLIENT_ORDER_ID", 11);
	public static final StringField COMMISSION = new StringField("COMMISSION", 12);
	public static final NumberField CUM_FILL = new NumberField("CUM_FILL", 14);
	public static final StringField CURRENCY = new StringField("CURRENCY", 15);
	public static final StringField EXECUTION_ID = new StringField("EXECUTION_ID", 17);
	public static final StringField LAST_PRICE = new StringField("LAST_PRICE", 31);
	public static final StringField SEQUENCE_NUMBER = new StringField("SEQUENCE_NUMBER", 34);
	public static final StringField MESSAGE_TYPE = new StringField("MESSAGE_TYPE", 20861);
	public static final LongField ORDER_ID = new LongField("ORDER_ID", 37);
	public static final IntField QUANTITY = new IntField("QUANTITY", 38);
	public static final StringField ORDER_STATUS = new StringField("ORDER_STATUS", 39);
	public static final StringField ORD_STATUS = new StringField("ORD_STATUS", 39);
	public static final StringField ORDER_TYPE = new StringField("ORDER_TYPE", 40);
	public static final DoubleField PRICE = new DoubleField("PRICE", 44);
	public static final StringField SECURITY_ID = new StringField("SECURITY_ID", 48);
	public static final CharField SIDE = new CharField("SIDE", 54);
	public static final StringField SYMBOL = new StringField("SYMBOL", 55);
	public static final StringField TEXT = new StringField("TEXT", 58);
	public static final StringField TIF = new StringField("TIF", 59);
	public static final StringField TIME_IN_FORCE = new StringField("TIME_IN_FORCE", 59);
	public static final StringField SECRET = new StringField("SECRET", 90);
	public static final StringField ENCRYPTED_DATA = new StringField("ENCRYPTED_DATA", 91);
	public static final DoubleField STOP_PRICE = new DoubleField("STOP_PRICE", 99);
	public static final StringField DESTINATION = new StringField("DESTINATION", 100);
	public static final StringField DESCRIPTION = new StringField("DESCRIPTION", 107);
	public static final StringField DISPLAY_SIZE = new StringField("DISPLAY_SIZE", 111);
	public static final StringField EXPIRE_TIME = new StringField("EXPIRE_TIME", 126);
	public static final StringField URL = new StringField("URL", 149);
	public static final NumberField CASH_QUANTITY = new NumberField("CASH_QUANTITY", 152);
	public static final StringField SEC_TYPE = new StringField("SEC_TYPE", 167);
	public static final StringField CONTRACT_MONTH = new StringField("CONTRACT_MONTH", 200);
	public static final StringField RIGHT = new StringField("RIGHT", 201);
	public static final StringField STRIKE = new StringField("STRIKE", 202);
	public static final StringField STRIKE_PRICE = new StringField("STRIKE_PRICE", 202);
	public static final StringField EXCHANGE = new StringField("EXCHANGE", 207);
	public static final StringField CLIENT_ID = new StringField("CLIENT_ID", 6556);
	public static final StringField LOCALE = new StringField("LOCALE", 7701);
	public static final StringField SECURE_CONNECTION = new StringField("SECURE_CONNECTION", 8098);
	public static final StringField ACCOUNTS = new StringField("ACCOUNTS", 20001);
	public static final StringField ACCOUNT_ALLOCATION = new StringField("ACCOUNT_ALLOCATION", 20002);
	public static final StringField ACCOUNT_ALLOC_ID = new StringField("ACCOUNT_ALLOC_ID", 20003);
	public static final StringField ACCOUNT_CODE = new StringField("ACCOUNT_CODE", 20004);
	public static final StringField ACCOUNT_CODES = new StringField("ACCOUNT_CODES", 20005);
	public static final StringField ACCOUNT_DATA = new StringField("ACCOUNT_DATA", 20006);
	public static final StringField ACCOUNT_ID = new StringField("ACCOUNT_ID", 20007);
	public static final StringField ACCOUNT_IDS = new StringField("ACCOUNT_IDS", 20008);
	public static final StringField ACCOUNT_LIST = new StringField("ACCOUNT_LIST", 20009);
	public static final StringField ACCOUNT_NAME = new StringField("ACCOUNT_NAME", 20010);
	public static final StringField ACCOUNT_NAMES = new StringField("ACCOUNT_NAMES", 20011);
	public static final StringField ACCOUNT_NUMBER = new StringField("ACCOUNT_NUMBER", 20012);
	public static final StringField ACCOUNT_PROPERTIES = new StringField("ACCOUNT_PROPERTIES", 20013);
	public static final BoolField ACCOUNT_RELATED_DETAIL = new BoolField("ACCOUNT_RELATED_DETAIL", 20014);
	public static final StringField ACCOUNT_RELATED_TEXT = new StringField("ACCOUNT_RELATED_TEXT", 20015);
	public static final StringField ACCOUNT_TYPE = new StringField("ACCOUNT_TYPE", 20016);
	public static final StringField ACCOUNT_VALUES = new StringField("ACCOUNT_VALUES", 20017);
	public static final StringField ACCOUNT_VALUE_ARRAY = new StringField("ACCOUNT_VALUE_ARRAY", 20018);
	public static final BoolField ACKNOWLEDGED = new BoolField("ACKNOWLEDGED", 20019);
	public static final StringField ACTION = new StringField("ACTION", 20020);
	public static final StringField ACTIONS_JSON = new StringField("ACTIONS_JSON", 20021);
	public static final StringField ACTION_LABEL = new StringField("ACTION_LABEL", 20022);
	public static final StringField ACTION_URL = new StringField("ACTION_URL", 20023);
	public static final BoolField ACTIVATED = new BoolField("ACTIVATED", 20024);
	public static final BoolField ACTIVE = new BoolField("ACTIVE", 20025);
	public static final StringField ADJUSTMENT_TYPE = new StringField("ADJUSTMENT_TYPE", 20026);
	public static final BoolField ADVANCED_PROMPT = new BoolField("ADVANCED_PROMPT", 20027);
	public static final LongField ALERT_ID = new LongField("ALERT_ID", 20028);
	public static final StringField ALERT_NAME = new StringField("ALERT_NAME", 20029);
	public static final StringField ALERT_STATUS = new StringField("ALERT_STATUS", 20030);
	public static final StringField ALGO_ATTRIBUTES = new StringField("ALGO_ATTRIBUTES", 20031);
	public static final StringField ALGO_CODE = new StringField("ALGO_CODE", 20032);
	public static final StringField ALGO_CONFIG_JSON = new StringField("ALGO_CONFIG_JSON", 20033);
	public static final StringField ALGO_PRICE = new StringField("ALGO_PRICE", 20034);
	public static final StringField ALGO_STRATEGY = new StringField("ALGO_STRATEGY", 20035);
	public static final StringField ALGO_STRATEGY_PARAMS = new StringField("ALGO_STRATEGY_PARAMS", 20036);
	public static final StringField ALIAS = new StringField("ALIAS", 20037);
	public static final StringField ALLOCATION = new StringField("ALLOCATION", 20038);
	public static final StringField ALLOCATION_DETAILS = new StringField("ALLOCATION_DETAILS", 20039);
	public static final StringField ALLOCATION_ID = new StringField("ALLOCATION_ID", 20040);
	public static final CharField ALLOCATION_METHOD = new CharField("ALLOCATION_METHOD", 20041);
	public static final StringField ALLOCATION_METHOD_ID = new StringField("ALLOCATION_METHOD_ID", 20042);
	public static final DoubleField ALLOCATION_PERCENTAGE = new DoubleField("ALLOCATION_PERCENTAGE", 20043);
	public static final CharField ALLOCATION_TYPE = new CharField("ALLOCATION_TYPE", 20044);
	public static final StringField ALLOCATION_UPDATE = new StringField("ALLOCATION_UPDATE", 20045);
	public static final StringField ALLOWED_DUPLICATE_OPPOSITE = new StringField("ALLOWED_DUPLICATE_OPPOSITE", 20046);
	public static final BoolField ALLOW_DUPLICATE_OPPOSITE = new BoolField("ALLOW_DUPLICATE_OPPOSITE", 20046);
	public static final StringField ALLOWED_FEATURES = new StringField("ALLOWED_FEATURES", 20047);
	public static final StringField ALLOWED_TYPES = new StringField("ALLOWED_TYPES", 20048);
	public static final StringField ALT_HOST = new StringField("ALT_HOST", 20049);
	public static final StringField ALT_IMPACT_EFFECTS = new StringField("ALT_IMPACT_EFFECTS", 20050);
	public static final StringField ALT_IMPACT_FLAGS = new StringField("ALT_IMPACT_FLAGS", 20051);
	public static final StringField ALT_SYMBOL = new StringField("ALT_SYMBOL", 20052);
	public static final BoolField AMORTISING = new BoolField("AMORTISING", 20053);
	public static final StringField AMOUNT = new StringField("AMOUNT", 20054);
	public static final StringField ANNOTATION_DATA = new StringField("ANNOTATION_DATA", 20055);
	public static final StringField API_KEY = new StringField("API_KEY", 20056);
	public static final StringField APP_NAME = new StringField("APP_NAME", 20057);
	public static final StringField ASCENDING = new StringField("ASCENDING", 20058);
	public static final StringField ASK = new StringField("ASK", 20059);
	public static final StringField ASK_PRICE = new StringField("ASK_PRICE", 20060);
	public static final StringField ASK_SIZE = new StringField("ASK_SIZE", 20061);
	public static final StringField ASX_PRODUCT = new StringField("ASX_PRODUCT", 20062);
	public static final StringField ASYNC_JSON = new StringField("ASYNC_JSON", 20063);
	public static final StringField ASYNC_KEY = new StringField("ASYNC_KEY", 20064);
	public static final StringField ATTACHED_GROUPS = new StringField("ATTACHED_GROUPS", 20065);
	public static final StringField ATTACHED_ORDER_TYPE = new StringField("ATTACHED_ORDER_TYPE", 20066);
	public static final StringField AUTH_ALERT = new StringField("AUTH_ALERT", 20067);
	public static final StringField AUTH_DATA = new StringField("AUTH_DATA", 20068);
	public static final IntField AUTH_MODE = new IntField("AUTH_MODE", 20069);
	public static final StringField AUTH_SECRET = new StringField("AUTH_SECRET", 20070);
	public static final StringField AUTH_TOKEN_NAMES = new StringField("AUTH_TOKEN_NAMES", 20071);
	public static final BoolField AUTO_ROUTED = new BoolField("AUTO_ROUTED", 20072);
	public static final BoolField AVAILABLE = new BoolField("AVAILABLE", 20073);
	public static final StringField AVAILABLE_CHART_PERIODS = new StringField("AVAILABLE_CHART_PERIODS", 20074);
	public static final StringField AVAIL_CHART_PERIODS = new StringField("AVAIL_CHART_PERIODS", 20074);
	public static final StringField AVERAGE_COST = new StringField("AVERAGE_COST", 20075);
	public static final StringField BACKGROUND_COLOR = new StringField("BACKGROUND_COLOR", 20076);
	public static final StringField BG_COLOR = new StringField("BG_COLOR", 20076);
	public static final StringField BACKGROUND_FIELD = new StringField("BACKGROUND_FIELD", 20077);
	public static final StringField BACKGROUND_SPEC = new StringField("BACKGROUND_SPEC", 20078);
	public static final StringField BALANCE_NOTE = new StringField("BALANCE_NOTE", 20079);
	public static final StringField BASE_CURRENCY = new StringField("BASE_CURRENCY", 20080);
	public static final StringField BASIC_ACCOUNT = new StringField("BASIC_ACCOUNT", 20081);
	public static final StringField BID = new StringField("BID", 20082);
	public static final StringField BID_PRICE = new StringField("BID_PRICE", 20083);
	public static final StringField BID_SIZE = new StringField("BID_SIZE", 20084);
	public static final StringField BITMASK = new StringField("BITMASK", 20085);
	public static final StringField BITSET_FIELD = new StringField("BITSET_FIELD", 20086);
	public static final StringField BODY = new StringField("BODY", 20087);
	public static final StringField BOND_DATA = new StringField("BOND_DATA", 20088);
	public static final StringField BOND_TYPE = new StringField("BOND_TYPE", 20089);
	public static final StringField BOOK = new StringField("BOOK", 20090);
	public static final StringField BOOK_NAME = new StringField("BOOK_NAME", 20091);
	public static final StringField BOOL_FIELD = new StringField("BOOL_FIELD", 20092);
	public static final StringField BROKER = new StringField("BROKER", 20093);
	public static final StringField BUILD_NUMBER = new StringField("BUILD_NUMBER", 20094);
	public static final StringField BULLETIN_EXCHANGES = new StringField("BULLETIN_EXCHANGES", 20095);
	public static final StringField BULLETIN_ID = new StringField("BULLETIN_ID", 20096);
	public static final StringField BULLETIN_TYPE = new StringField("BULLETIN_TYPE", 20097);
	public static final StringField CACHED_NAME = new StringField("CACHED_NAME", 20098);
	public static final StringField CACHE_KEY = new StringField("CACHE_KEY", 20099);
	public static final BoolField CALLABLE = new BoolField("CALLABLE", 20100);
	public static final BoolField CANCELABLE = new BoolField("CANCELABLE", 20101);
	public static final BoolField CANCELLED = new BoolField("CANCELLED", 20102);
	public static final StringField CANCEL_TIME = new StringField("CANCEL_TIME", 20103);
	public static final BoolField CANNOT_CANCEL = new BoolField("CANNOT_CANCEL", 20104);
	public static final StringField CAN_CLOSE_POSITION = new StringField("CAN_CLOSE_POSITION", 20105);
	public static final BoolField CASH_SETTLED = new BoolField("CASH_SETTLED", 20106);
	public static final StringField CATEGORY = new StringField("CATEGORY", 20107);
	public static final StringField CHAIN_TAG = new StringField("CHAIN_TAG", 20108);
	public static final StringField CHALLENGE = new StringField("CHALLENGE", 20109);
	public static final StringField CHANGE = new StringField("CHANGE", 20110);
	public static final StringField CHANGEABLE_CAPABILITY = new StringField("CHANGEABLE_CAPABILITY", 20111);
	public static final StringField CHANGE_PERCENT = new StringField("CHANGE_PERCENT", 20112);
	public static final StringField CHART_VALUE = new StringField("CHART_VALUE", 20113);
	public static final StringField CHILDREN_ORDER_IDS = new StringField("CHILDREN_ORDER_IDS", 20114);
	public static final StringField CLARIFICATION_SYMBOL = new StringField("CLARIFICATION_SYMBOL", 20115);
	public static final StringField CLARIFICATION_TEXT = new StringField("CLARIFICATION_TEXT", 20116);
	public static final StringField CLASS_NAME = new StringField("CLASS_NAME", 20117);
	public static final StringField CLIENT_VERSION = new StringField("CLIENT_VERSION", 20118);
	public static final StringField CLOSE = new StringField("CLOSE", 20119);
	public static final StringField CLOSE_POSITION = new StringField("CLOSE_POSITION", 20120);
	public static final StringField COMBO = new StringField("COMBO", 20121);
	public static final StringField COMBO_POSITION = new StringField("COMBO_POSITION", 20122);
	public static final StringField COMBO_VALUES = new StringField("COMBO_VALUES", 20123);
	public static final StringField COMMENT = new StringField("COMMENT", 20124);
	public static final StringField COMPANY = new StringField("COMPANY", 20125);
	public static final StringField COMPANY_NAME = new StringField("COMPANY_NAME", 20126);
	public static final StringField COMPLETE = new StringField("COMPLETE", 20127);
	public static final StringField COMPONENTS = new StringField("COMPONENTS", 20128);
	public static final StringField CONDITIONS = new StringField("CONDITIONS", 20129);
	public static final StringField CONDITIONS_JSON = new StringField("CONDITIONS_JSON", 20130);
	public static final StringField CONDITION_SIZE = new StringField("CONDITION_SIZE", 20131);
	public static final IntField CONDITION_TYPE = new IntField("CONDITION_TYPE", 20132);
	public static final StringField CONFIRMATION_REQUIRED = new StringField("CONFIRMATION_REQUIRED", 20133);
	public static final IntField CONID = new IntField("CONID", 20134);
	public static final StringField CON_ID = new StringField("CON_ID", 20134);
	public static final StringField CONIDEX = new StringField("CONIDEX", 20135);
	public static final StringField CONID_EX = new StringField("CONID_EX", 20135);
	public static final StringField CON_ID_EX = new StringField("CON_ID_EX", 20135);
	public static final StringField CONTENT = new StringField("CONTENT", 20136);
	public static final StringField CONTENT_FLAG = new StringField("CONTENT_FLAG", 20137);
	public static final StringField CONTEXT = new StringField("CONTEXT", 20138);
	public static final StringField CONTRACT = new StringField("CONTRACT", 20139);
	public static final StringField CONTRACT_ADJUSTMENT = new StringField("CONTRACT_ADJUSTMENT", 20140);
	public static final StringField CONTRACT_CLARIFICATION_TYPE = new StringField("CONTRACT_CLARIFICATION_TYPE", 20141);
	public static final StringField CONTRACT_DESCRIPTION = new StringField("CONTRACT_DESCRIPTION", 20142);
	public static final StringField CONTRACT_DESCRIPTION_1 = new StringField("CONTRACT_DESCRIPTION_1", 20143);
	public static final StringField DESCRIPTION1 = new StringField("DESCRIPTION1", 20143);
	public static final StringField CONTRACT_DESCRIPTION_2 = new StringField("CONTRACT_DESCRIPTION_2", 20144);
	public static final StringField DESCRIPTION2 = new StringField("DESCRIPTION2", 20144);
	public static final StringField CONTRACT_DESCRIPTION_4 = new StringField("CONTRACT_DESCRIPTION_4", 20145);
	public static final StringField DESCRIPTION4 = new StringField("DESCRIPTION4", 20145);
	public static final StringField CONTRACT_DESCRIPTOR = new StringField("CONTRACT_DESCRIPTOR", 20146);
	public static final StringField CONTRACT_GROUP = new StringField("CONTRACT_GROUP", 20147);
	public static final StringField CONTRACT_ID = new StringField("CONTRACT_ID", 20148);
	public static final StringField CONTRACT_INFO = new StringField("CONTRACT_INFO", 20149);
	public static final StringField CONTRACT_KEY = new StringField("CONTRACT_KEY", 20150);
	public static final IntField CONTRACT_MULTIPLIER = new IntField("CONTRACT_MULTIPLIER", 20151);
	public static final StringField CONTRACT_NAME = new StringField("CONTRACT_NAME", 20152);
	public static final StringField CONTRACT_NAMES = new StringField("CONTRACT_NAMES", 20153);
	public static final StringField CONTRACT_SECTION = new StringField("CONTRACT_SECTION", 20154);
	public static final StringField CONTRACT_SORT_KEY = new StringField("CONTRACT_SORT_KEY", 20155);
	public static final StringField CONTRACT_TYPE = new StringField("CONTRACT_TYPE", 20156);
	public static final StringField CONVERSION_DATA = new StringField("CONVERSION_DATA", 20157);
	public static final StringField COST_BASIS = new StringField("COST_BASIS", 20158);
	public static final IntField COUNT = new IntField("COUNT", 20159);
	public static final StringField COUNTERPARTY = new StringField("COUNTERPARTY", 20160);
	public static final StringField COUNTRY = new StringField("COUNTRY", 20161);
	public static final StringField COUPON = new StringField("COUPON", 20162);
	public static final StringField COUPON_RATE = new StringField("COUPON_RATE", 20163);
	public static final StringField CREDENTIAL = new StringField("CREDENTIAL", 20164);
	public static final StringField CRYPTO_VENUE = new StringField("CRYPTO_VENUE", 20165);
	public static final StringField CURRENCY_CODE = new StringField("CURRENCY_CODE", 20166);
	public static final StringField CURRENCY_IMPACT = new StringField("CURRENCY_IMPACT", 20167);
	public static final StringField CURRENCY_PAIR = new StringField("CURRENCY_PAIR", 20168);
	public static final StringField CURRENT_EXCHANGE = new StringField("CURRENT_EXCHANGE", 20169);
	public static final StringField CUSIP = new StringField("CUSIP", 20170);
	public static final StringField CUSTOM_FIELD = new StringField("CUSTOM_FIELD", 20171);
	public static final StringField CUSTOM_VALUE = new StringField("CUSTOM_VALUE", 20172);
	public static final StringField DAILY_PNL = new StringField("DAILY_PNL", 20173);
	public static final StringField DATA = new StringField("DATA", 20174);
	public static final StringField DATA_AVAILABILITY = new StringField("DATA_AVAILABILITY", 20175);
	public static final StringField DATE = new StringField("DATE", 20176);
	public static final IntField DAY_COUNT = new IntField("DAY_COUNT", 20177);
	public static final StringField DECISION_MAKER = new StringField("DECISION_MAKER", 20178);
	public static final StringField DEFAULT_PROFILE = new StringField("DEFAULT_PROFILE", 20179);
	public static final StringField DEFAULT_TAG = new StringField("DEFAULT_TAG", 20180);
	public static final DoubleField DELTA = new DoubleField("DELTA", 20181);
	public static final StringField DEMO_ACCOUNT = new StringField("DEMO_ACCOUNT", 20182);
	public static final IntField DEPTH = new IntField("DEPTH", 20183);
	public static final StringField DETAILS = new StringField("DETAILS", 20184);
	public static final BoolField DETAILS_FLAGGED = new BoolField("DETAILS_FLAGGED", 20185);
	public static final StringField DEVICE_ID = new StringField("DEVICE_ID", 20186);
	public static final StringField DIRECTED_EXCHANGE = new StringField("DIRECTED_EXCHANGE", 20187);
	public static final StringField DISCONNECT_REASON = new StringField("DISCONNECT_REASON", 20188);
	public static final IntField DISPLAY = new IntField("DISPLAY", 20189);
	public static final StringField DISPLAY_KEY = new StringField("DISPLAY_KEY", 20190);
	public static final StringField DISPLAY_NAME = new StringField("DISPLAY_NAME", 20191);
	public static final StringField DISPLAY_NAME2 = new StringField("DISPLAY_NAME2", 20192);
	public static final BoolField DISPLAY_ONLY = new BoolField("DISPLAY_ONLY", 20193);
	public static final StringField DISPLAY_QUANTITY = new StringField("DISPLAY_QUANTITY", 20194);
	public static final StringField DIVIDEND = new StringField("DIVIDEND", 20195);
	public static final StringField DIVIDEND_YIELD = new StringField("DIVIDEND_YIELD", 20196);
	public static final LongField DURATION = new LongField("DURATION", 20197);
	public static final StringField EARNINGS = new StringField("EARNINGS", 20198);
	public static final StringField EDITABLE_FIELDS = new StringField("EDITABLE_FIELDS", 20199);
	public static final StringField ELEMENT_TYPE = new StringField("ELEMENT_TYPE", 20200);
	public static final BoolField ENABLED = new BoolField("ENABLED", 20201);
	public static final StringField ENCODED_KEY = new StringField("ENCODED_KEY", 20202);
	public static final StringField END_TIME = new StringField("END_TIME", 20203);
	public static final StringField ENTRY_TYPES = new StringField("ENTRY_TYPES", 20204);
	public static final StringField EQUITY = new StringField("EQUITY", 20205);
	public static final StringField ERROR = new StringField("ERROR", 20206);
	public static final StringField ERRORS = new StringField("ERRORS", 20207);
	public static final IntField ERROR_CODE = new IntField("ERROR_CODE", 20208);
	public static final StringField ERROR_FIELD = new StringField("ERROR_FIELD", 20209);
	public static final StringField ERROR_TEXT = new StringField("ERROR_TEXT", 20210);
	public static final StringField EU_COST_REPORT = new StringField("EU_COST_REPORT", 20211);
	public static final StringField EXCHANGES = new StringField("EXCHANGES", 20212);
	public static final StringField EXCHANGE_CODE = new StringField("EXCHANGE_CODE", 20213);
	public static final StringField EXCHANGE_FLAG = new StringField("EXCHANGE_FLAG", 20214);
	public static final StringField EXCHANGE_KEY = new StringField("EXCHANGE_KEY", 20215);
	public static final StringField EXCHANGE_NAME = new StringField("EXCHANGE_NAME", 20216);
	public static final StringField EXCH_EXEC_ID = new StringField("EXCH_EXEC_ID", 20217);
	public static final StringField EXCH_ORDER_ID = new StringField("EXCH_ORDER_ID", 20218);
	public static final StringField EXCLUDE = new StringField("EXCLUDE", 20219);
	public static final BoolField EXCLUDED = new BoolField("EXCLUDED", 20220);
	public static final StringField EXISTS = new StringField("EXISTS", 20221);
	public static final StringField EXIT_STRATEGY_AVAILABILITY_TOOL = new StringField("EXIT_STRATEGY_AVAILABILITY_TOOL", 20222);
	public static final BoolField EXIT_STRATEGY_TOOL_AVAILABILITY = new BoolField("EXIT_STRATEGY_TOOL_AVAILABILITY", 20222);
	public static final StringField EXIT_STRATEGY_CHART_DESCRIPTION = new StringField("EXIT_STRATEGY_CHART_DESCRIPTION", 20223);
	public static final StringField EXPIRATION = new StringField("EXPIRATION", 20224);
	public static final StringField EXPIRATION_ID = new StringField("EXPIRATION_ID", 20225);
	public static final StringField EXPIRY = new StringField("EXPIRY", 20226);
	public static final StringField EXPIRY_DATE = new StringField("EXPIRY_DATE", 20227);
	public static final StringField EXPIRY_LIST = new StringField("EXPIRY_LIST", 20228);
	public static final IntField EXPIRY_TYPE = new IntField("EXPIRY_TYPE", 20229);
	public static final IntField EXPIRY_TYPE_NEXT = new IntField("EXPIRY_TYPE_NEXT", 20230);
	public static final StringField EXTERNAL_ID = new StringField("EXTERNAL_ID", 20231);
	public static final StringField EXTERNAL_POSITION_HOLDER = new StringField("EXTERNAL_POSITION_HOLDER", 20232);
	public static final StringField EXT_POS_HOLDER = new StringField("EXT_POS_HOLDER", 20232);
	public static final StringField EXTRA_DATA = new StringField("EXTRA_DATA", 20233);
	public static final StringField EXTRA_PARAMS = new StringField("EXTRA_PARAMS", 20234);
	public static final StringField EXTRA_TAGS = new StringField("EXTRA_TAGS", 20235);
	public static final StringField EX_DATE = new StringField("EX_DATE", 20236);
	public static final StringField FACE_VALUE = new StringField("FACE_VALUE", 20237);
	public static final StringField FAILURE_REASON = new StringField("FAILURE_REASON", 20238);
	public static final StringField FEATURES = new StringField("FEATURES", 20239);
	public static final StringField FEATURE_FLAGS = new StringField("FEATURE_FLAGS", 20240);
	public static final DoubleField FEE = new DoubleField("FEE", 20241);
	public static final StringField FEE_CODE = new StringField("FEE_CODE", 20242);
	public static final StringField FG_COLOR = new StringField("FG_COLOR", 20243);
	public static final StringField FIELD_MASK = new StringField("FIELD_MASK", 20244);
	public static final BoolField FILLED = new BoolField("FILLED", 20245);
	public static final StringField FILTERED = new StringField("FILTERED", 20246);
	public static final StringField FILTER_NAME = new StringField("FILTER_NAME", 20247);
	public static final IntField FILTER_VALUE = new IntField("FILTER_VALUE", 20248);
	public static final StringField FIRST_LIST = new StringField("FIRST_LIST", 20249);
	public static final BoolField FLAG = new BoolField("FLAG", 20250);
	public static final BoolField FLAGGED = new BoolField("FLAGGED", 20251);
	public static final StringField FLAGS = new StringField("FLAGS", 20252);
	public static final StringField FLAG_TAG = new StringField("FLAG_TAG", 20253);
	public static final StringField FONT_FIELD = new StringField("FONT_FIELD", 20254);
	public static final StringField FONT_STYLE = new StringField("FONT_STYLE", 20255);
	public static final StringField FOREGROUND_COLORS = new StringField("FOREGROUND_COLORS", 20256);
	public static final StringField FOREGROUND_FIELD = new StringField("FOREGROUND_FIELD", 20257);
	public static final StringField FOREGROUND_SPEC = new StringField("FOREGROUND_SPEC", 20258);
	public static final StringField FORMAT = new StringField("FORMAT", 20259);
	public static final StringField FORMATTED_AUX_PRICE = new StringField("FORMATTED_AUX_PRICE", 20260);
	public static final StringField FORMATTED_CUM_FILL = new StringField("FORMATTED_CUM_FILL", 20261);
	public static final StringField FORMATTED_LIMIT_PRICE = new StringField("FORMATTED_LIMIT_PRICE", 20262);
	public static final StringField FORMATTED_SIZE = new StringField("FORMATTED_SIZE", 20263);
	public static final StringField FOR_AUTO_EXERCISE = new StringField("FOR_AUTO_EXERCISE", 20264);
	public static final BoolField FRACTION_ALLOWED = new BoolField("FRACTION_ALLOWED", 20265);
	public static final BoolField FRACTION_MODE = new BoolField("FRACTION_MODE", 20266);
	public static final StringField FREQUENCY = new StringField("FREQUENCY", 20267);
	public static final StringField FULL_ACTION_NAME = new StringField("FULL_ACTION_NAME", 20268);
	public static final StringField GAMMA = new StringField("GAMMA", 20269);
	public static final StringField GATEWAY_CODE = new StringField("GATEWAY_CODE", 20270);
	public static final StringField GROUP_ALIAS = new StringField("GROUP_ALIAS", 20271);
	public static final StringField GROUP_FILTER = new StringField("GROUP_FILTER", 20272);
	public static final StringField GROUP_KEY = new StringField("GROUP_KEY", 20273);
	public static final StringField GROUP_START = new StringField("GROUP_START", 20275);
	public static final StringField HALTED_CONTRACT = new StringField("HALTED_CONTRACT", 20276);
	public static final StringField HASH = new StringField("HASH", 20277);
	public static final StringField HAS_LEGS = new StringField("HAS_LEGS", 20278);
	public static final BoolField HAS_MANUAL_ORDER_TIME_UI = new BoolField("HAS_MANUAL_ORDER_TIME_UI", 20279);
	public static final IntField HEARTBEAT_INTERVAL = new IntField("HEARTBEAT_INTERVAL", 20280);
	public static final IntField HEARTBEAT_TIMEOUT = new IntField("HEARTBEAT_TIMEOUT", 20281);
	public static final StringField HIDDEN_OPTIONS = new StringField("HIDDEN_OPTIONS", 20282);
	public static final StringField HIGH = new StringField("HIGH", 20283);
	public static final StringField HISTORICAL_VOLATILITY = new StringField("HISTORICAL_VOLATILITY", 20284);
	public static final StringField HOST_NAME = new StringField("HOST_NAME", 20285);
	public static final StringField ID = new StringField("ID", 20286);
	public static final StringField IMPACT_DESCRIPTION = new StringField("IMPACT_DESCRIPTION", 20287);
	public static final StringField IMPACT_EFFECTS = new StringField("IMPACT_EFFECTS", 20288);
	public static final StringField IMPACT_FLAGS = new StringField("IMPACT_FLAGS", 20289);
	public static final StringField IMPLIED_VOLATILITY = new StringField("IMPLIED_VOLATILITY", 20290);
	public static final StringField INCLUDE_CLOSED = new StringField("INCLUDE_CLOSED", 20291);
	public static final StringField INCLUDE_FEES = new StringField("INCLUDE_FEES", 20292);
	public static final IntField INCREMENT = new IntField("INCREMENT", 20293);
	public static final StringField INDUSTRY = new StringField("INDUSTRY", 20294);
	public static final StringField INFO_TEXT = new StringField("INFO_TEXT", 20295);
	public static final StringField INSTANCE_ID = new StringField("INSTANCE_ID", 20296);
	public static final StringField INSTRUMENT = new StringField("INSTRUMENT", 20297);
	public static final StringField INSTRUMENT_KEY = new StringField("INSTRUMENT_KEY", 20298);
	public static final StringField INTERVAL = new StringField("INTERVAL", 20299);
	public static final IntField INT_VALUE = new IntField("INT_VALUE", 20300);
	public static final StringField INVEST_TRADE_NAME = new StringField("INVEST_TRADE_NAME", 20301);
	public static final StringField ISIN = new StringField("ISIN", 20302);
	public static final StringField ISSUER = new StringField("ISSUER", 20303);
	public static final StringField ISSUERS = new StringField("ISSUERS", 20304);
	public static final IntField ISSUER_COUNT = new IntField("ISSUER_COUNT", 20305);
	public static final BoolField IS_EVENT_TRADING = new BoolField("IS_EVENT_TRADING", 20306);
	public static final StringField IS_OUTSIDE_RTH = new StringField("IS_OUTSIDE_RTH", 20307);
	public static final StringField IS_RECURRING_INV = new StringField("IS_RECURRING_INV", 20308);
	public static final StringField IS_US_OVERNIGHT_TRADING = new StringField("IS_US_OVERNIGHT_TRADING", 20309);
	public static final StringField ITEM = new StringField("ITEM", 20310);
	public static final IntField ITEM_GROUP = new IntField("ITEM_GROUP", 20311);
	public static final StringField ITEM_NAME = new StringField("ITEM_NAME", 20312);
	public static final StringField ITEM_START = new StringField("ITEM_START", 20313);
	public static final IntField ITEM_TYPE = new IntField("ITEM_TYPE", 20314);
	public static final StringField ITEM_VALUE = new StringField("ITEM_VALUE", 20315);
	public static final StringField JSON = new StringField("JSON", 20316);
	public static final StringField JSON_DATA = new StringField("JSON_DATA", 20317);
	public static final StringField JSON_FIELD = new StringField("JSON_FIELD", 20318);
	public static final StringField JSON_PAYLOAD = new StringField("JSON_PAYLOAD", 20319);
	public static final StringField JSON_REQUEST = new StringField("JSON_REQUEST", 20320);
	public static final StringField KEY = new StringField("KEY", 20321);
	public static final StringField KEY_COLUMN = new StringField("KEY_COLUMN", 20322);
	public static final StringField KEY_FIELD = new StringField("KEY_FIELD", 20323);
	public static final StringField KEY_TAG = new StringField("KEY_TAG", 20324);
	public static final StringField LABEL = new StringField("LABEL", 20325);
	public static final StringField LADDER_ROUTE = new StringField("LADDER_ROUTE", 20326);
	public static final StringField LAST = new StringField("LAST", 20327);
	public static final StringField LAST_INDEX = new StringField("LAST_INDEX", 20328);
	public static final StringField LAST_PRICE_ALT = new StringField("LAST_PRICE_ALT", 20329);
	public static final StringField LAST_TIMESTAMP = new StringField("LAST_TIMESTAMP", 20330);
	public static final StringField LAST_TRADE_DATE = new StringField("LAST_TRADE_DATE", 20331);
	public static final StringField LAST_UPDATE = new StringField("LAST_UPDATE", 20332);
	public static final StringField LEG = new StringField("LEG", 20333);
	public static final StringField LEG_CONIDEX = new StringField("LEG_CONIDEX", 20334);
	public static final StringField LEG_ID = new StringField("LEG_ID", 20335);
	public static final StringField LEG_MULTIPLIER = new StringField("LEG_MULTIPLIER", 20336);
	public static final StringField LEG_NOTE = new StringField("LEG_NOTE", 20337);
	public static final StringField LEG_WARNING = new StringField("LEG_WARNING", 20338);
	public static final IntField LIMIT = new IntField("LIMIT", 20339);
	public static final BoolField LIMIT_FLAG = new BoolField("LIMIT_FLAG", 20340);
	public static final DoubleField LIMIT_PRICE = new DoubleField("LIMIT_PRICE", 20341);
	public static final StringField LIMIT_PRICE_OFFSET = new StringField("LIMIT_PRICE_OFFSET", 20342);
	public static final DoubleField LMT_PRICE_OFFSET = new DoubleField("LMT_PRICE_OFFSET", 20342);
	public static final StringField LINE_ID = new StringField("LINE_ID", 20343);
	public static final BoolField LINKED = new BoolField("LINKED", 20344);
	public static final StringField LINK_FLAGS = new StringField("LINK_FLAGS", 20345);
	public static final StringField LINK_KEY = new StringField("LINK_KEY", 20346);
	public static final StringField LINK_NAME = new StringField("LINK_NAME", 20347);
	public static final StringField LINK_PROPERTIES = new StringField("LINK_PROPERTIES", 20348);
	public static final StringField LINK_TEXT = new StringField("LINK_TEXT", 20349);
	public static final StringField LINK_TYPE = new StringField("LINK_TYPE", 20350);
	public static final StringField LINK_URL = new StringField("LINK_URL", 20351);
	public static final StringField LIQ_REFERENCE_ID = new StringField("LIQ_REFERENCE_ID", 20352);
	public static final StringField LISTING_EXCHANGE = new StringField("LISTING_EXCHANGE", 20353);
	public static final StringField LIVE_TAG = new StringField("LIVE_TAG", 20354);
	public static final StringField LOCAL_SYMBOL = new StringField("LOCAL_SYMBOL", 20355);
	public static final StringField LOGIC_BIND = new StringField("LOGIC_BIND", 20356);
	public static final StringField LOGIN_FLAGS = new StringField("LOGIN_FLAGS", 20357);
	public static final StringField LOGIN_NAME = new StringField("LOGIN_NAME", 20358);
	public static final StringField LOGIN_RESULT = new StringField("LOGIN_RESULT", 20359);
	public static final StringField LOGIN_TOKEN = new StringField("LOGIN_TOKEN", 20360);
	public static final StringField LOGO_URL = new StringField("LOGO_URL", 20361);
	public static final IntField LOT_SIZE = new IntField("LOT_SIZE", 20362);
	public static final StringField LOW = new StringField("LOW", 20363);
	public static final StringField MAINTENANCE = new StringField("MAINTENANCE", 20364);
	public static final LongField MANUAL_ORDER_TIME = new LongField("MANUAL_ORDER_TIME", 20365);
	public static final StringField MANUAL_TIME = new StringField("MANUAL_TIME", 20366);
	public static final StringField MARGIN = new StringField("MARGIN", 20367);
	public static final StringField MARKET = new StringField("MARKET", 20368);
	public static final StringField MARKET_CAP = new StringField("MARKET_CAP", 20369);
	public static final StringField MARKET_DATA = new StringField("MARKET_DATA", 20370);
	public static final StringField MARKET_DATA_AVAILABILITY = new StringField("MARKET_DATA_AVAILABILITY", 20371);
	public static final StringField MKT_DATA_AVAILABILITY = new StringField("MKT_DATA_AVAILABILITY", 20371);
	public static final StringField MARKET_DATA_CODE = new StringField("MARKET_DATA_CODE", 20372);
	public static final StringField MARKET_DATA_KEY = new StringField("MARKET_DATA_KEY", 20373);
	public static final StringField MARKET_PRICE = new StringField("MARKET_PRICE", 20374);
	public static final StringField MARKET_VALUE = new StringField("MARKET_VALUE", 20375);
	public static final StringField MATURITY = new StringField("MATURITY", 20376);
	public static final StringField MATURITY_DATE = new StringField("MATURITY_DATE", 20377);
	public static final StringField MAX_HISTORY = new StringField("MAX_HISTORY", 20378);
	public static final DoubleField MAX_LOSS = new DoubleField("MAX_LOSS", 20379);
	public static final DoubleField MAX_PCT_RETURN = new DoubleField("MAX_PCT_RETURN", 20380);
	public static final DoubleField MAX_RETURN = new DoubleField("MAX_RETURN", 20381);
	public static final StringField MESSAGE = new StringField("MESSAGE", 20382);
	public static final StringField MESSAGE_FIELD = new StringField("MESSAGE_FIELD", 20383);
	public static final StringField MESSAGE_ID = new StringField("MESSAGE_ID", 20384);
	public static final StringField MESSAGE_NUMBER = new StringField("MESSAGE_NUMBER", 20385);
	public static final StringField MESSAGE_TEXT = new StringField("MESSAGE_TEXT", 20386);
	public static final IntField MESSAGE_VERSION = new IntField("MESSAGE_VERSION", 20387);
	public static final StringField MFUND_BUY_LEG_CONIDEX = new StringField("MFUND_BUY_LEG_CONIDEX", 20388);
	public static final StringField MFUND_BUY_LEG_SYMBOL = new StringField("MFUND_BUY_LEG_SYMBOL", 20389);
	public static final DoubleField MIN_QTY = new DoubleField("MIN_QTY", 20390);
	public static final StringField MKTDATA_PRIORITY = new StringField("MKTDATA_PRIORITY", 20391);
	public static final StringField MODE = new StringField("MODE", 20392);
	public static final StringField MODEL = new StringField("MODEL", 20393);
	public static final StringField MODEL_ACCOUNTS = new StringField("MODEL_ACCOUNTS", 20394);
	public static final StringField MODE_ITEM = new StringField("MODE_ITEM", 20395);
	public static final StringField MTA_BASE_CURRENCY_VALUE = new StringField("MTA_BASE_CURRENCY_VALUE", 20396);
	public static final StringField MTA_DEFAULTS = new StringField("MTA_DEFAULTS", 20397);
	public static final StringField MTA_TIMEZONES = new StringField("MTA_TIMEZONES", 20398);
	public static final StringField MULTIPLIER = new StringField("MULTIPLIER", 20399);
	public static final StringField MUNI_COMPLIANCE = new StringField("MUNI_COMPLIANCE", 20400);
	public static final StringField MUNI_COMPLIANCE_STR = new StringField("MUNI_COMPLIANCE_STR", 20400);
	public static final StringField NAME = new StringField("NAME", 20401);
	public static final StringField NAME_FIELD = new StringField("NAME_FIELD", 20402);
	public static final StringField NET_AMOUNT = new StringField("NET_AMOUNT", 20403);
	public static final StringField NOMINAL = new StringField("NOMINAL", 20404);
	public static final StringField NOTE = new StringField("NOTE", 20405);
	public static final StringField NOTES = new StringField("NOTES", 20406);
	public static final StringField NOTE_SEC_TYPE = new StringField("NOTE_SEC_TYPE", 20407);
	public static final StringField NOTICE = new StringField("NOTICE", 20408);
	public static final StringField NOTIFICATION_HOST = new StringField("NOTIFICATION_HOST", 20409);
	public static final StringField NOTIFY_DESTINATION = new StringField("NOTIFY_DESTINATION", 20410);
	public static final IntField NOTIFY_TYPE = new IntField("NOTIFY_TYPE", 20411);
	public static final BoolField NOT_EDITABLE = new BoolField("NOT_EDITABLE", 20412);
	public static final StringField OCA_GROUP = new StringField("OCA_GROUP", 20413);
	public static final StringField OCA_GROUP_ID = new StringField("OCA_GROUP_ID", 20414);
	public static final StringField OCA_GROUP_TYPE = new StringField("OCA_GROUP_TYPE", 20415);
	public static final StringField OFFSET_AMOUNT = new StringField("OFFSET_AMOUNT", 20416);
	public static final DoubleField OFFSET_AMT = new DoubleField("OFFSET_AMT", 20416);
	public static final DoubleField OFFSET_PCT = new DoubleField("OFFSET_PCT", 20417);
	public static final StringField OFFSET_PERCENT = new StringField("OFFSET_PERCENT", 20417);
	public static final StringField OI_ORDER_ACTION = new StringField("OI_ORDER_ACTION", 20418);
	public static final StringField OLD_CONIDEX = new StringField("OLD_CONIDEX", 20419);
	public static final StringField OPEN = new StringField("OPEN", 20420);
	public static final StringField OPEN_INTEREST = new StringField("OPEN_INTEREST", 20421);
	public static final StringField OPERATOR = new StringField("OPERATOR", 20422);
	public static final StringField OPTIONS = new StringField("OPTIONS", 20423);
	public static final CharField OPTION_ACCT = new CharField("OPTION_ACCT", 20424);
	public static final StringField OPTION_CHAIN_TAG = new StringField("OPTION_CHAIN_TAG", 20425);
	public static final StringField OPTION_FLAG = new StringField("OPTION_FLAG", 20426);
	public static final StringField OPTION_VALUES = new StringField("OPTION_VALUES", 20427);
	public static final StringField OPTION_VOLUME = new StringField("OPTION_VOLUME", 20428);
	public static final StringField OPT_ACCOUNTS = new StringField("OPT_ACCOUNTS", 20429);
	public static final BoolField ORDERS_ENABLED = new BoolField("ORDERS_ENABLED", 20430);
	public static final StringField ORDER_ACTION = new StringField("ORDER_ACTION", 20431);
	public static final BoolField ORDER_ACTIVE = new BoolField("ORDER_ACTIVE", 20432);
	public static final StringField ORDER_CURRENCY = new StringField("ORDER_CURRENCY", 20433);
	public static final StringField ORDER_DATA = new StringField("ORDER_DATA", 20434);
	public static final StringField ORDER_DESCRIPTION = new StringField("ORDER_DESCRIPTION", 20435);
	public static final StringField ORDER_DESCRIPTION_WITHOUT_CONTRACT = new StringField("ORDER_DESCRIPTION_WITHOUT_CONTRACT", 20436);
	public static final StringField ORDER_DESCRIPTION_WITH_CONTRACT = new StringField("ORDER_DESCRIPTION_WITH_CONTRACT", 20437);
	public static final StringField ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE = new StringField("ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE", 20438);
	public static final StringField ORDER_DETAILS_SHORT = new StringField("ORDER_DETAILS_SHORT", 20439);
	public static final StringField ORDER_FILTER_STRINGS = new StringField("ORDER_FILTER_STRINGS", 20440);
	public static final StringField ORDER_FLAG = new StringField("ORDER_FLAG", 20441);
	public static final LongField ORDER_FLAGS = new LongField("ORDER_FLAGS", 20442);
	public static final StringField ORDER_GROUP = new StringField("ORDER_GROUP", 20443);
	public static final StringField ORDER_INFO = new StringField("ORDER_INFO", 20444);
	public static final StringField ORDER_JSON_PAYLOAD = new StringField("ORDER_JSON_PAYLOAD", 20445);
	public static final LongField ORDER_KEY = new LongField("ORDER_KEY", 20446);
	public static final StringField ORDER_KEYS = new StringField("ORDER_KEYS", 20447);
	public static final StringField ORDER_LABEL = new StringField("ORDER_LABEL", 20448);
	public static final StringField ORDER_ORIGIN = new StringField("ORDER_ORIGIN", 20449);
	public static final StringField ORDER_ORIGINATOR_ID = new StringField("ORDER_ORIGINATOR_ID", 20450);
	public static final StringField ORDER_REF = new StringField("ORDER_REF", 20451);
	public static final StringField ORDER_REJECT_OPTIONS = new StringField("ORDER_REJECT_OPTIONS", 20452);
	public static final NumberField ORDER_SIZE = new NumberField("ORDER_SIZE", 20453);
	public static final StringField ORDER_SOURCE = new StringField("ORDER_SOURCE", 20454);
	public static final StringField ORDER_SUBTYPE = new StringField("ORDER_SUBTYPE", 20455);
	public static final StringField ORDER_TIME = new StringField("ORDER_TIME", 20456);
	public static final StringField ORDER_TYPES = new StringField("ORDER_TYPES", 20457);
	public static final StringField ORD_STATUS_DESCRIPTION = new StringField("ORD_STATUS_DESCRIPTION", 20458);
	public static final StringField ORGANIZATION = new StringField("ORGANIZATION", 20459);
	public static final StringField ORIGIN = new StringField("ORIGIN", 20460);
	public static final BoolField OUTSIDE_RTH = new BoolField("OUTSIDE_RTH", 20461);
	public static final StringField OUT_OF_RTH = new StringField("OUT_OF_RTH", 20461);
	public static final StringField OWNER = new StringField("OWNER", 20462);
	public static final StringField OWNER_ID = new StringField("OWNER_ID", 20463);
	public static final StringField PANEL_FLAGS = new StringField("PANEL_FLAGS", 20464);
	public static final StringField PAN_DATE = new StringField("PAN_DATE", 20465);
	public static final StringField PAN_DIRECTION = new StringField("PAN_DIRECTION", 20466);
	public static final StringField PARENT_ID = new StringField("PARENT_ID", 20467);
	public static final StringField PARENT_ORDER_ID = new StringField("PARENT_ORDER_ID", 20468);
	public static final BoolField PARTIAL = new BoolField("PARTIAL", 20469);
	public static final StringField PARTITION_KEY = new StringField("PARTITION_KEY", 20470);
	public static final StringField PARTNER_CODE = new StringField("PARTNER_CODE", 20471);
	public static final StringField PASSWORD_HASH = new StringField("PASSWORD_HASH", 20472);
	public static final StringField PATTERNS = new StringField("PATTERNS", 20473);
	public static final BoolField PAUSED = new BoolField("PAUSED", 20474);
	public static final StringField PAYLOAD = new StringField("PAYLOAD", 20475);
	public static final StringField PAYLOAD_TEXT = new StringField("PAYLOAD_TEXT", 20476);
	public static final StringField PAY_DATE = new StringField("PAY_DATE", 20477);
	public static final BoolField PENDING = new BoolField("PENDING", 20478);
	public static final StringField PENDING_ACCOUNT = new StringField("PENDING_ACCOUNT", 20479);
	public static final StringField PENDING_ACCOUNTS = new StringField("PENDING_ACCOUNTS", 20480);
	public static final StringField PENDING_FUND = new StringField("PENDING_FUND", 20481);
	public static final StringField PERCENTAGE = new StringField("PERCENTAGE", 20482);
	public static final StringField PERIOD = new StringField("PERIOD", 20483);
	public static final StringField PE_RATIO = new StringField("PE_RATIO", 20484);
	public static final StringField PHONE = new StringField("PHONE", 20485);
	public static final StringField PLATFORM = new StringField("PLATFORM", 20486);
	public static final StringField PLAY_AUDIO = new StringField("PLAY_AUDIO", 20487);
	public static final StringField POINT_TYPE = new StringField("POINT_TYPE", 20488);
	public static final StringField PORTFOLIO = new StringField("PORTFOLIO", 20489);
	public static final StringField PORTFOLIO_CODE = new StringField("PORTFOLIO_CODE", 20490);
	public static final StringField POSITION = new StringField("POSITION", 20491);
	public static final StringField POSITION_FLAG = new StringField("POSITION_FLAG", 20492);
	public static final StringField POSITION_INDEX = new StringField("POSITION_INDEX", 20493);
	public static final StringField POSITION_KEY = new StringField("POSITION_KEY", 20494);
	public static final IntField PRECISION = new IntField("PRECISION", 20495);
	public static final StringField PREFERRED_ACCOUNT = new StringField("PREFERRED_ACCOUNT", 20496);
	public static final StringField PRESET = new StringField("PRESET", 20497);
	public static final StringField PREVIEW_DATA = new StringField("PREVIEW_DATA", 20498);
	public static final IntField PRICE_DECIMALS = new IntField("PRICE_DECIMALS", 20499);
	public static final IntField PRICE_DISPLAY_RULE = new IntField("PRICE_DISPLAY_RULE", 20500);
	public static final StringField PRICE_DISPLAY_TEXT = new StringField("PRICE_DISPLAY_TEXT", 20501);
	public static final StringField PRICE_DISPLAY_VALUE = new StringField("PRICE_DISPLAY_VALUE", 20502);
	public static final StringField PRICE_INCREMENT_LABELS = new StringField("PRICE_INCREMENT_LABELS", 20503);
	public static final StringField PRICE_INCREMENT_PRICES = new StringField("PRICE_INCREMENT_PRICES", 20504);
	public static final StringField PRICE_INCREMENT_TEXT = new StringField("PRICE_INCREMENT_TEXT", 20505);
	public static final DoubleField PRICE_INCREMENT_VALUE = new DoubleField("PRICE_INCREMENT_VALUE", 20506);
	public static final StringField PRICE_LINKS = new StringField("PRICE_LINKS", 20507);
	public static final IntField PRICE_MAGNIFIER = new IntField("PRICE_MAGNIFIER", 20508);
	public static final StringField PRICE_RENDERING_HINT = new StringField("PRICE_RENDERING_HINT", 20509);
	public static final StringField PRICE_RULES = new StringField("PRICE_RULES", 20510);
	public static final StringField PRICE_SOURCE = new StringField("PRICE_SOURCE", 20511);
	public static final StringField PRIMARY_EXCHANGE = new StringField("PRIMARY_EXCHANGE", 20512);
	public static final StringField PRIMARY_EXCLUDED_TAG = new StringField("PRIMARY_EXCLUDED_TAG", 20513);
	public static final StringField PRIMARY_GROUP = new StringField("PRIMARY_GROUP", 20514);
	public static final StringField PRIMARY_HOST = new StringField("PRIMARY_HOST", 20515);
	public static final StringField PRIMARY_TAG = new StringField("PRIMARY_TAG", 20516);
	public static final StringField PRIMARY_TAGS = new StringField("PRIMARY_TAGS", 20517);
	public static final IntField PRIORITY = new IntField("PRIORITY", 20518);
	public static final StringField PROBABILITY_BASIS = new StringField("PROBABILITY_BASIS", 20519);
	public static final DoubleField PROB_MAX_LOSS = new DoubleField("PROB_MAX_LOSS", 20520);
	public static final DoubleField PROB_PROFIT = new DoubleField("PROB_PROFIT", 20521);
	public static final StringField PRODUCT_ID = new StringField("PRODUCT_ID", 20522);
	public static final StringField PROPERTY_KEY = new StringField("PROPERTY_KEY", 20523);
	public static final StringField PROPERTY_VALUE = new StringField("PROPERTY_VALUE", 20524);
	public static final StringField PROTOCOL_VERSION = new StringField("PROTOCOL_VERSION", 20525);
	public static final StringField QUERY = new StringField("QUERY", 20526);
	public static final StringField QUOTE = new StringField("QUOTE", 20527);
	public static final StringField QUOTE_REQUEST = new StringField("QUOTE_REQUEST", 20528);
	public static final StringField RANGE_END = new StringField("RANGE_END", 20529);
	public static final StringField RANGE_START = new StringField("RANGE_START", 20530);
	public static final IntField RANK = new IntField("RANK", 20531);
	public static final StringField RANK_LIMIT = new StringField("RANK_LIMIT", 20532);
	public static final DoubleField RATE = new DoubleField("RATE", 20533);
	public static final StringField RATING = new StringField("RATING", 20534);
	public static final StringField RAW_NAME = new StringField("RAW_NAME", 20535);
	public static final StringField RAW_QUANTITY = new StringField("RAW_QUANTITY", 20536);
	public static final BoolField READ_FLAG = new BoolField("READ_FLAG", 20537);
	public static final BoolField READ_ONLY = new BoolField("READ_ONLY", 20538);
	public static final StringField REALIZED_PNL = new StringField("REALIZED_PNL", 20539);
	public static final StringField REAL_PNL = new StringField("REAL_PNL", 20540);
	public static final StringField REASON = new StringField("REASON", 20541);
	public static final StringField RECEIVE_INTERVAL = new StringField("RECEIVE_INTERVAL", 20542);
	public static final StringField RECONNECT = new StringField("RECONNECT", 20543);
	public static final StringField RECORD_TYPE = new StringField("RECORD_TYPE", 20544);
	public static final BoolField REDIRECT = new BoolField("REDIRECT", 20545);
	public static final StringField REDIRECT_URL = new StringField("REDIRECT_URL", 20546);
	public static final StringField REFERENCE = new StringField("REFERENCE", 20547);
	public static final IntField REFRESH_TIMEOUT = new IntField("REFRESH_TIMEOUT", 20548);
	public static final StringField REGION = new StringField("REGION", 20549);
	public static final StringField REJECT = new StringField("REJECT", 20550);
	public static final BoolField REPEATABLE = new BoolField("REPEATABLE", 20551);
	public static final BoolField REPLACED = new BoolField("REPLACED", 20552);
	public static final StringField REPORTABLE = new StringField("REPORTABLE", 20553);
	public static final IdField REQUEST_ID = new IdField("REQUEST_ID", 20554);
	public static final IntField REQ_ID = new IntField("REQ_ID", 20554);
	public static final StringField REQUEST_INDEX = new StringField("REQUEST_INDEX", 20555);
	public static final StringField REQUEST_KEY = new StringField("REQUEST_KEY", 20556);
	public static final StringField REQUEST_MODE = new StringField("REQUEST_MODE", 20557);
	public static final IntField REQUEST_PRIORITY = new IntField("REQUEST_PRIORITY", 20558);
	public static final LongField REQUEST_SEQUENCE_NUMBER = new LongField("REQUEST_SEQUENCE_NUMBER", 20559);
	public static final StringField REQUEST_TYPE = new StringField("REQUEST_TYPE", 20560);
	public static final StringField REQUEST_VALUE = new StringField("REQUEST_VALUE", 20561);
	public static final IntField REQUIRED_MULTIPLE = new IntField("REQUIRED_MULTIPLE", 20562);
	public static final StringField RESET = new StringField("RESET", 20563);
	public static final StringField RESPONSE_PAYLOAD = new StringField("RESPONSE_PAYLOAD", 20564);
	public static final StringField RESPONSE_TYPE = new StringField("RESPONSE_TYPE", 20565);
	public static final StringField RESTART = new StringField("RESTART", 20566);
	public static final StringField RESULT_DETAILS = new StringField("RESULT_DETAILS", 20567);
	public static final StringField RESULT_EXTRA = new StringField("RESULT_EXTRA", 20568);
	public static final StringField RESULT_GROUP = new StringField("RESULT_GROUP", 20569);
	public static final StringField RESULT_OK = new StringField("RESULT_OK", 20570);
	public static final StringField RESULT_TYPE = new StringField("RESULT_TYPE", 20571);
	public static final StringField RETRY_COUNT = new StringField("RETRY_COUNT", 20572);
	public static final StringField RIGHT_CODE = new StringField("RIGHT_CODE", 20573);
	public static final StringField RISK_LEVEL = new StringField("RISK_LEVEL", 20574);
	public static final StringField RISK_LIMIT = new StringField("RISK_LIMIT", 20575);
	public static final StringField RISK_UNIT = new StringField("RISK_UNIT", 20576);
	public static final StringField RISK_VALUE = new StringField("RISK_VALUE", 20577);
	public static final BoolField ROLLABLE = new BoolField("ROLLABLE", 20578);
	public static final BoolField ROLLOVER_PROMPT = new BoolField("ROLLOVER_PROMPT", 20579);
	public static final StringField ROOT_ORDER_ID = new StringField("ROOT_ORDER_ID", 20580);
	public static final StringField ROUTE = new StringField("ROUTE", 20581);
	public static final BoolField ROUTED = new BoolField("ROUTED", 20582);
	public static final StringField ROUTE_CODE = new StringField("ROUTE_CODE", 20583);
	public static final StringField ROUTE_TAG = new StringField("ROUTE_TAG", 20584);
	public static final StringField ROUTING_KEY = new StringField("ROUTING_KEY", 20585);
	public static final StringField ROW_COUNT = new StringField("ROW_COUNT", 20586);
	public static final StringField ROW_DATA = new StringField("ROW_DATA", 20587);
	public static final StringField ROW_ID = new StringField("ROW_ID", 20588);
	public static final IntField ROW_INDEX = new IntField("ROW_INDEX", 20589);
	public static final StringField ROW_TITLE = new StringField("ROW_TITLE", 20590);
	public static final StringField RULE_PARAMS = new StringField("RULE_PARAMS", 20591);
	public static final StringField RULE_SETS = new StringField("RULE_SETS", 20592);
	public static final IntField RULE_TYPE = new IntField("RULE_TYPE", 20593);
	public static final StringField SCANNER_TYPE = new StringField("SCANNER_TYPE", 20594);
	public static final StringField SEARCH_FIELD = new StringField("SEARCH_FIELD", 20595);
	public static final StringField SEARCH_TYPE = new StringField("SEARCH_TYPE", 20596);
	public static final StringField SECONDARY_EXCLUDED_TAG = new StringField("SECONDARY_EXCLUDED_TAG", 20597);
	public static final StringField SECONDARY_GROUP = new StringField("SECONDARY_GROUP", 20598);
	public static final StringField SECONDARY_OPT_ACCOUNTS = new StringField("SECONDARY_OPT_ACCOUNTS", 20599);
	public static final StringField SECONDARY_TAG = new StringField("SECONDARY_TAG", 20600);
	public static final StringField SECONDARY_TAGS = new StringField("SECONDARY_TAGS", 20601);
	public static final StringField SECOND_LIST = new StringField("SECOND_LIST", 20602);
	public static final StringField SECTOR = new StringField("SECTOR", 20603);
	public static final StringField SECURITY_CODE = new StringField("SECURITY_CODE", 20604);
	public static final StringField SECURITY_EVENT = new StringField("SECURITY_EVENT", 20605);
	public static final StringField SECURITY_NOTE = new StringField("SECURITY_NOTE", 20606);
	public static final StringField SEC_TYPES = new StringField("SEC_TYPES", 20607);
	public static final BoolField SELECTED_FLAG = new BoolField("SELECTED_FLAG", 20608);
	public static final StringField SEND_FLAG = new StringField("SEND_FLAG", 20609);
	public static final StringField SEND_INTERVAL = new StringField("SEND_INTERVAL", 20610);
	public static final StringField SEND_MESSAGE = new StringField("SEND_MESSAGE", 20611);
	public static final BoolField SEND_MESSAGE_FLAG = new BoolField("SEND_MESSAGE_FLAG", 20612);
	public static final IntField SEQUENCE = new IntField("SEQUENCE", 20613);
	public static final StringField SERIES_JSON = new StringField("SERIES_JSON", 20614);
	public static final StringField SERVER_HOST = new StringField("SERVER_HOST", 20615);
	public static final StringField SERVER_ID = new StringField("SERVER_ID", 20616);
	public static final StringField SERVER_NAME = new StringField("SERVER_NAME", 20617);
	public static final IntField SERVER_PORT = new IntField("SERVER_PORT", 20618);
	public static final LongField SERVER_TIME = new LongField("SERVER_TIME", 20619);
	public static final StringField SERVER_URL = new StringField("SERVER_URL", 20620);
	public static final StringField SESSION_EVENT = new StringField("SESSION_EVENT", 20621);
	public static final StringField SESSION_ID = new StringField("SESSION_ID", 20622);
	public static final IntField SESSION_LENGTH = new IntField("SESSION_LENGTH", 20623);
	public static final StringField SESSION_NAME = new StringField("SESSION_NAME", 20624);
	public static final StringField SETTINGS = new StringField("SETTINGS", 20625);
	public static final StringField SETTLEMENT = new StringField("SETTLEMENT", 20626);
	public static final StringField SEVERITY = new StringField("SEVERITY", 20627);
	public static final DoubleField SHARPE_RATIO = new DoubleField("SHARPE_RATIO", 20628);
	public static final StringField SHORT_NAME = new StringField("SHORT_NAME", 20629);
	public static final BoolField SHOW_POPUP = new BoolField("SHOW_POPUP", 20630);
	public static final CharField SIDE_CODE = new CharField("SIDE_CODE", 20631);
	public static final StringField SIDE_FLAG = new StringField("SIDE_FLAG", 20632);
	public static final IntField SIZE = new IntField("SIZE", 20633);
	public static final StringField SIZE_AND_FILLS = new StringField("SIZE_AND_FILLS", 20634);
	public static final IntField SIZE_INCREMENT = new IntField("SIZE_INCREMENT", 20635);
	public static final IntField SIZE_INCREMENT_MULTIPLE = new IntField("SIZE_INCREMENT_MULTIPLE", 20636);
	public static final IntField SIZE_MULTIPLE = new IntField("SIZE_MULTIPLE", 20637);
	public static final IntField SNAPSHOT_REFRESH_TIMEOUT = new IntField("SNAPSHOT_REFRESH_TIMEOUT", 20638);
	public static final BoolField SOLICITED = new BoolField("SOLICITED", 20639);
	public static final StringField SORT_KEY = new StringField("SORT_KEY", 20640);
	public static final IntField SORT_ORDER = new IntField("SORT_ORDER", 20641);
	public static final StringField SOURCE = new StringField("SOURCE", 20642);
	public static final BoolField SPECIAL_LEG = new BoolField("SPECIAL_LEG", 20643);
	public static final StringField STALE = new StringField("STALE", 20644);
	public static final StringField START_ROW = new StringField("START_ROW", 20645);
	public static final StringField START_TIME = new StringField("START_TIME", 20646);
	public static final StringField STATE_TAG = new StringField("STATE_TAG", 20647);
	public static final StringField STATUS = new StringField("STATUS", 20648);
	public static final LongField STATUS_BITS = new LongField("STATUS_BITS", 20649);
	public static final StringField STATUS_FILTER = new StringField("STATUS_FILTER", 20650);
	public static final BoolField STATUS_FLAG = new BoolField("STATUS_FLAG", 20651);
	public static final StringField STATUS_FLAGS = new StringField("STATUS_FLAGS", 20652);
	public static final StringField STATUS_MODE = new StringField("STATUS_MODE", 20653);
	public static final StringField STATUS_TEXT = new StringField("STATUS_TEXT", 20654);
	public static final StringField STOP = new StringField("STOP", 20655);
	public static final NumberField STOP_LOSS = new NumberField("STOP_LOSS", 20656);
	public static final StringField STRATEGY_ID = new StringField("STRATEGY_ID", 20657);
	public static final StringField STRATEGY_NAME = new StringField("STRATEGY_NAME", 20658);
	public static final StringField STRING_KEY = new StringField("STRING_KEY", 20659);
	public static final StringField STUDY_CAPABILITIES = new StringField("STUDY_CAPABILITIES", 20660);
	public static final StringField STUDY_CODE = new StringField("STUDY_CODE", 20661);
	public static final StringField STUDY_CONFIG = new StringField("STUDY_CONFIG", 20662);
	public static final StringField STUDY_ERROR = new StringField("STUDY_ERROR", 20663);
	public static final StringField STUDY_LABEL = new StringField("STUDY_LABEL", 20664);
	public static final StringField STUDY_LINE = new StringField("STUDY_LINE", 20665);
	public static final StringField STUDY_LINE_CODE = new StringField("STUDY_LINE_CODE", 20666);
	public static final StringField STUDY_LINE_VALUE = new StringField("STUDY_LINE_VALUE", 20667);
	public static final StringField STUDY_SLOT = new StringField("STUDY_SLOT", 20668);
	public static final StringField STUDY_VALUE = new StringField("STUDY_VALUE", 20669);
	public static final StringField SUBMITTER = new StringField("SUBMITTER", 20670);
	public static final StringField SUBMSG_TYPE = new StringField("SUBMSG_TYPE", 20671);
	public static final StringField SUBSCRIPTION_ID = new StringField("SUBSCRIPTION_ID", 20672);
	public static final StringField SUBSCRIPTION_INFO = new StringField("SUBSCRIPTION_INFO", 20673);
	public static final StringField SUBTITLE = new StringField("SUBTITLE", 20674);
	public static final StringField SUB_TYPE = new StringField("SUB_TYPE", 20675);
	public static final BoolField SUCCESS = new BoolField("SUCCESS", 20676);
	public static final StringField SUCCESS_FLAG = new StringField("SUCCESS_FLAG", 20677);
	public static final StringField SUMMARY_FLAG = new StringField("SUMMARY_FLAG", 20678);
	public static final BoolField SUPPORTS_TIF = new BoolField("SUPPORTS_TIF", 20679);
	public static final StringField SWAP_CONIDEX = new StringField("SWAP_CONIDEX", 20680);
	public static final StringField SYMBOL2 = new StringField("SYMBOL2", 20681);
	public static final StringField SYMBOLS = new StringField("SYMBOLS", 20682);
	public static final StringField SYMBOL_COLUMN = new StringField("SYMBOL_COLUMN", 20683);
	public static final StringField SYMBOL_NAME = new StringField("SYMBOL_NAME", 20684);
	public static final StringField TAG = new StringField("TAG", 20685);
	public static final StringField TAG_NAME = new StringField("TAG_NAME", 20686);
	public static final StringField TAG_NAMES = new StringField("TAG_NAMES", 20687);
	public static final StringField TAX_ELIGIBLE = new StringField("TAX_ELIGIBLE", 20688);
	public static final StringField TEMPLATE_CONTRACT_TYPE = new StringField("TEMPLATE_CONTRACT_TYPE", 20689);
	public static final StringField TEMPLATE_OPTIONS = new StringField("TEMPLATE_OPTIONS", 20690);
	public static final StringField TERTIARY_GROUP = new StringField("TERTIARY_GROUP", 20691);
	public static final StringField TEXT_COLOR_SPEC = new StringField("TEXT_COLOR_SPEC", 20692);
	public static final StringField TEXT_FIELD = new StringField("TEXT_FIELD", 20693);
	public static final StringField THETA = new StringField("THETA", 20694);
	public static final StringField TID = new StringField("TID", 20695);
	public static final StringField TIFS = new StringField("TIFS", 20696);
	public static final StringField TIF_DURATION = new StringField("TIF_DURATION", 20697);
	public static final StringField TIME = new StringField("TIME", 20698);
	public static final LongField TIMEOUT = new LongField("TIMEOUT", 20699);
	public static final StringField TIMEOUT_SECONDS = new StringField("TIMEOUT_SECONDS", 20700);
	public static final LongField TIMESTAMP = new LongField("TIMESTAMP", 20701);
	public static final StringField TIME_FRAME = new StringField("TIME_FRAME", 20702);
	public static final StringField TIME_VALUE = new StringField("TIME_VALUE", 20703);
	public static final StringField TIME_ZONE = new StringField("TIME_ZONE", 20704);
	public static final StringField TITLE = new StringField("TITLE", 20705);
	public static final StringField TITLE_SUFFIX = new StringField("TITLE_SUFFIX", 20706);
	public static final StringField TOKEN = new StringField("TOKEN", 20707);
	public static final StringField TOKENS = new StringField("TOKENS", 20708);
	public static final StringField TOLL_ID = new StringField("TOLL_ID", 20709);
	public static final NumberField TOTAL_CASH_SIZE = new NumberField("TOTAL_CASH_SIZE", 20710);
	public static final NumberField TOTAL_QUANTITY = new NumberField("TOTAL_QUANTITY", 20711);
	public static final NumberField TOTAL_SIZE = new NumberField("TOTAL_SIZE", 20712);
	public static final StringField TOTAL_TO_PAY = new StringField("TOTAL_TO_PAY", 20713);
	public static final BoolField TRADABLE = new BoolField("TRADABLE", 20714);
	public static final StringField TRADE_CODE = new StringField("TRADE_CODE", 20715);
	public static final StringField TRADE_ID = new StringField("TRADE_ID", 20716);
	public static final StringField TRADE_TIME = new StringField("TRADE_TIME", 20717);
	public static final StringField TRADING_CLASS = new StringField("TRADING_CLASS", 20718);
	public static final StringField TRADING_CURRENCY = new StringField("TRADING_CURRENCY", 20719);
	public static final StringField TRAILING_AMOUNT = new StringField("TRAILING_AMOUNT", 20720);
	public static final DoubleField TRAILING_AMT = new DoubleField("TRAILING_AMT", 20720);
	public static final StringField TRAILING_AMT_UNIT = new StringField("TRAILING_AMT_UNIT", 20721);
	public static final StringField TRANSACTION_FEES = new StringField("TRANSACTION_FEES", 20722);
	public static final StringField TRANSACTION_ID = new StringField("TRANSACTION_ID", 20723);
	public static final StringField TRANSMIT = new StringField("TRANSMIT", 20724);
	public static final BoolField TRIGGERED = new BoolField("TRIGGERED", 20725);
	public static final IntField TRIGGER_METHOD = new IntField("TRIGGER_METHOD", 20726);
	public static final IntField TRUNCATE_INDEX = new IntField("TRUNCATE_INDEX", 20727);
	public static final StringField TYPE = new StringField("TYPE", 20728);
	public static final StringField TYPE_NAME = new StringField("TYPE_NAME", 20729);
	public static final StringField UID = new StringField("UID", 20730);
	public static final StringField UNDERLYING = new StringField("UNDERLYING", 20731);
	public static final DoubleField UNDERLYING_PRICE = new DoubleField("UNDERLYING_PRICE", 20732);
	public static final StringField UNDERLYING_SYMBOL = new StringField("UNDERLYING_SYMBOL", 20733);
	public static final StringField UNFILTERED = new StringField("UNFILTERED", 20734);
	public static final StringField UNIQUE_KEY = new StringField("UNIQUE_KEY", 20735);
	public static final StringField UNIT = new StringField("UNIT", 20736);
	public static final StringField UNMAPPED = new StringField("UNMAPPED", 20737);
	public static final StringField UNREALIZED_PNL = new StringField("UNREALIZED_PNL", 20738);
	public static final StringField UNSUBSCRIBE = new StringField("UNSUBSCRIBE", 20739);
	public static final StringField UPGRADE_MESSAGE = new StringField("UPGRADE_MESSAGE", 20740);
	public static final StringField UPGRADE_TYPE = new StringField("UPGRADE_TYPE", 20741);
	public static final StringField UPGRADE_URL = new StringField("UPGRADE_URL", 20742);
	public static final StringField USERNAME = new StringField("USERNAME", 20743);
	public static final StringField USER_NAME = new StringField("USER_NAME", 20743);
	public static final StringField USER_AGENT = new StringField("USER_AGENT", 20744);
	public static final StringField USER_FLAGS = new StringField("USER_FLAGS", 20745);
	public static final StringField USER_SYMBOL = new StringField("USER_SYMBOL", 20746);
	public static final BoolField USE_PRICE_MANAGEMENT_ALGO = new BoolField("USE_PRICE_MANAGEMENT_ALGO", 20747);
	public static final StringField VALUE = new StringField("VALUE", 20748);
	public static final StringField VALUE_TAG = new StringField("VALUE_TAG", 20749);
	public static final StringField VAT_REPORTED_AMOUNT = new StringField("VAT_REPORTED_AMOUNT", 20750);
	public static final StringField VEGA = new StringField("VEGA", 20751);
	public static final StringField VENUE = new StringField("VENUE", 20752);
	public static final StringField VERSION = new StringField("VERSION", 20753);
	public static final StringField VOLUME = new StringField("VOLUME", 20754);
	public static final StringField WARNING = new StringField("WARNING", 20755);
	public static final StringField WATER_MARK = new StringField("WATER_MARK", 20756);
	public static final DoubleField WEIGHT = new DoubleField("WEIGHT", 20757);
	public static final BoolField WHITE_LABELED_USER = new BoolField("WHITE_LABELED_USER", 20758);
	public static final StringField WIDE_PRICE_ATTRIBUTES_MASK = new StringField("WIDE_PRICE_ATTRIBUTES_MASK", 20759);
	public static final StringField WIPE_MARKET_DATA = new StringField("WIPE_MARKET_DATA", 20760);
	public static final BoolField WITH_FLAG = new BoolField("WITH_FLAG", 20761);
	public static final StringField WORKER_COUNT = new StringField("WORKER_COUNT", 20762);
	public static final CharField WORKING_INDICATOR = new CharField("WORKING_INDICATOR", 20763);
	public static final StringField YIELD = new StringField("YIELD", 20764);
	public static final StringField ALLOCATION_PCT_CHANGE = new StringField("ALLOCATION_PCT_CHANGE", 20765);
	public static final StringField CASH_QUANTITY_VALUE = new StringField("CASH_QUANTITY_VALUE", 20766);
	public static final StringField PROBABILITY_CODE = new StringField("PROBABILITY_CODE", 20767);
	public static final StringField CONVERSION_ORDER = new StringField("CONVERSION_ORDER", 20768);
	public static final StringField COSTS_STATS = new StringField("COSTS_STATS", 20769);
	public static final BoolField ENABLED_FLAG = new BoolField("ENABLED_FLAG", 20770);
	public static final StringField EST_MAX_PRICE = new StringField("EST_MAX_PRICE", 20771);
	public static final StringField EST_MIN_PRICE = new StringField("EST_MIN_PRICE", 20772);
	public static final StringField EXTRA_ATTRIBUTES = new StringField("EXTRA_ATTRIBUTES", 20773);
	public static final StringField MANUAL_ORDER_CANCEL_TIME = new StringField("MANUAL_ORDER_CANCEL_TIME", 20774);
	public static final BoolField MODIFY_CHILDREN = new BoolField("MODIFY_CHILDREN", 20775);
	public static final StringField PROBABILITY = new StringField("PROBABILITY", 20776);
	public static final StringField SECOND_FACTOR = new StringField("SECOND_FACTOR", 20777);
	public static final BoolField SECOND_FLAG = new BoolField("SECOND_FLAG", 20778);
	public static final StringField STRUCTURED_PROPERTY = new StringField("STRUCTURED_PROPERTY", 20779);
	public static final BoolField SUBMITTED = new BoolField("SUBMITTED", 20780);
	public static final StringField TOOL_ID = new StringField("TOOL_ID", 20781);
	public static final StringField WARNING_DETAIL = new StringField("WARNING_DETAIL", 20782);
	public static final StringField WARNING_KEY = new StringField("WARNING_KEY", 20783);
	public static final StringField WARNING_VALUE = new StringField("WARNING_VALUE", 20784);
	// Added after the alphabetical numbering: next free numbers of the private range.
	public static final StringField ASK_NBBO = new StringField("ASK_NBBO", 20785);
	public static final StringField AVG_VOLUME = new StringField("AVG_VOLUME", 20786);
	public static final BoolField BUY_ALLOWED = new BoolField("BUY_ALLOWED", 20787);
	public static final StringField BID_NBBO = new StringField("BID_NBBO", 20788);
	public static final StringField CALENDAR_DAYS = new StringField("CALENDAR_DAYS", 20789);
	public static final IntField COLOR_CODE = new IntField("COLOR_CODE", 20790);
	public static final BoolField CURRENCY_CONVERTED = new BoolField("CURRENCY_CONVERTED", 20791);
	public static final StringField DATA_LABEL = new StringField("DATA_LABEL", 20792);
	public static final StringField DESCRIPTION3 = new StringField("DESCRIPTION3", 20793);
	public static final StringField DIVIDEND_AMOUNT = new StringField("DIVIDEND_AMOUNT", 20794);
	public static final StringField DIVIDEND_DATE = new StringField("DIVIDEND_DATE", 20795);
	public static final BoolField ESTIMATED = new BoolField("ESTIMATED", 20796);
	public static final StringField EXPIRY_LABEL = new StringField("EXPIRY_LABEL", 20797);
	public static final BoolField HIGHLIGHTED = new BoolField("HIGHLIGHTED", 20798);
	public static final DoubleField IN_THE_MONEY = new DoubleField("IN_THE_MONEY", 20799);
	public static final StringField LAST_NBBO = new StringField("LAST_NBBO", 20800);
	public static final StringField LAST_SIZE = new StringField("LAST_SIZE", 20801);
	public static final IntField LAST_TICK = new IntField("LAST_TICK", 20802);
	public static final StringField LOCATE_CODE = new StringField("LOCATE_CODE", 20803);
	public static final StringField OPTIMAL_ACTION = new StringField("OPTIMAL_ACTION", 20804);
	public static final StringField PRIMARY_PRICE = new StringField("PRIMARY_PRICE", 20805);
	public static final StringField SECONDARY_PRICE = new StringField("SECONDARY_PRICE", 20806);
	public static final BoolField SELL_ALLOWED = new BoolField("SELL_ALLOWED", 20807);
	public static final StringField TIME_VALUE_PCT = new StringField("TIME_VALUE_PCT", 20808);
	public static final StringField TOTAL_BENEFITS = new StringField("TOTAL_BENEFITS", 20809);
	public static final StringField UNREALIZED_PNL_PERC = new StringField("UNREALIZED_PNL_PERC", 20810);
	public static final BoolField LOCKED = new BoolField("LOCKED", 20811);
	public static final BoolField NEGATED = new BoolField("NEGATED", 20812);
	public static final BoolField OVERRIDE = new BoolField("OVERRIDE", 20813);
	// Account list (allocation details) fields: the ids of the accounts that have the property,
	// separated by ';' as PENDING_ACCOUNTS.
	public static final StringField CASH_ACCOUNTS = new StringField("CASH_ACCOUNTS", 20814);
	public static final StringField FRACTIONAL_ACCOUNTS = new StringField("FRACTIONAL_ACCOUNTS", 20815);
	public static final StringField DEMO_ACCOUNTS = new StringField("DEMO_ACCOUNTS", 20816);
	public static final StringField ADVISOR_ACCOUNTS = new StringField("ADVISOR_ACCOUNTS", 20817);
	public static final StringField TAX_LOT_ACCOUNTS = new StringField("TAX_LOT_ACCOUNTS", 20818);
	public static final StringField DISCLAIMER_ACCOUNTS = new StringField("DISCLAIMER_ACCOUNTS", 20819);
	public static final StringField CYNEFEN_ACCOUNTS = new StringField("CYNEFEN_ACCOUNTS", 20820);
	public static final StringField RISK_PRIMARY_MESSAGE = new StringField("RISK_PRIMARY_MESSAGE", 20821);
	public static final StringField RISK_SECONDARY_MESSAGE = new StringField("RISK_SECONDARY_MESSAGE", 20822);
	// Order fields of the order subscription.
	public static final StringField OPEN_CLOSE = new StringField("OPEN_CLOSE", 20823);
	public static final BoolField HIDDEN = new BoolField("HIDDEN", 20824);
	public static final NumberField ACTIVE_SIZE = new NumberField("ACTIVE_SIZE", 20825);
	public static final StringField SWAP_ACCOUNTS = new StringField("SWAP_ACCOUNTS", 20826);
	public static final BoolField NO_STATS = new BoolField("NO_STATS", 20827);
	public static final StringField RECURRING_ACCOUNTS = new StringField("RECURRING_ACCOUNTS", 20828);
	// Record (contract snapshot) fields.
	public static final StringField ZIGZAG_TEXT = new StringField("ZIGZAG_TEXT", 20829);
	public static final BoolField TAX_LOTS_AVAILABLE = new BoolField("TAX_LOTS_AVAILABLE", 20830);
	public static final StringField IMPACT_BACKEND_SYMBOL = new StringField("IMPACT_BACKEND_SYMBOL", 20831);
	public static final StringField WIDGET_ID = new StringField("WIDGET_ID", 20832);
	// Order rules reply fields.
	public static final StringField AMOUNT_FORMAT = new StringField("AMOUNT_FORMAT", 20833);
	public static final BoolField PRESET_TIF = new BoolField("PRESET_TIF", 20834);
	public static final DoubleField AUCTION_MIN_SIZE = new DoubleField("AUCTION_MIN_SIZE", 20835);
	public static final StringField SUBSCRIPTION_KEY = new StringField("SUBSCRIPTION_KEY", 20836);
	public static final BoolField CASH_QTY_NOTICE = new BoolField("CASH_QTY_NOTICE", 20837);
	// Record (contract snapshot) position texts of the swap holdings screen.
	public static final StringField FORMATTED_POSITION = new StringField("FORMATTED_POSITION", 20838);
	public static final StringField INDEPENDENT_POSITION = new StringField("INDEPENDENT_POSITION", 20839);
	public static final StringField FORMATTED_INDEPENDENT_POSITION = new StringField("FORMATTED_INDEPENDENT_POSITION", 20840);
	public static final StringField RAW_POSITION_TEXT = new StringField("RAW_POSITION_TEXT", 20841);
	// Portfolio position fields.
	public static final StringField TAGS_CSV = new StringField("TAGS_CSV", 20842);
	public static final BoolField ELIGIBILITY_OVERRIDE = new BoolField("ELIGIBILITY_OVERRIDE", 20843);
	/** A record's market data value (control.Record.Fields.IMPACT_TRADE_ELIGIBLE): the contract trades in the app. */
	public static final BoolField IMPACT_TRADE_ELIGIBLE = new BoolField("IMPACT_TRADE_ELIGIBLE", 11038);
	/** A record's market data value (control.Record.Fields.HAS_OPTIONS): the contract has an option chain. */
	public static final BoolField HAS_OPTIONS = new BoolField("HAS_OPTIONS", 11037);
	/** A record's market data value (control.Record.Fields.EXERCISABLE): the held option can be exercised. */
	public static final BoolField EXERCISABLE = new BoolField("EXERCISABLE", 11052);
	/** A record's market data value (control.Record.Fields.EXIT_STRATEGY): the held position offers the exit strategy tool. */
	public static final BoolField EXIT_STRATEGY = new BoolField("EXIT_STRATEGY", 11049);
	/** A record's market data value (control.Record.Fields.ALLOWED): the user's trading permissions allow the contract. */
	public static final BoolField ALLOWED = new BoolField("ALLOWED", 11043);
	/** A record's market data value (control.Record.Fields.TRADING_PERMISSION): >0 may trade, 0 can enable, <0 fund first. */
	public static final IntField TRADING_PERMISSION = new IntField("TRADING_PERMISSION", 11076);
	public static final StringField SUPERSCRIPT_TEXT = new StringField("SUPERSCRIPT_TEXT", 20844);
	// Combo records: the conid@exchange of the same combo with its legs flipped, and the flip record's target ("-" = none).
	public static final StringField FLIP_CONID_EX = new StringField("FLIP_CONID_EX", 20845);
	public static final StringField FLIP_TARGET = new StringField("FLIP_TARGET", 20846);
	// The conid@exchange an order ticket opens instead of the record's own (OCA orders), when the server names one.
	public static final StringField ALTERNATE_CONID_EX = new StringField("ALTERNATE_CONID_EX", 20847);
	// Cash (currency) positions: only a conversion is offered / the position can be closed / closing is blocked now.
	public static final BoolField CONVERT_ONLY = new BoolField("CONVERT_ONLY", 20848);
	public static final BoolField CLOSABLE = new BoolField("CLOSABLE", 20849);
	public static final BoolField CLOSE_BLOCKED = new BoolField("CLOSE_BLOCKED", 20850);
	// Option positions: whole days left to expiry (empty once expired) and the exercise tag (as Record's EXERCISE_TAG text).
	public static final StringField DAYS_TO_EXPIRATION = new StringField("DAYS_TO_EXPIRATION", 20851);
	public static final StringField EXERCISE_STATUS = new StringField("EXERCISE_STATUS", 20852);
	// The price trigger method ids a contract allows for price conditions (';' separated, as PATTERNS); none = all allowed.
	public static final StringField PRICE_TRIGGER_METHODS = new StringField("PRICE_TRIGGER_METHODS", 20853);
	// The contract details sections offered per tab: "tab=id,id;tab=id" (a tab's ids comma separated, tabs ';' separated).
	public static final StringField TAB_SECTIONS = new StringField("TAB_SECTIONS", 20854);
	// The contract can only be closed (no opening trades): the position screen's close button says "close position".
	public static final BoolField CLOSE_ONLY = new BoolField("CLOSE_ONLY", 20855);
	// Quote info / permission of a contract: the permission keys shown as the bar's icons and the item keys of the quote info sheet
	// (both ';' separated, keys of QuoteInfoPermissionDescriptor), the exchange location's icon id, the market data upgrade
	// SSO parameters (a URL query).
	public static final StringField QUOTE_PERMISSIONS = new StringField("QUOTE_PERMISSIONS", 20856);
	public static final StringField QUOTE_INFO_KEYS = new StringField("QUOTE_INFO_KEYS", 20857);
	public static final StringField EXCHANGE_ICON_ID = new StringField("EXCHANGE_ICON_ID", 20858);
	public static final StringField MARKET_DATA_UPGRADE_PARAMS = new StringField("MARKET_DATA_UPGRADE_PARAMS", 20859);
	// The price range markers of a contract (';' separated values; the price panel shows them instead of the day's high/low band).
	public static final StringField RANGE_MARKERS = new StringField("RANGE_MARKERS", 20860);
	// Book trader rows (style.StyleSpec): a price level's text, focus, the order ids on each side
	// (';' separated, as PATTERNS), the parent order per side and the two order cells' code/modifier/note.
	public static final StringField PRICE_TEXT = new StringField("PRICE_TEXT", 20900);
	public static final BoolField FOCUSED = new BoolField("FOCUSED", 20901);
	public static final StringField BUY_ORDER_IDS = new StringField("BUY_ORDER_IDS", 20902);
	public static final StringField SELL_ORDER_IDS = new StringField("SELL_ORDER_IDS", 20903);
	public static final StringField BUY_PARENT_ORDER_ID = new StringField("BUY_PARENT_ORDER_ID", 20904);
	public static final StringField SELL_PARENT_ORDER_ID = new StringField("SELL_PARENT_ORDER_ID", 20905);
	public static final IntField PRIMARY_ORDER_CODE = new IntField("PRIMARY_ORDER_CODE", 20906);
	public static final IntField SECONDARY_ORDER_CODE = new IntField("SECONDARY_ORDER_CODE", 20907);
	public static final IntField PRIMARY_MODIFIER = new IntField("PRIMARY_MODIFIER", 20908);
	public static final IntField SECONDARY_MODIFIER = new IntField("SECONDARY_MODIFIER", 20909);
	public static final StringField PRIMARY_NOTE = new StringField("PRIMARY_NOTE", 20910);
	public static final StringField SECONDARY_NOTE = new StringField("SECONDARY_NOTE", 20911);
	// Fund contract field (P6a range): the fund's exchange type code, a mktdata.FundExchangeType name (e.g. NATIVE_US_FUND).
	public static final StringField FUND_EXCHANGE_TYPE = new StringField("FUND_EXCHANGE_TYPE", 21000);
	// Bond field (P5 range): the date of the bond's next call/put option (contract details bond sections).
	public static final StringField NEXT_OPTION_DATE = new StringField("NEXT_OPTION_DATE", 20950);
	// Contract field (P5 range): physical delivery can be requested for the contract.
	public static final BoolField DELIVERABLE = new BoolField("DELIVERABLE", 20951);
	// Option strategy performance summary (P7P8 range): the break-even prices, separated by ", ".
	public static final StringField BREAK_EVEN_VALUES = new StringField("BREAK_EVEN_VALUES", 21150);
	// An option quote's break-even at the ask / bid and the underlying's move to it, under their market data ids
	// (MarketDataField.BREAK_EVEN_*, read by the chain's BreakEvenColumn).
	public static final StringField BREAK_EVEN_DETAILS = new StringField("BREAK_EVEN_DETAILS", 10004);
	public static final StringField BREAK_EVEN_BID = new StringField("BREAK_EVEN_BID", 10005);
	public static final StringField BREAK_EVEN_ASK = new StringField("BREAK_EVEN_ASK", 10006);
	// Dividend adjustments (P7P8 range): the dividend's declaration and record dates (as EX_DATE / PAY_DATE).
	public static final StringField DECLARATION_DATE = new StringField("DECLARATION_DATE", 21151);
	public static final StringField RECORD_DATE = new StringField("RECORD_DATE", 21152);
	// An order's second description line, not its sec type (SEC_TYPE): the orders row shows it as its legs line
	// (OrderRowHolder), the contract data of an order's ticket as description 2 after TRADING_CURRENCY (BaseOrderEditFragment).
	public static final StringField SECURITY_TYPE = new StringField("SECURITY_TYPE", 21160);
	// Option chain header (P6c range): the chain's derivative description and the company header shown when name/chain tag are missing.
	public static final StringField DERIVATIVE_TEXT = new StringField("DERIVATIVE_TEXT", 21100);
	public static final StringField COMPANY_HEADER = new StringField("COMPANY_HEADER", 21101);
	// Fund contract (P6c range): the conidEx of the fund family the fund belongs to (the swap screen's fund search).
	public static final StringField FUND_FAMILY_CONIDEX = new StringField("FUND_FAMILY_CONIDEX", 21102);

	public static final StringField accountListTag = ACCOUNT_LIST;
	public static final StringField accountTag = ACCOUNT;
	public static final StringField algoStrategyParamsTag = ALGO_STRATEGY_PARAMS;
	public static final StringField algoStrategyTag = ALGO_STRATEGY;
	public static final CharField allocationMethodTag = ALLOCATION_METHOD;
	public static final StringField allocationPctChangeTag = ALLOCATION_PCT_CHANGE;
	public static final NumberField cashQuantityTag = CASH_QUANTITY;
	public static final StringField cashQuantityValueTag = CASH_QUANTITY_VALUE;
	public static final StringField checksumTag = CHECKSUM;
	public static final StringField codeTag = PROBABILITY_CODE;
	public static final StringField conIdExTag = CONID_EX;
	public static final StringField contractTag = SUB_TYPE;
	public static final StringField conversionOrderTag = CONVERSION_ORDER;
	public static final StringField costsStatsTag = COSTS_STATS;
	public static final StringField decisionMakerTag = DECISION_MAKER;
	public static final StringField displaySizeTag = DISPLAY_SIZE;
	public static final BoolField enabledFlagTag = ENABLED_FLAG;
	public static final StringField endTimeTag = END_TIME;
	public static final StringField errorTag = ERROR;
	public static final StringField estMaxPriceTag = EST_MAX_PRICE;
	public static final StringField estMinPriceTag = EST_MIN_PRICE;
	public static final StringField extraAttributesTag = EXTRA_ATTRIBUTES;
	public static final BoolField hasManualTimeUiTag = HAS_MANUAL_ORDER_TIME_UI;
	public static final IdField idTag = REQUEST_ID;
	public static final StringField jsonPayloadTag = JSON_PAYLOAD;
	public static final StringField labelTag = LABEL;
	public static final StringField limitPriceOffsetTag = LIMIT_PRICE_OFFSET;
	public static final DoubleField limitPriceTag = LIMIT_PRICE;
	public static final StringField localOrderIdTag = CLIENT_ORDER_ID;
	public static final StringField manualOrderCancelTimeTag = MANUAL_ORDER_CANCEL_TIME;
	public static final LongField manualOrderTimeTag = MANUAL_ORDER_TIME;
	public static final BoolField modifyChildrenTag = MODIFY_CHILDREN;
	public static final StringField muniComplianceTag = MUNI_COMPLIANCE;
	public static final StringField offsetAmountTag = OFFSET_AMOUNT;
	public static final StringField offsetPercentTag = OFFSET_PERCENT;
	public static final CharField optionAcctTag = OPTION_ACCT;
	public static final LongField orderIdTag = ORDER_ID;
	public static final StringField orderOriginTag = ORDER_ORIGIN;
	public static final StringField orderRefTag = ORDER_REF;
	public static final BoolField outsideRthTag = OUTSIDE_RTH;
	public static final StringField parentOrderIdTag = PARENT_ORDER_ID;
	public static final StringField probabilityTag = PROBABILITY;
	public static final IdField requestIdTag = REQUEST_ID;
	public static final StringField secondFactorField = SECOND_FACTOR;
	public static final BoolField secondFlagTag = SECOND_FLAG;
	public static final CharField sideTag = SIDE;
	public static final IntField sizeTag = SIZE;
	public static final StringField startTimeTag = START_TIME;
	public static final DoubleField stopPriceTag = STOP_PRICE;
	public static final StringField structuredPropertyCodec = STRUCTURED_PROPERTY;
	public static final BoolField submittedTag = SUBMITTED;
	public static final StringField swapConIdExTag = SWAP_CONIDEX;
	public static final StringField symbolTag = SYMBOL;
	public static final StringField tifTag = TIF;
	public static final StringField timeTag = TIME;
	public static final StringField toolIdTag = TOOL_ID;
	public static final StringField trailerTag = SECURE_CONNECTION;
	public static final StringField trailingAmountTag = TRAILING_AMOUNT;
	public static final StringField trailingAmountUnitTag = TRAILING_AMT_UNIT;
	public static final StringField typeTag = ORDER_TYPE;
	public static final BoolField usePriceManagementAlgoTag = USE_PRICE_MANAGEMENT_ALGO;
	public static final StringField warningDetailTag = WARNING_DETAIL;
	public static final StringField warningKeyTag = WARNING_KEY;
	public static final StringField warningValueTag = WARNING_VALUE;

	/**
	 * Keys under which a field of a position group (PortfolioBuilder.addGroup) is stored instead of
	 * its own key; a key not in the map is stored as it is.
	 */
	public static final Map<ActionKey, ActionKey> GROUP_OVERRIDES = new HashMap<>();

	/** The fields of a portfolio row's base state: the row's keys and flags and its contract's description (ActionKey.getMask). */
	public static final java.util.Set<ActionKey> BASE_STATE_TAGS = new java.util.HashSet<ActionKey>(java.util.Arrays.asList(
			STRING_KEY, FLAG_TAG, ROUTE_TAG, KEY, POSITION_KEY, ROW_INDEX, ITEM_TYPE, CONID_EX, CONIDEX, CON_ID_EX, SYMBOL, ALT_SYMBOL, LOCAL_SYMBOL,
			EXCHANGE, SEC_TYPE, CONTRACT_MONTH, EXPIRY, EXPIRY_DATE, STRIKE, RIGHT, MULTIPLIER, CURRENCY, COMPANY_NAME,
			DESCRIPTION, CATEGORY, INDUSTRY, PRECISION));

	// The market data ids a record asks (app.flags.MarketDataField) that no field name has: their values travel as
	// text under the id (MarketDataCommand keeps registered numbers only).
	static {
		for (Object id : app.flags.MarketDataField.namesById.keySet())
			BY_NUMBER.putIfAbsent((Integer) id, getStringField(((Integer) id).intValue()));
	}

	/** The registered definition of a tag number, or null. */
	public static ActionKey getActionKey(int number) {
		return BY_NUMBER.get(Integer.valueOf(number));
	}

	public static ActionKey findKey(int number) {
		return getActionKey(number);
	}

	/** The registered definition of a tag number; a plain text definition for a number no name has. */
	public static ActionKey keyFor(int number) {
		ActionKey key = getActionKey(number);
		return key != null ? key : getStringField(number);
	}

	public static ActionKey forTag(int number) { return keyFor(number); }
	public static ActionKey forId(int number) { return keyFor(number); }
	public static ActionKey forTagId(int number) { return keyFor(number); }
	public static ActionKey byTag(int number) { return keyFor(number); }
	public static ActionKey keyOf(int number) { return keyFor(number); }
	public static ActionKey actionKeyOf(int number) { return keyFor(number); }
	public static ActionKey groupKeyFor(int number) { return keyFor(number); }
	public static ActionKey get(int number) { return keyFor(number); }

	/** The definition of a tag number as a text field. */
	public static synchronized StringField getStringField(int number) {
		ActionKey key = getActionKey(number);
		if (key instanceof StringField)
			return (StringField) key;
		StringField sf = AD_HOC.get(Integer.valueOf(number));
		if (sf == null) {
			sf = new StringField(key != null ? key.name : "TAG_" + number, number, false);
			AD_HOC.put(Integer.valueOf(number), sf);
		}
		return sf;
	}

	/** The definition with this name, or null. */
	public static ActionKey forName(String name) {
		return BY_NAME.get(name);
	}
}
