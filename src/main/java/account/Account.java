package account;

import account.AllocationDetailsHolder.AllocationType;
import control.AllowedFeatures;
import control.Control;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.MessageUtils;

import java.util.Collections;
import java.util.List;

/**
 * An account entry with its allocation ID, account code, allocation type and state flags.
 */
public class Account {

    /**
     * Its allocation ID is Integer.MAX_VALUE as text ("2147483647"). Since equals compares
     * allocation and account IDs, isAllAccount only matches accounts built with these values.
     * Outside internal builds the name is wrapped in angle brackets.
     */
    public static final Account ALL_ACCOUNT = AllowedFeatures.isInternalBuild() ? new Account(UiStrings.get(UiStrings.ALL).toUpperCase(), String.valueOf(Integer.MAX_VALUE)) : new Account("<"+UiStrings.get(UiStrings.ALL).toUpperCase()+">", String.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Must not be null, because hashCode and getFullName dereference it.
     */
    /** No account chosen: the placeholder of the account pickers (empty id and code). */
    public static final Account NONE = new Account("", "", null, "");
    /** The key of the allocation requests that are not for one account (groups, profiles). */
    public static final Account GLOBAL = new Account("GLOBAL", "GLOBAL", null, "GLOBAL");

    public static boolean isGlobal(final Account account) {
        return GLOBAL.equals(account);
    }

    public final String accountId;
    public final String name;
    public final String accountCode;
    public final String allocationId;
    public boolean defaultAccount;
    public boolean pending;
    public AllocationProperties accountDetails;
    public AllocationDetailsHolder.AllocationType allocationType = AllocationDetailsHolder.AllocationType.UNKNOWN;

    public Account(String accountId, final String allocationId) {
        this(accountId, accountId, allocationId, null);
    }

    /**
     * the account code defaults to the account ID when empty
     */
    public Account(String accountId, final String name, final String allocationId, final String accountCode) {
        super();
        this.accountId = accountId;
        this.name = name;
        this.allocationId = allocationId;

        // The account code defaults to accountId when empty, so it is empty only when accountId is
        // too.
        if (CoreUtils.isEmpty(accountCode)) {
            this.accountCode = accountId;
        } else {
            this.accountCode = accountCode;
        }
    }

    public static boolean isAccountTypeAccount(final Account account) {
        return account != null && account.isAccountAllocationType();
    }

    public static boolean isGroupAllocation(final Account account) {
        return account != null && account.isAllGroup();
    }

    /**
     * resolves the given account and returns whether it can trade now
     */
    public static boolean isTradeable(Account account) {
        Account realAcount = resolveAccount(account);
        return realAcount != null && realAcount.isTradeableNow();
    }

    public static boolean isTradeableById(final String accountId) {
        Account realAccount = resolveAccountById(accountId);
        return realAccount != null && realAccount.isTradeableNow();
    }

    public static boolean isTradeableAfterFallback(Account account) {
        Account realAcount = resolveForOrders(account);
        return realAcount != null && realAcount.isTradeableNow();
    }

    public static boolean isTradeableManualOrder(String accountId) {
        Account realAcount = findManualOrderAccount(accountId);
        return realAcount != null && realAcount.isTradeableNow();
    }

    /** No account, or one that is not valid (isValid). */
    public static boolean isInvalid(final Account account) {
        return account == null || !account.isValid();
    }

    public static boolean isNullOrAllAccount(final Account account) {
        return account == null || isAllAccount(account);
    }

    public static boolean isAllAccount(final Account account) {
        return account != null && CoreUtils.objectsEqual(account, Account.ALL_ACCOUNT);
    }

    public static boolean isAllCode(String accountId) {
        return MessageUtils.equalsIgnoreCaseSafe(accountId, "ALL"); //$NON-NLS-1$
    }

    /**
     * returns the given account if it is the default one, not a group or model, or flagged;
     * otherwise the first account
     * @param account account to resolve
     */
    public static Account resolveAccount(Account account) {
        // Returns the account itself when it is non-null and is the default, not a group or model,
        // or flagged. A null account, or an unflagged non-default group or model, falls back to
        // the first account, which may be null.
        if ((account != null && account.isDefaultAccount()) || (account != null && (!account.isGroupOrModelType() || account.isFlagged()))) {
            return account;
        } else {
            return AllocationDataHolder.getFirstAccount();
        }
    }

    public static Account resolveAccountById(String accountId) {
        // An empty ID returns the current account without resolving it.
        if (CoreUtils.isEmpty(accountId)) {
            return Control.getInstance().getCurrentAccount();
        }
        return resolveAccount(AllocationDataHolder.findAccountByIdOrName(accountId));
    }

    /***
     * resolve the account to use for placing orders<br>
     * an account that is not of the account allocation type, not 'All', not flagged and not the default one
     * is replaced by the first account, if there is one
     * @param account
     * @return account to use for regular orders (not combo orders)
     */
    public static Account resolveForOrders(final Account account) {
        if (account == null) {
            return null;
        }

        // The account is replaced only when a first account exists; otherwise it is returned
        // unchanged.
        if (!account.isAccountAllocationType() && !isAllAccount(account) && !account.isFlagged() && !account.isDefaultAccount()) {
            final Account firstAccount = AllocationDataHolder.getFirstAccount();
            if (firstAccount != null) {
                return firstAccount;
            }
        }
        return account;
    }

    public static Account findManualOrderAccount(String accountId) {
        Account selectedAccount = AllocationDataHolder.findAccountInHolders(accountId);

        // The fallback account still passes through resolveForOrders below.
        if (selectedAccount == null) {
            //not found: fall back to the first account
            selectedAccount = AllocationDataHolder.getFirstAccount();
            if (selectedAccount != null) {
                MessageUtils.logInfo(String.format("Account.getManualOrderTimeAccount: didn't find %s ,using master  %s", accountId, selectedAccount)); //$NON-NLS-1$
            } else {
                MessageUtils.logInfo(String.format("Account.getManualOrderTimeAccount: didn't find %s", accountId)); //$NON-NLS-1$
            }
        }
        return resolveForOrders(selectedAccount);
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    public boolean isModelAccount() {
        return allocationType == AllocationType.MODEL;
    }

    public boolean isTradingEnabled() {
        // && binds first, so with the enforce setting on, every account counts as trading-enabled,
        // even one without details.
        return accountDetails != null && accountDetails.hasBit1() || AllowedFeatures.enforceOatsAccountsSetting.isOn();
    }

    public boolean isPending() {
        return pending;
    }

    public boolean hasRestriction() {
        return accountDetails != null && accountDetails.hasBit2();
    }

    public String getName() {
        return name;
    }

    public void setAccountDetails(AllocationProperties detailsMap) {
        accountDetails = detailsMap;
    }

    public void setDefaultAccount(boolean def) {
        defaultAccount = def;
    }

    public void setPending(boolean isPening) {
        this.pending = isPening;
    }

    /**
     * @return a list of Accounts linked to this one via the allocation structure
     * or an empty list if none
     */public List<Account> getLinkedAccounts() {
        AllocationDataHolder alloc = Control.getInstance().getAllocationHolder();
        return alloc != null ? alloc.getChildAccounts(this) : Collections.emptyList();
    }

    /**
     * @return a list of models linked to this one via the allocation structure
     * or an empty list if none
     */public List<Account> getLinkedModels() {
        AllocationDataHolder alloc = Control.getInstance().getAllocationHolder();
        return alloc != null ? alloc.getModelAccounts(this) : Collections.emptyList();
    }

    public boolean isSubscribed() {
        return accountDetails != null && accountDetails.hasFlag16();
    }

    public boolean isManaged() {
        return accountDetails != null && accountDetails.hasFlag4();
    }

    public boolean hasFlag8() {
        return accountDetails != null && accountDetails.hasFlag8();
    }

    /**
     * A restriction (bit 2) blocks trading even when trading is enabled.
     */
    public boolean isTradeableNow() {
        return isTradingEnabled() && !hasRestriction();
    }

    public boolean isPermittedWhenRequired() {
        // When that feature is off, every account is permitted.
        if (AllowedFeatures.isIgnoreFxPortfolioEnabled()) {
            return accountDetails != null && accountDetails.hasBit16();
        }
        return true;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public void setAllocationType(AllocationType allocationType) {
        this.allocationType = allocationType;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public String getCodeOrId() {
        return !CoreUtils.isEmpty(accountCode) ? accountCode : accountId;
    }

    /**
     * Prefers the allocation ID, e.g. "12" over "U1".
     */
    public String getDisplayName() {
        return !CoreUtils.isEmpty(allocationId) ? allocationId : accountId;
    }

    public String getAllocationId() {
        return allocationId;
    }

    public AllocationProperties getAccountDetails() {
        return accountDetails;
    }

    /** The account's details for the account checks; null until the server sent its properties. */
    public AccountDetails getDetails() {
        return accountDetails != null ? new AccountDetails(this) : null;
    }

    /**
     * One account is chosen (not All, a group or a model), it is active and it trades now: the account-checked
     * actions (close all positions) work on it; otherwise the user is asked to select an account.
     */
    public static boolean isEligible(Account account) {
        return account != null && account.isSelectable() && account.isTradeableNow();
    }

    public String getLabel() {
        return isAllGroup() ? UiStrings.get(UiStrings.ALL_GROUP) : getName();
    }

    public String getFullName() {
        // Gives e.g. "U1/Main" when the ID and name differ, otherwise just the name.
        return accountId.equals(name) ? name : accountId + "/" + name; //$NON-NLS-1$
    }

    public boolean isFlagged() {
        return accountDetails != null && (accountDetails.hasBit1() || accountDetails.hasBit2());
    }

    public boolean isPartOfAllocation() {
        AllocationDataHolder alloc = Control.getInstance().getAllocationHolder();
        return alloc != null && alloc.hasChildAccounts(this);
    }

    public boolean hasDetailFlag() {
        return accountDetails != null && accountDetails.hasFlag2();
    }

    public boolean isAllocatable() {
        return Control.getInstance().getCacheManager().isAllocationEnabled() && (isPartOfAllocation() || hasDetailFlag());
    }

    public boolean isNotifiable() {
        AllocationDataHolder alloc = Control.getInstance().getAllocationHolder();
        return alloc != null && alloc.isNotifiable(this);
    }

    public boolean isAccountAllocationType() {
        return allocationType == AllocationType.ACCOUNT;
    }

    public boolean isGroupLike() {
        // hasAllName ignores the type, so any account named "ALL", in any case, is group-like.
        return isAllGroup() || hasAllName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Account account = (Account) obj;
        // When this account has no allocation ID, only account IDs are compared.
        if (allocationId != null && !CoreUtils.stringsEqual(allocationId, account.allocationId)) {
            return false;
        }
        return CoreUtils.stringsEqual(accountId, account.accountId);
    }

    @Override
    public int hashCode() {
        // Only accountId is hashed. This stays consistent with equals, since accounts that are
        // equal always share an account ID.
        return accountId.hashCode();
    }

    @Override
    public String toString() {
        return "Account[" + //$NON-NLS-1$
                getFullName() + //
                (pending ? ", PENDING" : "") + //$NON-NLS-1$ //$NON-NLS-2$
                (allocationId != null ? ", alloc ID=" + allocationId : "") + //$NON-NLS-1$ //$NON-NLS-2$
                "," + allocationType.shortCode() + //$NON-NLS-1$
                " , account Code=" + accountCode + //$NON-NLS-1$
                ']';
    }

    public String getId() {
        return accountId;
    }

    public String getCode() {
        return accountCode;
    }

    public AllocationType getType() {
        return allocationType;
    }

    public boolean isGroupAccount() {
        return isGroupType();
    }

    /** Set for the placeholder row of an allocation list (no name and no id). */
    public boolean placeholder;

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isPlaceholder() {
        return placeholder || NONE.equals(this);
    }

    /** The account is the placeholder row (null is not). */
    public static boolean isPlaceholder(Account account) {
        return account != null && account.isPlaceholder();
    }

    public static boolean isGroupAccount(Account account) {
        return account != null && account.isGroupAccount();
    }

    /** An account whose allocation type is not known. */
    public boolean isNoneType() {
        return allocationType == AllocationType.UNKNOWN;
    }

    /** Identifies the account across allocation lists: account id and allocation id. */
    public String getIdentity() {
        return accountId + "/" + allocationId;
    }

    /** The accounts under this one in the allocation structure. */
    public List<Account> getChildAccountsList() {
        return getLinkedAccounts();
    }

    public boolean hasSubAccounts() {
        return !getChildAccountsList().isEmpty();
    }

    public boolean isAllGroup() {
        return allocationType == AllocationType.GROUP && hasAllName();
    }

    public boolean hasAllName() {
        return isAllCode(name);
    }

    public boolean isGroupType() {
        return allocationType == AllocationType.GROUP;
    }

    public boolean isGroupOrModelType() {
        return allocationType == AllocationType.GROUP || allocationType == AllocationType.MODEL;
    }

    /** Another name of NONE: no account chosen. */
    public static final Account EMPTY = NONE;

    public static boolean isNone(final Account account) {
        return account == null || NONE.equals(account);
    }

    public static boolean isNullAccount(final Account account) {
        return isNone(account);
    }

    public static boolean isNullOrEmpty(final Account account) {
        return account == null || CoreUtils.isEmpty(account.accountId);
    }

    public static boolean isValid(final Account account) {
        return !isNullOrEmpty(account) && !account.isPlaceholder();
    }

    /** The account of the holders with this id or name, resolved as resolveAccount does. */
    public static Account parseAccount(String accountIdOrName) {
        return resolveAccount(AllocationDataHolder.findAccountByIdOrName(accountIdOrName));
    }

    public String accountId() {
        return accountId;
    }

    public String allocationId() {
        return allocationId;
    }

    public String displayName() {
        return getDisplayName();
    }

    /** The account name (Kotlin callers key per-account state by it). */
    public String accountName() {
        return getName();
    }

    public String getAccountNumber() {
        return accountId;
    }

    public String getAccountKey() {
        return accountId;
    }

    public String getKey() {
        return accountId;
    }

    public String getAlias() {
        return name;
    }

    public boolean isAll() {
        return isAllAccount(this);
    }

    public boolean isAllAccounts() {
        return isAllAccount(this);
    }

    public boolean isAccount() {
        return isAccountAllocationType();
    }

    public boolean isValid() {
        return isValid(this);
    }

    public boolean isRestricted() {
        return hasRestriction();
    }

    public boolean isTradeAllowed() {
        return isTradeableNow();
    }

    public List<Account> getSubAccounts() {
        return getLinkedAccounts();
    }

    /** The sub-accounts of this account have arrived (its SUB_ACCOUNTS request is Received). */
    public boolean isSubAccountDataLoaded() {
        AllocationDataRequestManager.DataRequest request = Control.getInstance().getAllocationHolder().getRequestManager()
                .findRequest(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, this, false);
        return request != null && request.state == AllocationDataRequestManager.RequestState.Received;
    }

    /** The sub-accounts can be asked for now: the request goes out only while connected. */
    public boolean canFetchSubAccountData() {
        return Control.getInstance().isConnected();
    }

    public List<Account> getSubModels() {
        return getLinkedModels();
    }

    public boolean hasSubModels() {
        return !getLinkedModels().isEmpty();
    }

    public boolean hasAllocation() {
        return isPartOfAllocation();
    }

    /** Marked as holding several accounts (flag 8, as UserAccountTypes' multiple-account bit). */
    public boolean isMultiple() {
        return hasFlag8();
    }

    /** The master account: the first account of the allocation holders. */
    public boolean isMaster() {
        return equals(AllocationDataHolder.getFirstAccount());
    }

    public List<Account> subAccounts() {
        return getSubAccounts();
    }

    public boolean isGroup() {
        return isGroupType();
    }

    public boolean isModel() {
        return isModelAccount();
    }

    /** No account set (null or NONE). */
    public static boolean isUnset(Account account) {
        return isNone(account);
    }

    /** A real account that is not pending approval (converter / close-currency screens load its data only then). */
    public boolean isActive() {
        return isValid() && !isPending();
    }

    public boolean isReady() {
        return isActive();
    }

    /** A single account a screen may work on (not a group or model). */
    public boolean isSelectable() {
        return isActive() && !isGroupOrModelType();
    }

    /** A screen that works on one account must have one picked first (this one is not selectable). */
    public boolean needsAccountSelection() {
        return !isSelectable();
    }

    /** Offered for orders: not pending and without a trading restriction (bit 2). */
    public boolean isEnabled() {
        return !isPending() && !hasRestriction();
    }

    /** Shown locked in the allocation lists: a trading restriction (bit 2) is on. */
    public boolean isLocked() {
        return hasRestriction();
    }

    /** The account stands for several (All, or an All group): screens list every account's recurring investments. */
    public boolean showsAllInvestments() {
        return isAll() || isGroupLike();
    }

    /** Account ids and names are masked on screen while privacy mode is enforced. */
    public static boolean isRestrictedName(String accountId) {
        return !CoreUtils.isEmpty(accountId) && app.shared.persistent.AppConfig.instance.shouldEnforcePrivacyMode();
    }

    /** The account's name is masked (privacy mode). */
    public boolean isHidden() {
        return isRestrictedName(accountId);
    }

    public boolean isNameHidden() {
        return isHidden();
    }

    /** The account is shown unmasked (privacy mode does not hide it). */
    public boolean isPrivacyUnmasked() {
        return !isHidden();
    }

    /** No account chosen in an order ticket (same as NONE). */
    public static final Account NOT_SELECTED = NONE;

    /** The entry the allocation lists add for chooser mode bit 0x80 (AllocationDataHolder.addNoneAccount). */
    public static final Account GROUP_ALLOCATION = NONE;

    /** Accounts under this one in the allocation structure (the sub-allocation choices). */
    public boolean hasAllocations() {
        return hasSubAccounts();
    }

    public List<Account> allocations() {
        return getSubAccounts();
    }

    public static boolean isMultiAccount(Account account) {
        return account != null && account.isMultiple();
    }

    /**
     * Orders of allocatable (advisor allocation) accounts carry a manual order / cancel time, while
     * the "Allow manual order time" switch permits it.
     */
    public boolean isManualCancelTimeRequired() {
        return AllowedFeatures.manualOrderTimeSetting.isEnabled(isAllocatable());
    }

    public static boolean isManualCancelTime(Account account) {
        return account != null && account.isManualCancelTimeRequired();
    }

    /** The account with this id or name is an allocation account (isAllocatable). */
    public static boolean isAllocationAccount(String accountIdOrName) {
        Account account = AllocationDataHolder.findAccountByIdOrName(accountIdOrName);
        return account != null && account.isAllocatable();
    }

    // ---- per-account properties the account list names (AllocationDetailsHolder: the
    // FieldTags *_ACCOUNTS lists of account ids)
    public static final String CASH = "cash";
    public static final String FRACTIONAL = "fractional";
    public static final String DEMO = "demo";
    public static final String ADVISOR = "advisor";
    public static final String TAX_LOTS = "taxLots";
    public static final String DISCLAIMER = "disclaimer";
    public static final String CYNEFEN = "cynefen";
    public static final String SWAP = "swap";
    public static final String RECURRING = "recurring";

    private final java.util.Set<String> m_properties = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public void setProperty(String property, boolean on) {
        if (on) m_properties.add(property); else m_properties.remove(property);
    }

    public boolean hasProperty(String property) {
        return m_properties.contains(property);
    }

    public boolean isCashAccount() { return hasProperty(CASH); }

    public boolean isFractionalEnabled() { return hasProperty(FRACTIONAL); }

    public boolean isFractionalTradingEnabled() { return isFractionalEnabled(); }

    public boolean isTaxLotEligible() { return hasProperty(TAX_LOTS); }

    /** Orders of the account need the disclaimer accepted first (AlraFen dialog 91). */
    public boolean isDisclaimerRequired() { return hasProperty(DISCLAIMER); }

    public boolean isCyneFenAllowed() { return hasProperty(CYNEFEN); }

    public boolean isSwapAccount() { return hasProperty(SWAP); }

    /** Recurring investments are supported for the account. */
    public boolean isSupported() { return hasProperty(RECURRING); }

    /** The allocation id of a group / model, else the account id (what an account or allocation choice stores). */
    public String accountOrAllocId() { return CoreUtils.isNotEmpty(allocationId) ? allocationId : accountId; }

    /** The entity a totals-only portfolio subscription names: the account or its allocation. */
    public String getTotalsAccountId() { return accountOrAllocId(); }

    public static boolean isDemoAccount(Account account) { return account != null && account.hasProperty(DEMO); }

    public static boolean isAdvisorAccount(Account account) { return account != null && account.hasProperty(ADVISOR); }

}
