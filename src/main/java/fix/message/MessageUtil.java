package fix.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import fix.tag.FieldTags;
import fix.tag.FixTag;

import utils.MessageUtils;
import utils.NamedDefinitionHandler;
import utils.ObjectVector;
import utils.StringVector;

public abstract class MessageUtil {

	public static boolean containsField(List tagValues, FieldTags.ActionKey actionKey) {
		if (MessageUtils.isEmptyCollection(tagValues))
			return false;
		TagValue tagValue;
		int tag = actionKey.getTag();
		for (Iterator iterator = tagValues.iterator(); iterator.hasNext();) {
			tagValue = (TagValue) iterator.next();
			if (tagValue.getTag() == tag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check if the given code is contained in the array
	 */
	public static boolean containsInt(int arr[], int tag) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == tag)
				return true;
		}
		return false;
	}

	/**
	 * Groups fields data vector into list of message objects with corresponding fields values.
	 */
	public static ObjectVector groupFields(String input, ObjectVector fields) {
		ObjectVector v = new ObjectVector();
		NamedDefinitionHandler h;
		StringVector sv;
		ApiMessage s;

		int len = fields.size();
		Integer[] keys = new Integer[len];
		for (int i = 0; i < len; i++) {
			h = (NamedDefinitionHandler) fields.get(i);
			keys[i] = new Integer(h.getCode());
		}

		Dictionary table = parseFiltered(input, keys);

		for (int i = 0; i < fields.size(); i++) {
			h = (NamedDefinitionHandler) fields.get(i);
			sv = (StringVector) table.get(new Integer(h.getCode()));
			if (sv == null)
				continue;

			int min = 0;

			for (int j = min; j < sv.size(); j++) {
				if (v.size() < j + 1) {
					s = new ApiMessage("?");
					v.add(s);
				} else {
					s = (ApiMessage) v.get(j);
				}
				String stringValue = (String) sv.get(j);
				h.applyItem(s, stringValue != null ? h.findItem(stringValue) : null);
			}
		}

		return v;
	}

	/**
	 * split fix message (generally list of fields) into group of messages. each message starts with new tag
	 */
	public static ObjectVector splitByTag(int tag, ApiMessage s) {
		ApiMessage current = null;
		ObjectVector v = new ObjectVector();
		for (Iterator i = s.getFieldList().iterator(); i.hasNext();) {
			FixTag f = (FixTag) i.next();
			if (f.getTagNumber() == tag) {
				current = new ApiMessage("?");
				current.addField(f);
				v.add(current);
				continue;
			}

			if (current != null)
				current.addField(f);
		}
		return v;
	}

	/**
	 * Parse data string into group of FieldsTable objects. Every group starts with tag value.
	 */
	public static ObjectVector parseSplit(int startTag, String input) {
		return parseGroups(new int[] { startTag }, input);
	}

	/**
	 * Parse data string into group of FieldsTable objects. Every group starts with tag value which equals to one of
	 * startTags.
	 */
	public static ObjectVector parseGroups(int startTags[], String input) {
		ObjectVector v = new ObjectVector();
		FixTokenizer st = new FixTokenizer(input);
		SettingsStore h = null;
		TagValue tagValue;
		int tag;
		while (st.hasNext()) {
			tagValue = st.next();
			tag = tagValue.getTag();
			// A start tag closes the current group. Tokens before the first start tag are dropped.
			if (containsInt(startTags, tag)) {
				if (h != null)
					v.addElement(h);
				h = new message.MessageRecord();
			}
			if (h != null) {
				Object prev = h.setObject(tag, tagValue.getValue());
				// A repeated tag in one group becomes a StringVector. For example "5=a" then "5=b"
				// gives [a, b].
				if (prev != null) {
					StringVector sv;
					if (prev instanceof StringVector)
						sv = (StringVector) prev;
					else {
						sv = new StringVector();
						sv.addItem((String) prev);
					}
					sv.addElement(tagValue.getValue());
					h.setObject(tag, sv);
				}
			}
		}
		// Adds the last group, which the loop only adds when another start tag follows.
		if (h != null && !v.contains(h))
			v.addElement(h);
		return v;
	}

	/**
	 * With atStart true, a matching tag ends its group. With false, it starts one and earlier
	 * tokens are dropped. Example with tag 9 and input 1,9,2: true gives [[1,9],[2]], false gives
	 * [[9,2]].
	 */
	public static ObjectVector splitBy(TagPredicate predicate, String input, boolean atStart) {
		ObjectVector v = new ObjectVector();
		ObjectVector ss = atStart ? new ObjectVector() : null;
		FixTokenizer st = new FixTokenizer(input);
		TagValue tagValue;
		while (st.hasNext()) {
			tagValue = st.next();
			if (atStart) {
				ss.addElement(tagValue);
				if (predicate.matches(tagValue.getTag())) {
					v.addElement(ss);
					ss = new ObjectVector();
				}
			} else {
				if (predicate.matches(tagValue.getTag())) {
					if (ss != null)
						v.addElement(ss);
					ss = new ObjectVector();
				}
				if (ss != null)
					ss.addElement(tagValue);
			}
		}
		if (atStart) {
			if (!ss.isEmpty())
				v.addElement(ss);
		} else {
			if (ss != null && !v.contains(ss))
				v.addElement(ss);
		}
		return v;
	}

	/**
	 * Parse input and split it into groups of pairs tag=value that start ro stop at pairs with one of tags.
	 */
	public static ObjectVector splitByTags(int tags[], String input, boolean atStart) {
		return splitBy(new TagSetPredicate(tags), input, atStart);
	}

	/**
	 * Parse string into fields hashtable. Table values are string vectors each containing values of repeating group of
	 * fixTags with the key tag. Some vector items may be null.
	 */
	public static SettingsStore parseRepeating(String input) {
		SettingsStore ht = new SettingsStore();
		FixTokenizer st = new FixTokenizer(input);
		StringVector sv;
		TagValue s;
		int max = 0;
		while (st.hasNext()) {
			s = st.next();
			Integer I = new Integer(s.getTag());
			sv = (StringVector) ht.get(I);
			if (sv == null) {
				sv = new StringVector();
				ht.put(I, sv);
			}

			// Pads so that a new value lands in the latest row. Example: 1=a 2=b 1=c 3=e gives tag
			// 3 the values [null, e].
			while (sv.size() + 1 < max) // pad to add new element
				sv.add(null);

			sv.add(s.getValue());
			max = Math.max(max, sv.size());
		}
		Enumeration e = ht.elements();
		while (e.hasMoreElements()) {
			sv = (StringVector) e.nextElement();
			// Afterwards every vector has the same length, so index i across tags forms row i.
			while (sv.size() < max)
				// pad to max size
				sv.add(null);
		}

		return ht;
	}

	/**
	 * Same row alignment as parseRepeating, but tags not listed in wcodes are ignored.
	 */
	public static SettingsStore parseFiltered(String input, Integer[] wcodes) {
		ObjectVector v = new ObjectVector();
		for (int i = 0; i < wcodes.length; i++) {
			v.add(wcodes[i]);
		}

		StringVector sv;
		SettingsStore ht = new SettingsStore();
		FixTokenizer st = new FixTokenizer(input);
		TagValue s;
		int max = 0;
		while (st.hasNext()) {
			s = st.next();
			Integer I = new Integer(s.getTag());
			// only keep the requested codes
			if (!v.contains(I))
				continue;

			sv = (StringVector) ht.get(I);
			if (sv == null) {
				sv = new StringVector();
				ht.put(I, sv);
			}

			while (sv.size() + 1 < max) // pad to add new element
				sv.add(null);

			sv.add(s.getValue());

			max = Math.max(max, sv.size());
		}

		Enumeration e = ht.elements();
		while (e.hasMoreElements()) {
			sv = (StringVector) e.nextElement();
			while (sv.size() < max)
				// pad to max size
				sv.add(null);
		}

		return ht;
	}

	/**
	 * Parse input and fill result map with values for each int tag supplied by vector
	 * 
	 * @param input
	 *            input (fix msg body)
	 * @param codes
	 *            tags in order of result table
	 */
	public static Map<Integer, List> parseColumns(String input, Collection<Integer> codes, Collection<Integer> requiredCodes) {
		Map<Integer, List> result = new HashMap();
		FixTokenizer st = new FixTokenizer(input);
		TagValue tagValue;
		int rowSize = 0;
		while (st.hasNext()) {
			tagValue = st.next();
			Integer codeKey = tagValue.getTag();
			// Example with codes {1,2}, required {1} and input 1=a 2=b 1=c 2=d. Tag 1 gets [a, c]
			// and tag 2 gets [b, d]. The second 1 opens row two only because tag 2 already filled
			// row one.
			List valuesList = result.computeIfAbsent(codeKey, MessageUtil::newList);
			boolean isRequired = requiredCodes.contains(codeKey);
			// values for every key must be of rowSize length
			// lesser length means the key wasn't encountered in every row until current row
			boolean allOthersFilled = true;
			for (Iterator<Integer> iterator = codes.iterator(); iterator.hasNext();) {
				Integer key = iterator.next();
				List list = result.get(key);
				// A code missing from the input leaves this check false for every token. Tags
				// outside codes are still collected.
				if (list == null || list.size() < rowSize) {
					allOthersFilled = false;
					break;
				}
			}
			// a required key starts a new row once all other keys have filled the current one
			int paddingSize = isRequired && allOthersFilled ? 0 : 1;
			while (valuesList.size() + paddingSize < rowSize)
				// pad to add new element
				valuesList.add(null);
			valuesList.add(tagValue.getValue());
			rowSize = Math.max(rowSize, valuesList.size());
		}
		// pad whole table as we could miss some values for keys in the last row
		// Note: values for every key must be of rowSize length
		int finalRowSize = rowSize;
		result.values().forEach(listOfValues -> MessageUtil.padList(finalRowSize, listOfValues));

		return result;
	}

	/**
	 * The key is ignored. The signature only matches what computeIfAbsent expects.
	 */
	public static List newList(Integer K) {
		return new ArrayList();
	}

	public static void padList(int size, List listOfValues) {
		while (listOfValues.size() < size)
			// pad to max size
			listOfValues.add(null);
	}

	/** The message text of a source: a text, a received message, a parsed store (its source text, else its fields) or an outgoing message's body. */
	public static String textOf(Object source) {
		if (source == null)
			return "";
		if (source instanceof String)
			return (String) source;
		if (source instanceof ActionContext)
			return ((ActionContext) source).getText();
		if (source instanceof SettingsStore && ((SettingsStore) source).getSource() != null)
			return ((SettingsStore) source).getSource();
		if (source instanceof ApiMessage) {
			StringBuffer sb = new StringBuffer();
			((ApiMessage) source).appendBody(sb);
			return sb.toString();
		}
		if (source instanceof Map) {
			StringBuilder sb = new StringBuilder();
			for (Object e : ((Map) source).entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				Object v = entry.getValue();
				List values = v instanceof List ? (List) v : java.util.Collections.singletonList(v);
				for (Object one : values)
					if (one != null)
						sb.append(entry.getKey()).append('=').append(one).append(com.connection.fix.FixUtils.sohString);
			}
			return sb.toString();
		}
		return source.toString();
	}

	/** Parses a message text (or any source textOf reads) into a field store. */
	public static SettingsStore parse(Object source) {
		return SettingsStore.parse(textOf(source));
	}

	public static SettingsStore settingsOf(Object source) { return parse(source); }
	public static SettingsStore toSettings(Object source) { return parse(source); }
	/** Every value of each tag as a StringVector, rows aligned (parseRepeating): value n of a tag belongs to row n (order and alert lists). */
	public static SettingsStore parseFieldMap(Object source) { return parseRepeating(textOf(source)); }
	public static SettingsStore parseExtras(Object source) { return parse(source); }
	/** As parseFieldMap: every value of each tag (OrderFields.populateOrder reads each as an ObjectVector). */
	public static SettingsStore parseFields(Object source) { return parseRepeating(textOf(source)); }

	/** Field stores, one per group; each group starts at one of the tags. */
	public static ObjectVector splitGroups(int[] startTags, Object source) {
		return parseGroups(startTags, textOf(source));
	}

	public static ObjectVector findGroups(int[] startTags, Object source) { return splitGroups(startTags, source); }
	public static ObjectVector findFields(int[] startTags, Object source) { return splitGroups(startTags, source); }
	public static ObjectVector readAll(int[] startTags, Object source) { return splitGroups(startTags, source); }
	public static ObjectVector groupByTags(int[] startTags, Object source) { return splitGroups(startTags, source); }

	public static ObjectVector parseGroups(int[] tags, Object source, boolean atStart) {
		return splitGroups(tags, source, atStart);
	}

	public static ObjectVector parseGroups(int startTag, Object source) {
		return parseSplit(startTag, textOf(source));
	}

	public static ObjectVector collectGroups(int startTag, Object source) {
		return parseSplit(startTag, textOf(source));
	}

	/** Field stores, one per group starting at the tag. */
	public static List<SettingsStore> parseRecords(int startTag, Object source) {
		List<SettingsStore> result = new ArrayList<SettingsStore>();
		for (Object o : collectGroups(startTag, source))
			result.add((SettingsStore) o);
		return result;
	}

	/** Lists of TagValue, split at the tags (see splitBy). */
	public static ObjectVector splitGroups(int[] tags, Object source, boolean atStart) {
		return splitByTags(tags, textOf(source), atStart);
	}

	public static ObjectVector parseRows(int[] tags, Object source, boolean atStart) { return splitGroups(tags, source, atStart); }
	public static ObjectVector parseVectors(int[] tags, Object source, boolean atStart) { return splitGroups(tags, source, atStart); }
	public static ObjectVector parseFields(int[] tags, Object source, boolean atStart) { return splitGroups(tags, source, atStart); }
	public static ObjectVector getGroups(int[] tags, Object source, boolean atStart) { return splitGroups(tags, source, atStart); }

	public static ObjectVector filterTags(TagPredicate predicate, Object source, boolean atStart) {
		return splitBy(predicate, textOf(source), atStart);
	}

	public static ObjectVector splitByTags(TagPredicate predicate, Object source, boolean atStart) {
		return splitBy(predicate, textOf(source), atStart);
	}

	/** Messages, one per group of the message's fields starting at the tag. */
	public static ObjectVector extractMessages(int tag, ApiMessage message) {
		return splitByTag(tag, message);
	}

	public static ObjectVector getRepeatedGroup(int tag, ApiMessage message) {
		return splitByTag(tag, message);
	}

	/** Messages built from the source's fields by the given field handlers (see groupFields). */
	public static ObjectVector extract(Object source, ObjectVector fields) {
		return groupFields(textOf(source), fields);
	}

	public static boolean containsTag(List tagValues, FieldTags.ActionKey actionKey) {
		return containsField(tagValues, actionKey);
	}

	/** Every value of the named field (a FieldTags name or a tag number as text) in the source. */
	public static List<String> getFieldValues(String name, Object source) {
		FieldTags.ActionKey key = FieldTags.forName(name);
		int tag;
		if (key != null) {
			tag = key.getNumber();
		} else {
			try {
				tag = Integer.parseInt(name);
			} catch (NumberFormatException e) {
				return new ArrayList<String>();
			}
		}
		List<String> result = new ArrayList<String>();
		FixTokenizer st = new FixTokenizer(textOf(source));
		while (st.hasNext()) {
			TagValue tv = st.next();
			if (tv.getTag() == tag)
				result.add(tv.getValue());
		}
		return result;
	}

	/** The link columns of a links reply: tag number to the list of its values, one per link. */
	public static Map<Integer, List> createLinks(Object source, Collection primary, Collection secondary) {
		return parseColumns(textOf(source), primary, secondary);
	}

	public abstract static class TagMatcher extends TagPredicate {
	}

	/** A tag predicate written as accept(tag). */
	public abstract static class TagFilter extends TagPredicate {
		public abstract boolean accept(int tag);

		@Override
		public boolean matches(int tag) {
			return accept(tag);
		}
	}

	public abstract static class TagPredicate {
		public abstract boolean matches(int tag);
	}

	public static class TagSetPredicate extends TagPredicate {

		public final int tags[];

		public TagSetPredicate(int[] allowedTags) {
			super();
			tags = allowedTags;
		}

		@Override
		public boolean matches(int tag) {
			for (int i = 0; i < tags.length; i++) {
				if (tag == tags[i])
					return true;
			}
			return false;
		}

	}

}
