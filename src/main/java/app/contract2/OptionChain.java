/*
 * Holds an option chain's own tag fields plus its list of ContractDetails rows. fromTagList builds
 * these from a flat tag list in which a chosen contract-type tag starts each new row. addContracts
 * then marks a row read-only when its type, or for a bag its spread tag key, appears in the
 * chain's TAG_NAMES, and names it from CONTRACT_NAMES. That read-only flag is what the selection
 * and visibility methods test. buildChain separately reshapes a list of family rows for display,
 * inserting spread-template and option-chain rows and, under modern spreads, dropping duplicate
 * spread kinds.
 */
package app.contract2;

import com.connection.fix.FixUtils;
import contract.ContractDetails;
import contract.OptionsWizardMode;
import control.Control;
import text.CoreUtils;
import res.StringIds2;
import app.shared.persistent.AppConfig;
import utils.CollectionUtil;
import utils.FeaturesHelper;
import utils.MessageUtils;
import fix.message.ApiMessage;
import fix.message.TagValue;
import fix.tag.FieldTags;
import app.compat.AndroidResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Parser for options-chain related contract data.
 */
public class OptionChain extends BaseOrder {

	/**
	 * Starts a new contract at each CONTRACT_TYPE tag and builds a plain ContractDetails.
	 */
	public static final OptionsChainPredicate standardFilter = new OptionsChainPredicate() {
		public boolean matches(FieldTags.ActionKey akey) {
			return akey == FieldTags.CONTRACT_TYPE;
		}

		public ContractDetails createContract() {
			return new ContractDetails();
		}
	};

	/**
	 * Starts a new contract at each TEMPLATE_CONTRACT_TYPE tag. Its rows report that tag's value
	 * from getEntries, so type matching in addContracts and in the predicates uses the template
	 * type.
	 */
	public static final OptionsChainPredicate templateFilter = new OptionsChainPredicate() {
		public boolean matches(FieldTags.ActionKey akey) {
			return akey == FieldTags.TEMPLATE_CONTRACT_TYPE;
		}

		public ContractDetails createContract() {
			return new ContractDetails() {
				@Override
				public String getEntries() {
					return FieldTags.TEMPLATE_CONTRACT_TYPE.get(this);
				}
			};
		}
	};
	/**
	 * Filled only through addContracts, which classifies each row before adding it.
	 */
	public final List contracts = new ArrayList();

	public OptionChain() {
	}

	public OptionChain(OptionChain src) {
		super(src);
	}

	/**
	 * Works on a copy of optionsFamilies, so the caller's list is left unchanged; opts is only
	 * read to learn which spread kinds exist.
	 */
	public static List buildChain(List optionsFamilies,
		List opts, OptionsWizardMode wizardMode) {
		List templates = new ArrayList(optionsFamilies);
		Control control = Control.getInstance();
		if (control.getCacheManager().supportsSpreadTemplates() && AppConfig.instance.getShowLegacyOptionChains()) {

			// Spread rows are bag rows that are not overridden and whose tag is options
			// (defaultTag) or futures options (primaryTag).
			SpreadTagPredicate defaultTagPredicate = new SpreadTagPredicate(ContractTag.defaultTag);
			SpreadTagPredicate primaryTagPredicate = new SpreadTagPredicate(ContractTag.primaryTag);

			boolean hasDefaultSpread = opts.stream().anyMatch(defaultTagPredicate);
			boolean hasPrimarySpread = opts.stream().anyMatch(primaryTagPredicate);

			String contractName = AndroidResources.getString(StringIds2.SPREAD_TEMPLATES);
			if (hasDefaultSpread) {
				String name = contractName;
				// When both kinds exist, each inserted row's name gets a suffix telling them
				// apart, as "<templates> - <options>"; with one kind the bare name is used.
				if (hasPrimarySpread) {
					name = String.format("%s - %s", contractName, AndroidResources.getString(StringIds2.OPTIONS));
				}
				// The index is looked up in templates, not in opts. With no matching template no
				// row is inserted, even though opts has the spread.
				int idx = CollectionUtil.indexOfMatch(templates, defaultTagPredicate);
				if (idx >= 0) {
					insertSpreadRow(templates, idx, name, "SPREAD_TEMPLATE_OPT");
				}
			}
			if (hasPrimarySpread) {
				String name = contractName;
				if (hasDefaultSpread) {
					name = String.format("%s - %s", contractName, AndroidResources.getString(StringIds2.FUTURES_OPTIONS));
				}
				// Looked up again after the first insertion, because that insertion shifts later
				// indices. The inserted row is overridden, so it never matches here.
				int idx = CollectionUtil.indexOfMatch(templates, primaryTagPredicate);
				if (idx >= 0) {
					insertSpreadRow(templates, idx, name, "SPREAD_TEMPLATE_FOP");
				}
			}
		}

		List res = new ArrayList();
		boolean optionListAlreadyAdded = false;
		for (Iterator it = templates.iterator(); it.hasNext();) {
			ContractDetails c_ = (ContractDetails) it.next();
			// Only bag rows with no exchange code or with the futures-options code are handled by
			// wizard mode. Example for [bagA, bagB, stock]: REPLACE_OPTION_CHAIN gives
			// [chain(bagA), stock], ADD_WITH_OPTION_CHAIN gives [bagA, chain(bagA), bagB, stock],
			// and DO_NOT_ADD keeps all three.
			if (CoreUtils.stringsEqual(c_.getEntries(), SecType.BAG.toString())
				&& (c_.getExchangeCode() == null || c_.getExchangeCode().equals(SecType.FUTURES_OPTIONS.toString()))) {
				switch (wizardMode) {
					case REPLACE_OPTION_CHAIN:
						if (!optionListAlreadyAdded) {
							res.add(createOptionChainRow(c_));
							optionListAlreadyAdded = true;
						}
						break;
					case ADD_WITH_OPTION_CHAIN:
						res.add(c_);
						if (!optionListAlreadyAdded) {
							res.add(createOptionChainRow(c_));
							optionListAlreadyAdded = true;
						}
						break;
					case DO_NOT_ADD:
						res.add(c_);
						break;
				}
			} else {
				res.add(c_);
			}
		}


		// deduplicate spread types when the feature is enabled
		if (!FeaturesHelper.instance().isModernSpreadsEnabled()) {
			return res;
		}
		// If any row's type code is OPTIONS, every bag row is dropped.
		if (res.stream().anyMatch(c_ -> isSecondaryType((ContractDetails) c_))) {
			res = (List) res.stream().filter(c_ -> isNotMainType((ContractDetails) c_)).collect(Collectors.toList());
		}
		// Runs on the result of the step above: if a FUTURES_OPTIONS row remains, bag rows whose
		// tag is primaryTag are dropped and other bag rows stay.
		if (res.stream().anyMatch(c_ -> isMainType((ContractDetails) c_))) {
			res = (List) res.stream().filter(c_ -> isNotSecondary((ContractDetails) c_)).collect(Collectors.toList());
		}
		return res;
	}

	public static boolean isSecondaryType(ContractDetails c_) {
		return SecType.fromCode(c_.getEntries()) == SecType.OPTIONS;
	}

	public static boolean isNotMainType(ContractDetails c_) {
		return !SecType.fromCode(c_.getEntries()).isBagInstance();
	}

	public static boolean isMainType(ContractDetails c_) {
		return SecType.fromCode(c_.getEntries()) == SecType.FUTURES_OPTIONS;
	}

	public static boolean isNotSecondary(ContractDetails c_) {
		return !(SecType.fromCode(c_.getEntries()).isBagInstance()) || !ContractTag.forKey(c_.getExchangeCode()).isPrimary();
	}

	public static OptionChain ofTemplateOptions(List message) {
		return fromTagList(message, templateFilter);
	}

	public static OptionChain ofStandardOptions(List message) {
		return fromTagList(message, standardFilter);
	}

	/**
	 * Tags before the first contract-starting tag land on the chain itself, and every later tag
	 * goes to the most recent contract, the starting tag included. Example: [SYMBOL,
	 * CONTRACT_TYPE=a, EXCHANGE, CONTRACT_TYPE=b] with standardFilter puts SYMBOL on the chain.
	 * CONTRACT_TYPE=a and EXCHANGE go to the first contract, and CONTRACT_TYPE=b to the second.
	 */
	public static OptionChain fromTagList(List message, OptionsChainPredicate contractPredicate) {
		OptionChain res = new OptionChain();
		int n = message.size();
		List contracts = new ArrayList();
		ApiMessage lastContract = null;
		for (int i = 0; i < n; i++) {
			TagValue nvp = (TagValue) message.get(i);
			int tag = nvp.getTag();
			FieldTags.ActionKey k = FieldTags.forTag(tag);
			// Unknown tags are logged and dropped rather than ending the parse.
			if (k == null) {
				MessageUtils.logWarning("skipped unknown tag " + tag + "=" + nvp.getValue());
				continue;
			}
			if (contractPredicate.test(k)) {
				lastContract = contractPredicate.createContract();
				contracts.add(lastContract);
			}
			ApiMessage target = lastContract == null ? res : lastContract;
			target.addField(k.parse(nvp.getValue()));
		}
		// Runs after the loop because addContracts reads TAG_NAMES and CONTRACT_NAMES from the
		// chain's own fields, which are all set by now.
		res.addContracts(contracts);
		return res;
	}

	/**
	 * Inserts after index a copy that carries the template's fields and read-only flag, overridden
	 * with the given name and with the section as notes; later rows shift by one.
	 */
	public static void insertSpreadRow(List templates, int index, String name, String section) {
		ContractDetails templateRow = (ContractDetails) templates.get(index);
		ContractDetails reverseRow = new ContractDetails();
		reverseRow.setReadOnly(templateRow.isReadOnly());
		reverseRow.getFields().addAll(templateRow.getFields());
		reverseRow.setOverride(true, name);
		reverseRow.setNotes(section);
		templates.add(index + 1, reverseRow);
	}

	/**
	 * Builds a new row with the source's fields and read-only flag, marked suspended; the source
	 * row itself is untouched.
	 */
	public static ContractDetails createOptionChainRow(ContractDetails c_) {
		ContractDetails res = new ContractDetails();

		res.getFields().addAll(c_.getFields());
		res.setSuspended(true);
		res.setReadOnly(c_.isReadOnly());
		return res;
	}

	public List getTagNames() {
		String str = FieldTags.TAG_NAMES.get(this);
		// The -1 limit keeps trailing empty entries, so positions line up with getNameArray; null
		// when the tag is absent.
		return str == null ? null : Arrays.asList(str.split(",", -1));
	}

	public List getContracts() {
		return contracts;
	}

	/** The derivative contracts (ContractDetails) of the underlying: the chain's contracts. */
	public List getDerivatives() {
		return contracts;
	}

	/** The underlying's conid; Integer.MAX_VALUE when the tag is absent. */
	public int getConid() {
		return FieldTags.CONID.intValue(this);
	}

	public String getSymbol() {
		return FieldTags.SYMBOL.get(this);
	}

	public String getExchange() {
		return FieldTags.EXCHANGE.get(this);
	}

	public String getCompanyName() {
		return FieldTags.COMPANY_NAME.get(this);
	}

	/** The underlying's id as text (its conid). */
	public String getId() {
		return String.valueOf(getConid());
	}

	/** The chain's derivative description (select-contract header). */
	public String getDerivative() {
		return FieldTags.DERIVATIVE_TEXT.get(this);
	}

	/** The header that stands for the company name when the name or chain tag is missing. */
	public String getCompanyHeader() {
		return FieldTags.COMPANY_HEADER.get(this);
	}

	/** The external position holder of the underlying (shown under the company name). */
	public String getExtPosHolder() {
		return FieldTags.EXT_POS_HOLDER.get(this);
	}

	/** The derivatives listed: all of them when showAll, else those not marked read-only (getVisibleContracts). */
	public List getFilteredDerivatives(boolean showAll) {
		return getVisibleContracts(showAll);
	}

	/** The contracts the section rows are built from (same filter as getFilteredDerivatives). */
	public List getSectionFilter(boolean showAll) {
		return getVisibleContracts(showAll);
	}

	/**
	 * Example: with TAG_NAMES "a,b", a row whose entries are "b" gets index 1, becomes read-only
	 * and takes names[1]. A bag row not found by type is looked up by its spread tag key instead.
	 * Rows not found are set not read-only, which clears any earlier flag, and the same objects
	 * are added, not copies.
	 */
	public void addContracts(List list) {
		List tagList = getTagNames();
		String names[] = getNameArray();
		for (Iterator it = list.iterator(); it.hasNext();) {
			ContractDetails c = (ContractDetails) it.next();
			int index = -1;
			// Without TAG_NAMES every row stays at -1 and is marked not read-only.
			if (tagList != null) {
				index = tagList.indexOf(c.getEntries());
				if (index == -1) {
					if (SecType.fromCode(c.getEntries()).isBagInstance()) {
						index = tagList.indexOf(ContractTag.forKey(c.getExchangeCode()).getKey());
					}
				}
			}
			c.setReadOnly(index != -1);
			if (names != null && index != -1) {
				c.setContractName(names[index]);
			}
		}

		contracts.addAll(list);
	}

	public String getLabel() {
		return FieldTags.LABEL.get(this);
	}

	public String[] getNameArray() {
		String str = FieldTags.CONTRACT_NAMES.get(this);
		return str == null ? null : str.split(FixUtils.recordSeparator, -1);
	}

	/**
	 * True when every row is read-only; an empty chain gives 0 == 0 and so true.
	 */
	public boolean allContractsSelected() {
		int count = 0;
		for (ContractDetails c_ : (List<ContractDetails>) getContracts()) {
			if (!c_.isReadOnly()) {
				continue;
			}
			count++;
		}
		return count == getContracts().size();
	}

	/**
	 * true returns every row, and so does a chain without TAG_NAMES; otherwise a copy without the
	 * read-only rows is returned. The first two cases hand back the live list, the third a new
	 * one.
	 */
	public List getVisibleContracts(Boolean filterNames) {
		if (filterNames) {
			return getContracts();
		}
		if (MessageUtils.isEmptyCollection(getTagNames())) {
			return getContracts();
		}
		List res = new ArrayList(getContracts());
		for (Iterator iterator = res.iterator(); iterator.hasNext(); ) {
			ContractDetails c_ = (ContractDetails) iterator.next();
			if (c_.isReadOnly()) {
				iterator.remove();
			}
		}
		return res;
	}

	/**
	 * The rows are the other chain's own objects, so addContracts rewrites their read-only flag
	 * and name for both chains, using this chain's TAG_NAMES and CONTRACT_NAMES as they stand
	 * after addAllFrom.
	 */
	public void inheritFrom(OptionChain other) {
		super.addAllFrom(other);
		addContracts(other.getContracts());
	}

	/**
	 * False with no rows; otherwise true when any row's entries code maps to the type through
	 * SecType.fromCode.
	 */
	public final boolean hasType(SecType type) {
		if (MessageUtils.isEmptyCollection(this.contracts)) {
			return false;
		}

		boolean res = CollectionUtil.indexOfMatch(contracts, new CategoryPredicate(type)) >= 0;
		return res;
	}

	/**
	 * Tests for FOREX rows; hasLegType tests INDEX and hasOtherType STOCK.
	 */
	public boolean hasMainType() {
		return hasType(SecType.FOREX);
	}

	public boolean hasLegType() {
		return hasType(SecType.INDEX);
	}

	public boolean hasOtherType() {
		return hasType(SecType.STOCK);

	}

	/**
	 * False whenever TAG_NAMES is absent or empty, even if rows were marked read-only earlier;
	 * otherwise true when any row is read-only.
	 */
	public boolean hasSelectedContract() {
		if (MessageUtils.isEmptyCollection(getTagNames())) return false;
		boolean res = false;
		for (Iterator i = getContracts().iterator(); i.hasNext(); ) {
			ContractDetails c = (ContractDetails) i.next();
			if (c.isReadOnly()) {
				res = true;
				break;
			}
		}
		return res;
	}

	static final public class SpreadTagPredicate implements Predicate {
		public final ContractTag tag;

		public SpreadTagPredicate(ContractTag tag) {
			this.tag = tag;
		}

		@Override
		public boolean test(Object o) {
			return matchesSpreadTag((ContractDetails) o);
		}

		/**
		 * Empty or unregistered exchange codes resolve to defaultTag here, so such bag rows match
		 * the options predicate.
		 */
		public boolean matchesSpreadTag(ContractDetails c_) {
			ContractTag contractSubType = ContractTag.forKey(c_.getExchangeCode());
			return SecType.fromCode(c_.getEntries()).isBagInstance() && CoreUtils.objectsEqual(tag, contractSubType) && !c_.isOverridden();
		}
	}

	public static class CategoryPredicate implements Predicate {
		public final SecType type;

		public CategoryPredicate(SecType type) {
			this.type = type;
		}

		public boolean matchesType(ContractDetails c_) {
			return CoreUtils.objectsEqual(type, SecType.fromCode(c_.getEntries()));
		}

		@Override
		public boolean test(Object o) {
			return matchesType((ContractDetails) o);
		}
	}

	public interface OptionsChainPredicate extends Predicate {
		boolean matches(FieldTags.ActionKey akey);

		ContractDetails createContract();

		/**
		 * Receives an ActionKey from fromTagList; any other argument type fails the cast.
		 */
		default boolean test(Object o) {
			return matches((FieldTags.ActionKey) o);
		}
	}

	public String getChainTag() {
		String chainTag = FieldTags.CHAIN_TAG.get(this);
		return chainTag;
	}

	/**
	 * True only when there is exactly one row and that row is an event contract.
	 */
	public boolean isSingleSelection() {
		return contracts.size() == 1 && hasType(SecType.EVENT_CONTRACT);
	}
}
