package contract;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;

/**
 * Contract search request (socket message "f"): the query in SYMBOL, what it is matched against
 * in SEARCH_FIELD and the kind of search in SEARCH_TYPE. The reply is read by
 * app.contract2.ContractSearchResult.
 */
public class ContractMessage extends ApiMessage {

	/** What the query text is matched against. */
	public enum SearchBy {
		NAME("N"), SYMBOL("S"), SYMBOL_AND_COMPANY("SC"), ID("I"), ACCOUNT_ID("A");

		public final String code;

		SearchBy(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/** Full search (a list of contracts with their sections) or the short list shown while typing. */
	public enum SearchType {
		TRADITIONAL("T"), TYPE_AHEAD("TA");

		public final String code;

		SearchType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	public ContractMessage() {
		super("f");
	}

	/**
	 * Builds the request; the optional parts (sec type filter, recent-search source, category and
	 * scope) are written only when given.
	 */
	public static ContractMessage create(String query, SearchBy searchBy, String trader, SearchType type,
			String recentSource, String category, String scope) {
		ContractMessage msg = new ContractMessage();
		msg.init();
		msg.addField(FieldTags.SYMBOL.withValue(query));
		msg.addField(FieldTags.SEARCH_FIELD.withValue((searchBy == null ? SearchBy.SYMBOL : searchBy).getCode()));
		msg.addField(FieldTags.SEARCH_TYPE.withValue((type == null ? SearchType.TRADITIONAL : type).getCode()));
		if (CoreUtils.isNotEmpty(trader)) {
			msg.addField(FieldTags.REQUEST_MODE.withValue(trader));
		}
		if (CoreUtils.isNotEmpty(recentSource)) {
			msg.addField(FieldTags.SOURCE.withValue(recentSource));
		}
		if (CoreUtils.isNotEmpty(category)) {
			msg.addField(FieldTags.CATEGORY.withValue(category));
		}
		if (CoreUtils.isNotEmpty(scope)) {
			msg.addField(FieldTags.GROUP_FILTER.withValue(scope));
		}
		return msg;
	}
}
