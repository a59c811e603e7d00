/*
 * Wraps a contract message and reads its fields through FieldTags, turning raw strings into usable
 * forms: the attached order groups into a TypeGroup, the issuer list into value/label pairs and
 * the time-in-force spec into a vector. Alongside the message it keeps local state (read-only,
 * suspended, override text, notes, name), which getDisplayText combines with the security type to
 * choose the label shown.
 */
package contract;

import com.connection.fix.FixUtils;

import app.compat.AndroidResources;

import contract.TypeGroupSection.TypeGroup;

import app.contract2.ContractTag;
import app.contract2.SecType;

import app.shared.persistent.AppConfig;

import fix.tag.FieldTags;

import res.StringIds2;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;

import fix.message.ApiMessage;

public class ContractDetails extends ApiMessage implements ContractData {
	public boolean readOnly;
	public boolean overridden;
	public String overrideValue;
	public String notes;
	/**
	 * Checked last in getDisplayText, so for bag types the suspended text wins over any override.
	 */
	public boolean suspended = false;
	public String contractName;

	public ContractDetails() {
		super("");
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public String getExchangeCode() {
		return FieldTags.EXCHANGE_CODE.get(this);
	}


	/**
	 * Returns the security type code, which getDisplayText passes to SecType.fromCode.
	 */
	public String getEntries() {
		return FieldTags.SEC_TYPE.get(this);
	}


	public int getIssuerCount() {
		return FieldTags.ISSUER_COUNT.get(this);
	}

	public String getCurrency() {
		return FieldTags.CURRENCY.get(this);
	}

	public String getCategory() {
		return FieldTags.CATEGORY.get(this);
	}

	public String getOrderTypes() {
		return FieldTags.ORDER_TYPES.get(this);
	}


	public String getAttachedGroupSpec() {
		return FieldTags.ATTACHED_GROUPS.get(this);
	}

	// A plain ';'-separated list carries no default marker; anything else goes through the full group parser.
	public TypeGroup getAttachedGroups() {
		String b = getAttachedGroupSpec();
		// An empty spec gives an empty group with no default, so this never returns null.
		// "LMT;MKT" gives values [LMT, MKT] and no default. A spec holding ";true" or the group
		// separator goes to parseGroup.
		return CoreUtils.isNotEmpty(b)
				? !b.contains(FixUtils.GROUP_SEPARATOR)
				&& !b.contains(";true")
				? new TypeGroup(StringHelper.splitToVector(b, ";"))
				: TypeGroupSection.parseGroup(b)
				: new TypeGroup(new ArrayList(0));
	}

	public String getDisplayText() {
		final SecType type = SecType.fromCode(getEntries());
		// Only bag types build their label from the exchange code's ContractTag; all other types
		// use the type's own label.
		if (type.isBagInstance()) {
			String s;
			ContractTag contractType = ContractTag.forKey(getExchangeCode());
			if (AppConfig.instance.getShowLegacyOptionChains()) {
				s = contractType.getName();
			} else {
				s = contractType.getFixName();
			}
			// Order matters: the override replaces the tag name, and the suspended text then
			// replaces both.
			if (isOverridden()) {
				s = getOverrideValue();
			}
			if (suspended) {
				s = AndroidResources.getString(StringIds2.SUSPENDED);
			}
			return s;
		} else {
			return type.resolveLabel();
		}
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public List getIssuerList() {
		List<BondFilter.Value> result = new ArrayList<BondFilter.Value>();
		String b = FieldTags.ISSUERS.get(this);
		if (CoreUtils.isNotEmpty(b)) {
			// Each group-separated piece is a value and then a label, split by the pair separator.
			// A piece with one token uses the value as its label, and an empty field gives an
			// empty list.
			for (String g : StringHelper.splitToList(b, FixUtils.GROUP_SEPARATOR)) {
				List<String> h = StringHelper.splitToList(g, FixUtils.PAIR_SEPARATOR);
				if (!MessageUtils.isEmptyCollection(h)) {
					String value = h.get(0);
					String label = h.size() > 1 ? h.get(1) : value;
					result.add(new BondFilter.Value(value, label));
				} else {
					MessageUtils.logError(String.format("contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\"", h, b));
				}
			}
		}
		return result;
	}


	public String getTimeInForceSpec() {
		return FieldTags.TIME_IN_FORCE.get(this);
	}


	public ObjectVector getTimeInForceList() {
		String b = getTimeInForceSpec();
		return CoreUtils.isNotEmpty(b) ? StringHelper.splitToVector(b, ";") : new ObjectVector();
	}


	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}


	/**
	 * The flag and the text are set together, so isOverridden and getOverrideValue stay in step.
	 */
	public void setOverride(boolean overridden, String overrideValue) {
		this.overridden = overridden;
		this.overrideValue = overrideValue;
	}

	public boolean isOverridden() {
		return overridden;
	}

	public String getOverrideValue() {
		return overrideValue;
	}

	public String getContractName() {
		return contractName;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}


}
