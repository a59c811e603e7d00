/*
 * Holds the state of one contract-bound entry: plain fields, a lazily created ContractDetails, and
 * two ApiMessage snapshots. applyUpdates merges an incoming message into pendingSnapshot and
 * publishes a copy as committedSnapshot when the merge recorded changes. It then copies selected
 * tags into fields or details, logging each old and new value in the caller's MarketDataChanges.
 * Most raw getters read committedSnapshot, detail getters return null until details exists, and
 * store writes to both snapshots at once. reset drops the snapshots, details, cache and a few
 * fields so later updates can refill the object.
 */
package control;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.contract2.SecType;
import app.flags.MarketDataField;
import history.TimePeriods;
import fix.message.ApiMessage;
import app.study.StudyCapabilities;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.StringHelper;
import instruments.InstrumentDetails;

public class AccountState {
  /**
   * getCacheKey and getEffectiveAlias dereference this directly and so need it non-null;
   * applyFlags and setAlias also handle a null descriptor.
   */
  public final ContractDescriptor account;
  /**
   * Starts as Control's stream subscriber, is replaced by setCache with one built for a cache key,
   * and becomes null after reset; getSnapshotCache then falls back to Control's subscriber, while
   * getInstrument returns the null.
   */
  public StudyCapabilities cache;
  public boolean ready;
  public boolean active;
  public String alias;
  public String locale;
  public String region;
  public String tag;
  public boolean flagged;
  public ContractDetails details;
  public String displayName;
  public String symbol;
  /**
   * Derived from symbol through SecType.fromCode by setSymbol and by a SYMBOL update; it stays
   * UNKNOWN until one of them runs.
   */
  public SecType market = SecType.UNKNOWN;
  /**
   * Receives every merged update; committedSnapshot is a separate copy made from it, so readers of
   * the committed one are not handed the object being merged into. Both are volatile, so a new
   * reference assigned by one thread is seen by others.
   */
  public volatile ApiMessage pendingSnapshot = new ApiMessage("i");
  public volatile ApiMessage committedSnapshot = new ApiMessage("i");
  public String note;
  public String owner;

  public AccountState(ContractDescriptor account) {
    this.account = account;
    // The subscriber is taken once here, so a later change in Control's subscriber reaches this
    // object only through setCache or after reset.
    cache = Control.getInstance().getStreamSubscriber();
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * Like the other detail-backed getters, this returns null instead of creating details; only
   * ensureDetails creates it.
   */
  public String getPrimaryId() {
    return details != null ? details.getPrimaryId()
            : null;
  }

  public String getSecondaryId() {
    return details != null ? details.getSecondaryId()
            : null;
  }

  public boolean isFlagged() {
    return this.flagged;
  }

  public String getListingExchange() {
    return details != null ? details.getListingExchange()
            : null;
  }

  public String getTradingClass() {
    // Reads the committed copy, so a value merged into pendingSnapshot shows here only after a
    // merge that produced changes, or after a store call.
    return FieldTags.TRADING_CLASS.get(committedSnapshot);
  }

  public String getOwner() {
    return this.owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * The same builder collects both the snapshot merge changes and the per-field old/new pairs
   * added below, so the caller can inspect one change set after the call.
   */
  public void applyUpdates(ApiMessage update, MarketDataChanges updateBuilder) {
    FieldTags.StringField changedLocation = null;
    Object newVal = null;
    // Merges update's tags into the pending snapshot, with Boolean.TRUE passed as the filter flag,
    // and records the resulting changes into updateBuilder.
    pendingSnapshot.mergeFiltered(update, Boolean.TRUE, updateBuilder);
    // Publishes a new committed copy only when the builder holds changes; an update that changes
    // nothing leaves the previous committed object in place.
    if (!updateBuilder.isEmpty()) {
      committedSnapshot = new ApiMessage(pendingSnapshot);
    }
    // A new symbol also becomes the details' underlying and re-derives market; for example, a
    // SYMBOL tag of "X" sets symbol, sets the underlying to "X" and sets market to
    // SecType.fromCode("X").
    String updatedSymbol = FieldTags.SYMBOL.get(update);
    if (updatedSymbol != null) {
      updateBuilder.addChange(
          FieldTags.SYMBOL.getKey(), MarketDataField.SYMBOL, symbol, updatedSymbol);
      symbol = updatedSymbol;
      ensureDetails().setUnderlying(updatedSymbol);
      market = SecType.fromCode(symbol);
    }
    // Boolean tags are recorded with the current field boxed as the old value, then the tag's
    // value is unboxed into the field.
    FieldTags.BoolField changedLocation2 = FieldTags.FLAGGED;
    newVal = changedLocation2.get(update);
    if (newVal != null) {
      updateBuilder.addChange(changedLocation2.getKey(), MarketDataField.FLAGGED, Boolean.valueOf(flagged), newVal);
      flagged = ((Boolean) newVal).booleanValue();
    }
    changedLocation2 = FieldTags.ACTIVE;
    newVal = changedLocation2.get(update);
    if (newVal != null) {
      updateBuilder.addChange(changedLocation2.getKey(), MarketDataField.ACTIVE, Boolean.valueOf(active), newVal);
      active = ((Boolean) newVal).booleanValue();
    }
    // Reading the old account id goes through ensureDetails, so an update carrying ACCOUNT_ID
    // creates details when it was null, and the old value reported then comes from that fresh
    // object.
    changedLocation = FieldTags.ACCOUNT_ID;
    String detailsId = changedLocation.get(update);
    if (detailsId != null) {
      updateBuilder.addChange(
          changedLocation.getKey(),
          MarketDataField.ACCOUNT_ID,
          ensureDetails().getAccountId(),
          detailsId);
      ensureDetails().setAccountId(detailsId);
    }
    changedLocation = FieldTags.ALIAS;
    String newAlias = changedLocation.get(update);
    // The old value is the stored alias and the new one is the raw tag value, but setAlias may
    // store a version with record separators replaced when the account has a family.
    if (newAlias != null) {
      updateBuilder.addChange(
          changedLocation.getKey(),
          MarketDataField.ALIAS,
          getAlias(),
          newAlias);
      setAlias(newAlias);
    }
    changedLocation = FieldTags.LOCALE;
    String newLocale = changedLocation.get(update);
    if (newLocale != null) {
      updateBuilder.addChange(
          changedLocation.getKey(), MarketDataField.LOCALE, locale, newLocale);
      locale = newLocale;
    }
    changedLocation = FieldTags.REGION;
    String newRegion = changedLocation.get(update);
    if (newRegion != null) {
      // Region is recorded with no MarketDataField, as is owner further down.
      updateBuilder.addChange(changedLocation.getKey(), null, region, newRegion);
      region = newRegion;
    }
    changedLocation = FieldTags.TAG;
    String newTag = changedLocation.get(update);
    if (newTag != null) {
      updateBuilder.addChange(
          changedLocation.getKey(), MarketDataField.TAG, tag, newTag);
      tag = newTag;
    }
    changedLocation = FieldTags.LISTING_EXCHANGE;
    String newExchange = changedLocation.get(update);
    if (newExchange != null) {
      updateBuilder.addChange(
          changedLocation.getKey(),
          MarketDataField.LISTING_EXCHANGE,
          ensureDetails().getListingExchange(),
          newExchange);
      ensureDetails().setListingExchange(newExchange);
    }
    changedLocation = FieldTags.COMPANY_NAME;
    String companyName = changedLocation.get(update);
    if (companyName != null) {
      updateBuilder.addChange(
          changedLocation.getKey(),
          MarketDataField.COMPANY_NAME,
          ensureDetails().getCompanyName(),
          companyName);
      ensureDetails().setCompanyName(companyName);
    }
    changedLocation = FieldTags.CACHE_KEY;
    String cacheKey = changedLocation.get(update);
    if (cacheKey != null) {
      // The old value recorded here is the current StudyCapabilities object, not a key string;
      // setCache also clears displayName so getDisplayName rebuilds it from the new cache.
      updateBuilder.addChange(changedLocation.getKey(), MarketDataField.CACHE_KEY, getSnapshotCache(), cacheKey);
      setCache(cacheKey);
    }
    // This flag lives on details and is separate from the flagged field handled above.
    FieldTags.BoolField changedLocation3 = FieldTags.DETAILS_FLAGGED;
    newVal = changedLocation3.get(update);
    if (newVal != null) {
      updateBuilder.addChange(changedLocation3.getKey(), MarketDataField.DETAILS_FLAGGED, Boolean.valueOf(ensureDetails().isFlagged()), newVal);
      ensureDetails().setFlagged((Boolean) newVal);
    }
    changedLocation = FieldTags.OWNER;
    String newOwner = changedLocation.get(update);
    if (newOwner != null) {
      updateBuilder.addChange(changedLocation.getKey(), null, getOwner(), newOwner);
      setOwner(newOwner);
    }
  }

  /**
   * Only bit 0 of input is used: input 3 or 1 sets ready, 2 clears it, and null changes nothing.
   * When ready turns from false to true and details exists, the contract is halted through Control
   * using the details' account id.
   */
  public void applyFlags(Long input) {
    if (input != null) {
      long val = input.longValue();
      boolean oldValue = isReady();
      // bit 0 carries the ready state
      setReady((val & 1) != 0);
      if (isReady() && !oldValue && details != null) {
        // With no account, Integer.MAX_VALUE is used so the id goes through the same
        // isZeroOrMaxInt check as a real one before haltContract is called.
        int conId =
            account != null
                ? account.getConId()
                : Integer.MAX_VALUE;
        if (!CoreUtils.isZeroOrMaxInt(conId)) {
          Control.getInstance().haltContract(conId, details.getAccountId());
        }
      }
    }
  }

  public String getSymbol() {
    return this.symbol;
  }

  /**
   * Keeps market in step with the new symbol, as applyUpdates does.
   */
  public void setSymbol(String symbol) {
    this.symbol = symbol;
    this.market = SecType.fromCode(symbol);
  }

  public SecType getMarket() {
    return this.market;
  }

  public String getOwnerId() {
    return this.details != null
        ? this.details.getOwnerId()
        : null;
  }

  /**
   * Builds a cache bound to Control's current stream subscriber and cacheKey, and clears
   * displayName because it was built from the previous cache.
   */
  public void setCache(String cacheKey) {
    this.cache =
        new StudyCapabilities(
            Control.getInstance().getStreamSubscriber(),
            cacheKey);
    this.displayName = null;
  }

  public String getAccountId() {
    return this.details != null
        ? this.details.getAccountId()
        : null;
  }

  public boolean isActive() {
    return this.active;
  }

  /**
   * Built lazily from the snapshot cache by joining the symbol with the standard time periods,
   * then kept until setCache, reset or setDisplayName replaces it; with an empty symbol the stored
   * value, possibly null, is returned unchanged.
   */
  public String getDisplayName() {
    if (CoreUtils.isEmpty(this.displayName) && !CoreUtils.isEmpty(this.symbol)) {
      this.displayName =
          getSnapshotCache()
              .joinKeys(this.symbol, TimePeriods.standardPeriods);
    }
    return this.displayName;
  }

  public String getNote() {
    return this.note;
  }

  public void setNote(String pNote) {
    this.note = pNote;
  }

  public ContractDescriptor getAccountRef() {
    return this.account;
  }

  public String describeIndex(int pIndex) {
    // Index lookup on the committed snapshot only.
    return committedSnapshot.getString(pIndex);
  }

  public String getAccountType() {
    return this.details != null
        ? this.details.getUnderlyingSymbol()
        : null;
  }

  /**
   * Does nothing when reset is false. Clears only the snapshots, cache, displayName, details,
   * owner and active; symbol, market, ready, alias, locale, region, tag, flagged, note, security
   * and position keep their values.
   */
  public void reset(boolean reset) {
    if (reset) {
      pendingSnapshot = new ApiMessage("i");
      committedSnapshot = new ApiMessage("i");
      cache = null;
      displayName = null;
      details = null;
      owner = null;
      active = false;
    }
  }

  public MarketDataChanges newUpdateBuilder() {
    // Each call yields a fresh, unshared builder, and getRequestState does the same.
    return new MarketDataChanges();
  }

  public String getCompanyName() {
    return this.details != null
        ? this.details.getCompanyName()
        : null;
  }

  public String getCacheKey() {
    // Requires a non-null account.
    return this.account.getDescriptor();
  }

  public String getAlias() {
    return this.alias;
  }

  public void setAlias(String alias) {
    // When the account has a family, record separators in the alias are replaced before it is
    // stored; otherwise the value is kept as given, including null.
    this.alias = this.account != null && this.account.hasFamily() ? StringHelper.replaceRecordSeparator(alias) : alias;
  }

  public String getLocale() {
    return this.locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getRegionCode() {
    return this.region;
  }

  public String getSubAccount() {
    return this.tag;
  }

  public String getEffectiveAlias() {
    // Uses the account's symbol and falls back to the listing exchange through pickValid, so the
    // result is never null.
    String alias = account.getSymbol();
    String listingExchange =
        details != null
            ? details.getListingExchange()
            : null;
    return pickValid(alias, listingExchange);
  }

  // falls back when the value is missing or the "ZERO" placeholder
  public static String pickValid(String alias, String listingExchange) {
    // Never returns null: pickValid("ZERO", "X") and pickValid(null, "X") give "X", pickValid("",
    // null) gives "", and any other non-empty alias is returned as is.
    String outString = alias;
    if (!CoreUtils.isNotEmpty(outString) || "ZERO".equals(outString)) {
      if (CoreUtils.isNotEmpty(listingExchange)) {
        outString = listingExchange;
      } else {
        outString = "";
      }
    }
    return outString;
  }

  public ContractDetails getDetails() {
    return this.details;
  }

  public void setDetails(ContractDetails details) {
    this.details = details;
  }

  public String getCurrency() {
    return this.details != null
        ? this.details.getCurrency()
        : null;
  }

  public String getDescription() {
    return this.details != null
        ? this.details.getDescription()
        : null;
  }

  /**
   * Unlike getInstrument, this never hands out the null cache left by reset; in that case it asks
   * Control for the stream subscriber on each call.
   */
  public StudyCapabilities getSnapshotCache() {
    return this.cache == null
        ? Control.getInstance().getStreamSubscriber()
        : this.cache;
  }

  /**
   * The only method that creates details; applyUpdates relies on it so detail tags have an object
   * to land in.
   */
  public ContractDetails ensureDetails() {
    if (this.details == null) {
      this.details = new ContractDetails();
    }
    return this.details;
  }

  // ---- an order ticket's values (OrderTicket reads them through its descriptor): kept in the
  // snapshot under their tags

  public InstrumentDetails security = new InstrumentDetails();
  /**
   * Null until setPosition, whereas security starts as an empty InstrumentDetails.
   */
  public InstrumentDetails position;

  /**
   * Writes the tag into both snapshots so committed-reading getters see it at once, and a later
   * commit, which copies pendingSnapshot, keeps it; createTag is called once per snapshot.
   */
  private void store(FieldTags.ActionKey<?> key, Object value) {
    pendingSnapshot.put(key.createTag(value));
    committedSnapshot.put(key.createTag(value));
  }

  /**
   * These raw getters read committedSnapshot; getVariation and getConditionList both read
   * CONDITIONS, and getAttachedOrder reads ORDER_ID.
   */
  public String getExchange() { return FieldTags.EXCHANGE.raw(committedSnapshot); }
  /**
   * Prefers the market derived from symbol; the SEC_TYPE tag is read only if market is null.
   */
  public String getSecType() { return market != null ? market.getCode() : FieldTags.SEC_TYPE.raw(committedSnapshot); }
  public String getMultiplier() { return FieldTags.MULTIPLIER.raw(committedSnapshot); }
  public String getContractMonth() { return FieldTags.CONTRACT_MONTH.raw(committedSnapshot); }
  public String getSide() { return FieldTags.SIDE.raw(committedSnapshot); }
  public String getVariation() { return FieldTags.CONDITIONS.raw(committedSnapshot); }
  public String getTimeInForce() { return FieldTags.TIME_IN_FORCE.raw(committedSnapshot); }
  public String getOcaGroup() { return FieldTags.OCA_GROUP.raw(committedSnapshot); }
  public String getAlgoStrategy() { return FieldTags.ALGO_STRATEGY.raw(committedSnapshot); }
  public String getClientId() { return FieldTags.CLIENT_ID.raw(committedSnapshot); }
  public String getStatus() { return FieldTags.STATUS.raw(committedSnapshot); }
  public String getPortfolio() { return FieldTags.PORTFOLIO.raw(committedSnapshot); }
  public String getFinancialAdvisor() { return FieldTags.ALLOCATION.raw(committedSnapshot); }
  public String getAttachedOrder() { return FieldTags.ORDER_ID.raw(committedSnapshot); }
  public String getConditionList() { return FieldTags.CONDITIONS.raw(committedSnapshot); }
  /**
   * setOrderId and setAttachedOrder both store under ORDER_ID, so the later call decides what
   * getAttachedOrder returns.
   */
  public void setOrderId(Long orderId) { store(FieldTags.ORDER_ID, orderId); }
  public void setAccount(String account) { store(FieldTags.ACCOUNT, account); }
  public void setAllocation(String allocation) { store(FieldTags.ALLOCATION, allocation); }
  public void setAttachedOrder(String attachedOrder) { store(FieldTags.ORDER_ID, attachedOrder); }
  public void setStatusText(String statusText) { store(FieldTags.STATUS_TEXT, statusText); }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  /**
   * Returns the raw cache field, which is null after reset.
   */
  public StudyCapabilities getInstrument() { return cache; }
  public SecType getOrderType() { return market; }
  public ContractDescriptor getDescriptorInfo() { return account; }
  public InstrumentDetails getSecurity() { return security; }
  public InstrumentDetails getPositionDetails() { return position; }
  public void setPosition(InstrumentDetails position) { this.position = position; }
  /**
   * Returns a new empty builder on each call, not state held by this object.
   */
  public MarketDataChanges getRequestState() { return newUpdateBuilder(); }
}
