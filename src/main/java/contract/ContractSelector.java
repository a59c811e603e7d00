package contract;

import app.compat.AndroidResources;
import app.contract2.BaseOrder;
import app.contract2.ContractDescription;
import app.contract2.ContractDetailsHandler;
import app.contract2.ContractListener;
import app.contract2.ContractMessageRequest;
import app.contract2.ContractRequestBuilder;
import app.contract2.ContractSearchResult;
import app.contract2.ContractTag;
import app.contract2.OptionChain;
import app.contract2.SecType;
import app.contract2.UpdateListener;
import app.command.ResponseHandler;
import contract.TypeGroupSection.TypeGroup;
import control.Control;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import res.StringIds;
import shared.app.BaseTwsPlatform;
import text.CoreUtils;
import utils.ObjectVector;
import utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract search and selection model: sends the search ("f"), holds the chosen result (an
 * OptionChain) and its section (one sec type row of it), sends the section loads and strike loads
 * ("h") and the details request of the chosen contract, and hands each reply to the hooks that the
 * subclass (app.contract.state.ContractSelectionState) implements. Replies are handled on the
 * platform thread.
 */
public abstract class ContractSelector {

	/** What finishing the selection does with the chosen contract. */
	public enum QuickAddToWatchlist {
		NONE, ADD, REMOVE
	}

	/** A section that an options combo can be built for. */
	public interface LegSelection {
		/** Sec type code of the legs, or null when the section has no option legs. */
		String getLegSecType();
	}

	/**
	 * One row of a search result: a sec type of the chosen OptionChain (contract.ContractDetails),
	 * with the exchanges and expiries that the server sent for it.
	 */
	public static class Section implements LegSelection {
		public final ContractDetails details;
		public final OptionChain chain;

		public Section(ContractDetails details, OptionChain chain) {
			this.details = details;
			this.chain = chain;
		}

		public ContractDetails getDetails() {
			return details;
		}

		public String getSecTypeCode() {
			return details.getEntries();
		}

		public SecType getSecType() {
			return SecType.fromCode(getSecTypeCode());
		}

		@Override
		public String getLegSecType() {
			return SecType.isOptionsOrFop(getSecType()) ? getSecTypeCode() : null;
		}

		/** Option sections that are not suspended can be traded as a combo. */
		public boolean supportsOptionsCombo() {
			return SecType.isOptionsOrFop(getSecType()) && !details.isSuspended();
		}

		/** The exchanges of the section (EXCHANGES, with the default marked); never null. */
		public TypeGroup getExchanges() {
			TypeGroup group = TypeGroupSection.parseGroup(FieldTags.EXCHANGES.get(details));
			return group != null ? group : new TypeGroup(new ArrayList());
		}

		/** The contract months of the section (EXPIRY_LIST, ';' separated); never null. */
		public ObjectVector getExpiries() {
			String list = FieldTags.EXPIRY_LIST.get(details);
			return CoreUtils.isNotEmpty(list) ? StringHelper.splitToVector(list, ";") : new ObjectVector();
		}

		/** The server sends "*" as the only expiry when any contract month is accepted. */
		public boolean isAnyExpiry() {
			ObjectVector expiries = getExpiries();
			return expiries.size() == 1 && "*".equals(expiries.get(0));
		}

		/** The section is flagged not tradable for the user. */
		public boolean isPermissionMissing() {
			return Boolean.FALSE.equals(FieldTags.TRADABLE.get(details));
		}

		/** The permission to ask for is the one of the section's sec type. */
		public String getTradingPermission() {
			return getSecTypeCode();
		}

		public Group getGroup() {
			return new Group(chain);
		}
	}

	/** All sections of one search result. */
	public static class Group {
		public final OptionChain chain;

		public Group(OptionChain chain) {
			this.chain = chain;
		}

		public List getSections() {
			List sections = new ArrayList();
			if (chain != null) {
				for (Object contract : chain.getContracts()) {
					sections.add(new Section((ContractDetails) contract, chain));
				}
			}
			return sections;
		}
	}

	/** What the selection screen chooses from: the sec type, the exchanges and the expiries. */
	public static class SelectorState {
		public final String secType;
		public final TypeGroup typeGroup;
		public final List secondaryList;

		public SelectorState(Section section) {
			this.secType = section.getSecTypeCode();
			this.typeGroup = section.getExchanges();
			this.secondaryList = section.isAnyExpiry() ? new ArrayList() : section.getExpiries();
		}

		public String getSecType() {
			return secType;
		}

		public TypeGroup getTypeGroup() {
			return typeGroup;
		}

		public List getSecondaryList() {
			return secondaryList;
		}
	}

	private OptionChain optionChain;
	private Section section;
	private SelectorState selector;
	private QuickAddToWatchlist watchlistMode = QuickAddToWatchlist.NONE;
	private ContractDescription contractDescription;
	private app.contract2.ContractDetails contractDetails;
	// Values the selection screen applied; they win over the state's own choices.
	private String baseSymbol;
	private String baseExpiry;
	private String baseRight;
	private String baseStrike;
	private String message;
	private int status;
	private String searchQuery;
	private String searchId;
	private boolean selectionStarted;

	// ---- hooks the state implements

	public abstract void handleSearchResults(String query, ContractSearchResult result);

	public abstract void searchSymbol(String query, String message);

	public abstract void applyTypeGroup(ContractRequestBuilder request, TypeGroupSection section);

	public abstract void setNoDataMessage(String message);

	public abstract void updateOptionLists(String account, String exchange, ObjectVector callStrikes, ObjectVector putStrikes);

	public abstract void setInvalidStrikeMessage(String message);

	public abstract void showError(String message);

	public abstract void notifyContractChosen();

	public abstract void addToWatchlist(app.contract2.ContractDetails details, QuickAddToWatchlist watchlist);

	public abstract void quickAddToWatchlist(QuickAddToWatchlist watchlist);

	public abstract String getEffectiveSymbol();

	public abstract String getEffectiveSecondarySymbol();

	public abstract String getEffectiveRight();

	public abstract String getStrikeOrDefault();

	/** Called with the request status (see the status constants of the dispatcher). */
	public void onStatusChanged(int status) {
		this.status = status;
	}

	// ---- search

	/**
	 * Sends a search and returns its request id; the reply goes to handleSearchResults, a failure
	 * to searchSymbol.
	 */
	public String sendSearch(final String query, ContractMessage.SearchBy searchBy, String trader,
			ContractMessage.SearchType type, String recentSource, String category, String scope) {
		searchQuery = query;
		ContractMessage msg = ContractMessage.create(query, searchBy, trader, type, recentSource, category, scope);
		searchId = Control.getInstance().sendMessage(msg, new ResponseHandler() {
			@Override
			public void process(ActionContext response) {
				final boolean hasResult = FieldTags.SYMBOL.get(response.getSettings()) != null
						|| FieldTags.COMPANY_NAME.get(response.getSettings()) != null
						|| FieldTags.DESCRIPTION2.get(response.getSettings()) != null
						|| FieldTags.RESULT_GROUP.get(response.getSettings()) != null;
				final ContractSearchResult result = hasResult ? ContractSearchResult.fromResponse(response) : null;
				final String error = FieldTags.TEXT.get(response.getSettings());
				BaseTwsPlatform.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							handleSearchResults(query, result);
						} else {
							searchSymbol(query, error);
						}
					}
				});
			}
		});
		return searchId;
	}

	public String search(String query, ContractMessage.SearchBy searchBy, String category,
			ContractMessage.SearchType type, String recentSource, String trader) {
		return sendSearch(query, searchBy, trader, type, recentSource, category, null);
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public String getSearchId() {
		return searchId;
	}

	// ---- selection of a result

	/** Takes the chosen result and section; the state is reset by the caller before. */
	public void selectContract(OptionChain chain, ContractDetails details, QuickAddToWatchlist watchlist) {
		optionChain = chain;
		section = new Section(details, chain);
		selector = new SelectorState(section);
		watchlistMode = watchlist == null ? QuickAddToWatchlist.NONE : watchlist;
		contractDescription = null;
		contractDetails = null;
		selectionStarted = false;
		// nothing more to choose (no expiry/strike): the choice goes on at once (QueryContractSubscription.applyContract),
		// a quick add straight to the watchlist, without the selection screen that the host opens for a choice
		boolean more = getSecType().hasUnderlying();
		applyChain(chain, details, details.isReadOnly(), more ? watchlistMode : QuickAddToWatchlist.NONE);
		if (!more) finishSelection(watchlistMode);
	}

	/** A quick add tells the host which watchlist action is in play. */
	public void applyChain(OptionChain chain, ContractData data, boolean selected, QuickAddToWatchlist watchlist) {
		optionChain = chain;
		if (watchlist != null && watchlist != QuickAddToWatchlist.NONE) {
			quickAddToWatchlist(watchlist);
		}
	}

	public void onContractSelectStarted() {
		selectionStarted = true;
	}

	public boolean isSelectionStarted() {
		return selectionStarted;
	}

	public OptionChain getOptionChain() {
		return optionChain;
	}

	public OptionChain getTargetChain() {
		return optionChain;
	}

	public BaseOrder getOrder() {
		return optionChain;
	}

	public Section getSection() {
		return section;
	}

	public SelectorState getSelector() {
		return selector;
	}

	public QuickAddToWatchlist getWatchlistMode() {
		return watchlistMode;
	}

	public SecType getSecType() {
		return section != null ? section.getSecType() : SecType.UNKNOWN;
	}

	public SecType getContractType() {
		return getSecType();
	}

	/** Bag sections carry the tag of their spread family in the exchange code. */
	public ContractTag getContractTag() {
		if (section == null || CoreUtils.isEmpty(section.getDetails().getExchangeCode())) {
			return null;
		}
		return ContractTag.forKey(section.getDetails().getExchangeCode());
	}

	/** The chain as a contract descriptor text: priority@exchange. */
	public String getSearchContract() {
		return optionChain == null ? null : StringHelper.joinWithAt(optionChain.getPriority(), optionChain.getExchangeKey());
	}

	/** Descriptor of the chosen contract, or of the chain while no contract row is chosen. */
	public String getDescriptorText() {
		if (contractDescription != null) {
			return StringHelper.joinWithAt(contractDescription.getConid(), contractDescription.getListingExchangeCode());
		}
		return getSearchContract();
	}

	public String getSelectedDescriptor() {
		return getDescriptorText();
	}

	public boolean isBond() {
		SecType type = getSecType();
		return SecType.BOND == type || SecType.BILL == type;
	}

	/** Bond searches send their filters as JSON, so their cache is keyed by the JSON. */
	public boolean usesJsonRequest() {
		return isBond();
	}

	public boolean isExchangeSelectable() {
		return section != null && !section.getExchanges().getValues().isEmpty();
	}

	public boolean isExpirySelectable() {
		return section != null && !section.isAnyExpiry() && !section.getExpiries().isEmpty();
	}

	public boolean isStrikeSelectable() {
		return SecType.isOptionLike(getSecType());
	}

	/** Option-like sections are chosen by right and strike, loaded per symbol and expiry. */
	public boolean isSearchMode() {
		return isStrikeSelectable();
	}

	public boolean isSymbolSet() {
		return selector != null && selector.getTypeGroup() != null && !selector.getTypeGroup().getValues().isEmpty();
	}

	public boolean hasSecondaryList() {
		return selector != null && selector.getSecondaryList() != null && !selector.getSecondaryList().isEmpty();
	}

	public boolean isAvailable() {
		return section != null && optionChain != null;
	}

	public boolean canRequest() {
		return section != null && getContractType() != SecType.UNKNOWN;
	}

	/** Symbol, expiry, right and strike are chosen as far as the section asks for them. */
	public boolean isReadyForContracts() {
		if (!canRequest()) {
			return false;
		}
		if (isSymbolSet() && getEffectiveSymbol() == null) {
			return false;
		}
		if (hasSecondaryList() && getEffectiveSecondarySymbol() == null) {
			return false;
		}
		return !isSearchMode() || (getEffectiveRight() != null && getStrikeOrDefault() != null);
	}

	public boolean canSubmit() {
		return isAvailable();
	}

	public String getPrimarySymbol() {
		return getEffectiveSymbol();
	}

	// ---- values applied by the selection screen

	public String getAccountOverride() {
		return baseSymbol;
	}

	public String getExchangeOverride() {
		return baseExpiry;
	}

	public String getCurrencyOverride() {
		return baseRight;
	}

	public String getDefaultStrike() {
		return baseStrike;
	}

	public void setBaseSymbol(String value) {
		baseSymbol = value;
	}

	public void setBaseExpiry(String value) {
		baseExpiry = value;
	}

	public void setBaseRight(String value) {
		baseRight = value;
	}

	public void setBaseStrike(String value) {
		baseStrike = value;
	}

	public void applySymbol(String value) {
		setBaseSymbol(value);
	}

	public void applySecondarySymbol(String value) {
		setBaseExpiry(value);
	}

	public void applyRight(String value) {
		setBaseRight(value);
	}

	public void applyStrike(String value) {
		setBaseStrike(value);
	}

	public void applyContract(ContractDescription description) {
		contractDescription = description;
	}

	public ContractDescription getContractDescription() {
		return contractDescription;
	}

	public app.contract2.ContractDetails getContractDetails() {
		return contractDetails;
	}

	public String getMessage() {
		return message;
	}

	public void clearMessage(String value) {
		message = value;
	}

	public void clearState() {
		message = null;
		status = 0;
	}

	public int getStatus() {
		return status;
	}

	/** The chosen contract is known but its details have not arrived yet. */
	public boolean hasMissingQuote() {
		return contractDescription != null && contractDetails == null;
	}

	// ---- loads

	/** Loads the contracts of the section for the filter in the request; see applyTypeGroup. */
	public void requestLoad(final ContractRequestBuilder request) {
		if (request.contractType == null) {
			request.setContractType(getContractType());
		}
		Control.getInstance().sendMessage(ContractMessageRequest.create(request),
				new app.contract2.ContractResponseHandler(new ContractListener() {
					@Override
					public void onContract(final TypeGroupSection reply) {
						BaseTwsPlatform.post(new Runnable() {
							@Override
							public void run() {
								applyTypeGroup(request, reply);
							}
						});
					}

					@Override
					public void onError(final String text) {
						BaseTwsPlatform.post(new Runnable() {
							@Override
							public void run() {
								setNoDataMessage(text);
							}
						});
					}
				}));
	}

	public void requestContracts(ContractRequestBuilder request) {
		requestLoad(request);
	}

	/**
	 * Loads the strikes for a symbol and expiry: the same request without right and strike; the
	 * reply's primary group holds the put strikes, its secondary group the call strikes.
	 */
	public void loadContract(final String account, final String exchange) {
		ContractRequestBuilder request = new ContractRequestBuilder().setContractType(getContractType())
				.setAccount(account).setExchange(exchange);
		Control.getInstance().sendMessage(ContractMessageRequest.create(request),
				new app.contract2.ContractResponseHandler(new ContractListener() {
					@Override
					public void onContract(final TypeGroupSection reply) {
						final ObjectVector puts = toVector(reply.getPrimaryGroup());
						final ObjectVector calls = toVector(reply.getSecondaryGroup());
						BaseTwsPlatform.post(new Runnable() {
							@Override
							public void run() {
								updateOptionLists(account, exchange, calls, puts);
							}
						});
					}

					@Override
					public void onError(final String text) {
						BaseTwsPlatform.post(new Runnable() {
							@Override
							public void run() {
								setInvalidStrikeMessage(text);
							}
						});
					}
				}));
	}

	public void requestStrikes(String account, String exchange) {
		loadContract(account, exchange);
	}

	private static ObjectVector toVector(TypeGroup group) {
		ObjectVector result = new ObjectVector();
		if (group != null) {
			result.addAll(group.getValues());
		}
		return result;
	}

	// ---- finishing

	public void finishSelection(QuickAddToWatchlist watchlist) {
		beginQuickAdd(watchlist);
	}

	/**
	 * Requests the details of the chosen contract; with them the choice goes to the host
	 * (notifyContractChosen) or, for a quick add, to the watchlist (addToWatchlist).
	 */
	public void beginQuickAdd(final QuickAddToWatchlist watchlist) {
		final String descriptor = getDescriptorText();
		if (CoreUtils.isEmpty(descriptor)) {
			showError(AndroidResources.getString(StringIds.NO_CONTRACT));
			return;
		}
		ContractRequestBuilder request = new ContractRequestBuilder().setContractType(getContractType())
				.setOrderRef(descriptor);
		Control.getInstance().sendMessage(ContractMessageRequest.create(request),
				new ContractDetailsHandler(new UpdateListener() {
					@Override
					public void onUpdate(final app.contract2.ContractDetails details) {
						BaseTwsPlatform.post(new Runnable() {
							@Override
							public void run() {
								contractDetails = details;
								if (watchlist == null || watchlist == QuickAddToWatchlist.NONE) {
									notifyContractChosen();
								} else {
									addToWatchlist(details, watchlist);
								}
							}
						});
					}

					@Override
					public void onError(final String text) {
						BaseTwsPlatform.post(new Runnable() {
							@Override
							public void run() {
								showError(text);
							}
						});
					}
				}));
	}

	// ---- state

	public void reset() {
		contractDescription = null;
		contractDetails = null;
		baseSymbol = null;
		baseExpiry = null;
		baseRight = null;
		baseStrike = null;
		message = null;
		status = 0;
	}

	/** Copies the selection (not the pending requests) into another selector. */
	public void copyTo(ContractSelector target) {
		target.optionChain = optionChain;
		target.section = section;
		target.selector = selector;
		target.watchlistMode = watchlistMode;
		target.contractDescription = contractDescription;
		target.contractDetails = contractDetails;
		target.baseSymbol = baseSymbol;
		target.baseExpiry = baseExpiry;
		target.baseRight = baseRight;
		target.baseStrike = baseStrike;
		target.message = message;
		target.status = status;
		target.searchQuery = searchQuery;
		target.searchId = searchId;
		target.selectionStarted = selectionStarted;
	}
}
