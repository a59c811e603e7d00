/*
 * Builds a section of contract descriptions from an action's header and body. The header supplies
 * the label, subtitle, format, default tag and three groups parsed by parseGroup. The body is
 * split by the issuer-count tag into settings groups, and each group becomes a ContractDescription
 * entry. parseGroup is also used by ContractDetails for attached groups, and TypeGroup holds a
 * group's values and its optional default.
 */
package contract;

import com.connection.fix.FixUtils;

import app.contract2.ContractDescription;

import fix.tag.FieldTags;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

public class TypeGroupSection {

	/**
	 * Tag ids passed to MessageUtil.groupByTags to split the body into entry groups.
	 */
	public static final int[] typeIds = { FieldTags.ISSUER_COUNT.id() };

	public final ObjectVector entries = new ObjectVector();

	public final String label;

	public final String subtitle;

	public final String format;

	public final TypeGroup primaryGroup;

	public final TypeGroup secondaryGroup;

	public final TypeGroup tertiaryGroup;

	public final String defaultTag;
	
	public TypeGroupSection(ActionContext d) {
		final SettingsStore b = d.getHeader();
		this.label = FieldTags.LABEL.read(b);
		this.subtitle = FieldTags.SUBTITLE.read(b);
		this.format = FieldTags.FORMAT.read(b);
		// Each of the three groups is null when its header field is empty.
		this.primaryGroup = parseGroup(FieldTags.PRIMARY_GROUP.read(b));
		this.secondaryGroup = parseGroup(FieldTags.SECONDARY_GROUP.read(b));
		this.tertiaryGroup = parseGroup(FieldTags.TERTIARY_GROUP.read(b));
		this.defaultTag = FieldTags.DEFAULT_TAG.read(b);
		final ObjectVector issue = MessageUtil.groupByTags(typeIds, d.getBody());
		for (int i = 0, N = issue.size(); i < N; i++) {
			final SettingsStore group = (SettingsStore) issue.get(i);
			final ContractDescription instance = new ContractDescription(group);
			entries.add(instance);
		}
	}


	/**
	 * Splits the input on the group separator and then each piece on ';'. The first token is a
	 * value, and a second token "true" (any case) marks that value as the default. With pieces
	 * "A;true" and "B" the values are [A, B] and the default is A. A second default, or any other
	 * modifier, is logged and ignored. Empty input returns null.
	 */
	public static TypeGroup parseGroup(String b) {
		if (CoreUtils.isEmpty(b)) {
			return null;
		}

		List<String> result = new ArrayList<String>(2);
		String defaultValue = null;

		for (String g : StringHelper.splitToList(b, FixUtils.GROUP_SEPARATOR)) {
			List<String> h = StringHelper.splitToList(g, ";");
			if (!MessageUtils.isEmptyCollection(h)) {
				String a = h.get(0);
				result.add(a);
				if (h.size() > 1) {
					if (defaultValue == null) {
						if (MessageUtils.equalsIgnoreCaseSafe(h.get(1), "true")) {
							defaultValue = a;
						} else {
							MessageUtils.logError(String.format("TypeGroupSection.parseStringValues: default value modifier '%s' is unexpected in '%s'",
									h.get(1), b));
						}
					} else {
						MessageUtils.logError(String.format("TypeGroupSection.parseStringValues: more than one default values in '%s'", b));
					}
				}
			}
		}
		return new TypeGroup(result, defaultValue);
	}


	public ObjectVector getEntries() {
		return entries;
	}

	public TypeGroup getPrimaryGroup() {
		return primaryGroup;
	}

	/**
	 * Assumes the section has at least one entry.
	 */
	public ContractDescription getFirstEntry() {
		return (ContractDescription) this.entries.get(0);
	}

	public String getLabel() {
		return defaultTag;
	}

	public int getEntryCount() {
		return this.entries.size();
	}

	public TypeGroup getTertiaryGroup() {
		return tertiaryGroup;
	}

	public TypeGroup getSecondaryGroup() {
		return secondaryGroup;
	}

	public static class TypeGroup {

		public final List values;

		public final Object defaultValue;

		public TypeGroup(List result) {
			this(result, null);
		}

		public TypeGroup(List result, Object defaultValue) {
			// Copies the given list, so later changes to the caller's list do not reach the group.
			this.values = new ArrayList();
			this.values.addAll(result);
			this.defaultValue = defaultValue;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public List getValues() {
			return values;
		}

	}
}
