/*
 * Holds the accounts of one allocation type together with a map from each parent account to its
 * sub-allocation accounts, and finds, filters and updates them. The settings-store constructor
 * parses the type, the account list, the pending ids and the per-account property lists, then
 * calls initialize. initialize stamps each account with the holder's type, applies the display
 * properties and marks pending accounts. The external flag skips all of that stamping, so accounts
 * passed in through fromAccountList keep their own state. Lookups match allocation id, name or
 * account id case-insensitively, and updatePendingStates flips pending flags to match a server
 * list and reports which accounts changed.
 */
package account;

import control.Control;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holder of the allocation details for an account<br>  
 */
public class AllocationDetailsHolder {

    /**
     * Each type has a wire character and a plural text code. The holder's toString prints the text
     * code, and Account.toString prints the character.
     */
    static public enum AllocationType {
        ALL('0', "all"),
        ACCOUNT('A', "accounts"),
        MODEL('M', "models"),
        GROUP('G', "groups"),
        PROFILE('P', "profiles"),
        UNKNOWN('-', "unknown"),
        ;
        private final String m_fullCode;
        private final char m_shortCode;

        /**
         * The Character argument is unboxed into the char field.
         */
        private AllocationType(Character shortCode, String fullCode) {
            m_shortCode = shortCode;
            m_fullCode =  fullCode;
        }

        /**
         * Only 'A', 'M', 'G' and 'P' map to their types; every other character, including ALL's
         * '0', gives UNKNOWN.
         */
        public static AllocationType getByShortCode(char shortCode) {
            switch (shortCode) {
            case 'A':
                return ACCOUNT;
            case 'M':
                return MODEL;
            case 'G':
                return GROUP;
            case 'P':
                return PROFILE;
            default:
                return UNKNOWN;
            }
        }

        public static String fullCodeOf(AllocationType type) {
            return type.m_fullCode;
        }

        public char shortCode() {
            return m_shortCode;
        }

        public String fullCode() {
            return m_fullCode;
        }

        /**
         * ALL and UNKNOWN both fall to the default, so they share the TYPE_OTHER label.
         */
        public String displayName() {
            switch (m_shortCode) {
            case 'A':
                return UiStrings.get(UiStrings.TYPE_ACCOUNT);
            case 'M':
                return UiStrings.get(UiStrings.TYPE_MODEL);
            case 'P':
                return UiStrings.get(UiStrings.TYPE_PROFILE);
            case 'G':
                return UiStrings.get(UiStrings.TYPE_GROUP);
            default:
                return UiStrings.get(UiStrings.TYPE_OTHER);
            }
        }

    }

    /**
     * ID compares the allocation id, NAME the account name, and ACCOUNT_ID the account id (see
     * findAccountIn).
     */
    public static enum SearchBy {
        ID, NAME, ACCOUNT_ID;
    }

    /**
     * Set by initialize or by the raw constructor; every lookup that checks the type reads it.
     */
    public AllocationType allocationType; //allocation type to which this object refers: applies to 'accounts' list
    public CopyOnWriteArrayList<Account> accounts;
    /**
     * The map is keyed by Account, so it relies on Account.equals and hashCode, which use the
     * account id plus the allocation id when the key has one.
     */
    public final Map<Account, CopyOnWriteArrayList<Account>> subAllocations = new ConcurrentHashMap<Account, CopyOnWriteArrayList<Account>>(); //sub-allocation accounts per parent account

    public AllocationDetailsHolder(CopyOnWriteArrayList<Account> accounts, List<Account> pendingAccounts, String allocIdToAccountMap) {
        this(accounts, pendingAccounts, allocIdToAccountMap, AllocationType.ACCOUNT, false);
    }

    @SuppressWarnings("nls")
    public AllocationDetailsHolder(CopyOnWriteArrayList<Account> accounts, List<Account> pendingAccounts, String allocIdToAccountMap, AllocationDetailsHolder.AllocationType allocType, boolean external) {
        // An empty id list is passed here, so pending is marked afterwards by Account equality
        // against the given objects rather than by allocation id. External holders skip this
        // marking.
        initialize(allocType, accounts, new ArrayList<String>(), allocIdToAccountMap, null, external);

        if (!MessageUtils.isEmptyCollection(pendingAccounts) && !external) {
            for (Account account : accounts) {
                if (pendingAccounts.contains(account)) {
                    account.setPending(true);
                }
            }
        }
    }

    public AllocationDetailsHolder(SettingsStore dto, String defaultAccaunt) {
        Character allocationType = FieldTags.ALLOCATION_TYPE.getValue(dto);
        // A missing type tag, or any character getByShortCode does not know, gives UNKNOWN. That
        // is logged, but the holder is still built, and isSearchable then reports false.
        AllocationType type = allocationType == null ? AllocationType.UNKNOWN : AllocationType.getByShortCode(allocationType.charValue());
        if (type == AllocationType.UNKNOWN) {
            MessageUtils.logError("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + allocationType);
        }
        String allocationDetails = FieldTags.ALLOCATION_DETAILS.getString(dto);
        // Hands the account ids, allocation details, default account and account codes to
        // AllocationDataHolder.parseAccounts.
        CopyOnWriteArrayList<Account> accounts = AllocationDataHolder.parseAccounts(FieldTags.ACCOUNTS.getString(dto), allocationDetails, defaultAccaunt, FieldTags.ACCOUNT_CODES.getString(dto));

        List<String> pendingAccounts = new ArrayList<>();
        String pendingAccountsStr = FieldTags.PENDING_ACCOUNTS.getString(dto);
        if (CoreUtils.isNotEmpty(pendingAccountsStr)) {
            // Pending ids are split on ';' and kept as strings. initialize later matches them
            // against each account's allocation id.
            for (String pendingAccountStr : pendingAccountsStr.split(";")) {
                try {
                    pendingAccounts.add(pendingAccountStr);
                } catch (Exception e) {
                    MessageUtils.logError("AllocationDetailsHolder.parseAllocationDetails: Alloc ID for Pending Account with wrong format=" + pendingAccountStr);
                }
            }
        }

        // Each FieldTags list switches one Account property, so these calls must run on the parsed
        // accounts before the holder is used.
        markAccounts(accounts, FieldTags.CASH_ACCOUNTS.getString(dto), Account.CASH);
        markAccounts(accounts, FieldTags.FRACTIONAL_ACCOUNTS.getString(dto), Account.FRACTIONAL);
        markAccounts(accounts, FieldTags.DEMO_ACCOUNTS.getString(dto), Account.DEMO);
        markAccounts(accounts, FieldTags.ADVISOR_ACCOUNTS.getString(dto), Account.ADVISOR);
        markAccounts(accounts, FieldTags.TAX_LOT_ACCOUNTS.getString(dto), Account.TAX_LOTS);
        markAccounts(accounts, FieldTags.DISCLAIMER_ACCOUNTS.getString(dto), Account.DISCLAIMER);
        markAccounts(accounts, FieldTags.CYNEFEN_ACCOUNTS.getString(dto), Account.CYNEFEN);
        markAccounts(accounts, FieldTags.SWAP_ACCOUNTS.getString(dto), Account.SWAP);
        markAccounts(accounts, FieldTags.RECURRING_ACCOUNTS.getString(dto), Account.RECURRING);

        String displayFormatString = FieldTags.ACCOUNT_PROPERTIES.getString(dto);
        // The group alias is read only for GROUP holders and is null for every other type.
        String properties = type == AllocationType.GROUP ? FieldTags.GROUP_ALIAS.getString(dto) : null;
        initialize(type, accounts, pendingAccounts, displayFormatString, properties, false);
    }

    /** Gives the property to the accounts whose id the ';'-separated list names. */
    private static void markAccounts(List<Account> accounts, String accountIds, String property) {
        // An empty or absent list leaves properties untouched. A non-empty list sets the property
        // on every account: on when the account is named and off otherwise. For example, "U1;U2"
        // over accounts U1 and U3 turns it on for U1 and off for U3. The match is exact,
        // case-sensitive and by account id.
        if (CoreUtils.isEmpty(accountIds)) {
            return;
        }
        List<String> ids = java.util.Arrays.asList(accountIds.split(";"));
        for (Account account : accounts) {
            account.setProperty(property, ids.contains(account.getAccountId()));
        }
    }

    /**
     * Stores the type and list as given, with no stamping, property or pending work.
     * filterAccounts uses it to wrap an already prepared subset.
     */
    public AllocationDetailsHolder(AllocationType allocType, CopyOnWriteArrayList<Account> resultAccounts) {
        allocationType = allocType;
        accounts = resultAccounts;
    }

    public static AllocationDetailsHolder fromAccountList(List<Account> accounts, AllocationType type) {
        // Passing external=true copies the list but leaves each account's type, properties and
        // pending flag as they were.
        return new AllocationDetailsHolder(new CopyOnWriteArrayList<Account>(accounts), null, null, type, true);
    }

    public static Account findAccountIn(String query, SearchBy searchBy, List<Account> accountsList) {
        // Returns the first match in list order. ID ignores accounts with an empty allocation id,
        // so an empty query cannot match them.
        for (Account a : accountsList) {
            String allocId = a.getAllocationId();

            if (searchBy == SearchBy.ID && CoreUtils.isNotEmpty(allocId) && MessageUtils.equalsIgnoreCaseSafe(allocId, query) || //
                    searchBy == SearchBy.NAME && MessageUtils.equalsIgnoreCaseSafe(a.getName(), query) || //
                    searchBy == SearchBy.ACCOUNT_ID && MessageUtils.equalsIgnoreCaseSafe(a.getAccountId(), query)) {
                return a;
            }
        }
        return null;
    }

    public List<Account> getAccountList() {
        return getAccounts();
    }

    /** The holder's accounts as the allocation chooser lists them (one row each). */
    public List<Account> getEntries() {
        return getAccounts();
    }

    public Account getFirstAccount() {
        List<Account> list = getAccounts();
        // A null or empty list gives null instead of throwing.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** Holders of a known allocation type are searched for accounts and sub-accounts. */
    public boolean isSearchable() {
        return allocationType != AllocationType.UNKNOWN;
    }

    public Account findInHolder(String query, SearchBy searchBy) {
        return findAccount(query, searchBy);
    }

    public Account findInSubAccounts(String query, SearchBy searchBy) {
        return findSubAccount(query, searchBy);
    }

    /** The account whose allocation id, account id or name is the value. */
    public Account findByValue(String value) {
        // Tries allocation id, then account id, then name; the first hit wins.
        Account account = findAccount(value, SearchBy.ID);
        if (account == null)
            account = findAccount(value, SearchBy.ACCOUNT_ID);
        if (account == null)
            account = findAccount(value, SearchBy.NAME);
        return account;
    }

    /** Marks the listed accounts pending (see updatePendingStates) and returns those that changed. */
    public List<Account> parsePending(String pendingAccounts) {
        return updatePendingStates(pendingAccounts);
    }

    public void addChildren(Account parent, List<Account> children) {
        addSubAllocations(parent, children);
    }

    public static AllocationDetailsHolder createHolder(List<Account> accounts, AllocationType type) {
        return fromAccountList(accounts, type);
    }

    public AllocationType getType() {
        return allocationType;
    }

    public AllocationDetailsHolder filter(List<String> requiredAccounts) {
        return filterAccounts(requiredAccounts);
    }

    public List<Account> getChildren(AllocationType requiredAllocType, Account masterAccount) {
        return getSubAccounts(requiredAllocType, masterAccount);
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void addSubAllocations(Account group, List<Account> allocations) {
        // For an existing parent, removeAll followed by addAll replaces entries equal to the new
        // ones and moves them to the end, while other entries stay. For example, [A, B] merged
        // with [B', C] becomes [A, B', C].
        CopyOnWriteArrayList<Account> subAccounts = subAllocations.get(group);
        if (subAccounts != null) {
            subAccounts.removeAll(allocations); //remove in case they've changed
            subAccounts.addAll(allocations);
        } else {
            subAllocations.put(group, new CopyOnWriteArrayList<Account>(allocations));
        }
    }

    /**
     * filter this {@code AllocationDetailsHolder} to return only those present in the given list
     * 
     * @param requiredAccounts allocation IDs, or account IDs for accounts without an allocation ID
     */
    @SuppressWarnings("cast")
    public AllocationDetailsHolder filterAccounts(List<String> requiredAccounts) {
        // A null or empty list returns this same holder, not a copy.
        if (MessageUtils.isEmptyCollection(requiredAccounts)) {
            return this;
        }
        List<Account> newAccounts = new LinkedList<Account>();

        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // Each account is keyed by its allocation id, or by its account id when it has none,
            // and then checked for an exact match in the list.
            String id = account.getAllocationId();
            if (CoreUtils.isEmpty(id)) {
                id = account.getAccountId();
            }
            if (requiredAccounts.contains(id)) {
                newAccounts.add(account);
            }
        }

        CopyOnWriteArrayList<Account> newAccountsArray = new CopyOnWriteArrayList<Account>(newAccounts);
        // The filtered holder keeps the type but starts with no sub-allocations and runs no
        // initialize step.
        return new AllocationDetailsHolder(allocationType, newAccountsArray);
    }

    public Account findAccountByAccountCode(String accountCode) {
        if (CoreUtils.isEmpty(accountCode)) {
            return null;
        }
        // The match is exact; an Account built without a code carries its account id as the code.
        for (Account account : accounts) {
            if (CoreUtils.stringsEqual(account.getAccountCode(), accountCode)) {
                return account;
            }
        }
        return null;
    }

    public Account findAccount(String query, SearchBy searchBy) {
        return findAccountIn(query, searchBy, accounts);
    }

    public Account findDefaultAccount() {
        // Returns the first account whose default flag is set, or null when none is.
        for (Account a : accounts) {
            if (a.isDefaultAccount()) {
                return a;
            }
        }
        return null;
    }

    public Account findSubAccount(String query, SearchBy searchBy) {
        // The parents are visited in the map's key order, which ConcurrentHashMap does not define.
        // If a query matches in several lists, which one is returned is not fixed.
        for (Account a : subAllocations.keySet()) {
            Account subAccount = findAccountIn(query, searchBy, subAllocations.get(a));
            if (subAccount != null) {
                return subAccount;
            }
        }
        return null;
    }

    /**
     * @return all sub-allocation accounts
     */
    public List<Account> getAllSubAccounts() {
        // Passing null collects every sub-account of every parent, and an account listed under two
        // parents appears twice.
        List<Account> subAccounts = getAccountsOfType(null);
        return subAccounts;
    }

    public List<Account> getSubAccounts(AllocationType requiredAllocType, Account masterAccount) {
        List<Account> subAccounts = new ArrayList<Account>(1);
        // A null master or a parent with no entry gives an empty list. Only exact type matches are
        // kept.
        if (masterAccount == null) {
            return subAccounts;
        }
        CopyOnWriteArrayList<Account> subAllocs = subAllocations.get(masterAccount);
        if (!MessageUtils.isEmptyCollection(subAllocs)) {
            for (Account a : subAllocs) {
                if (a.getAllocationType() == requiredAllocType) {
                    subAccounts.add(a);
                }
            }
        }
        return subAccounts;
    }

    public List<Account> getAccountsOfType(AllocationType requiredAllocType) {
        List<Account> subAccounts = new ArrayList<Account>(1);

        // The loop variable shadows the accounts field; it walks each parent's sub-allocation
        // list.
        for (List<Account> accounts : subAllocations.values()) {
            if (requiredAllocType == null) {
                subAccounts.addAll(accounts);
            } else {
                for (Account a : accounts) {
                    if (a.getAllocationType() == requiredAllocType) {
                        subAccounts.add(a);
                    }
                }
            }
        }

        return subAccounts;
    }

    public boolean hasSubAllocations() {
        return !CoreUtils.isEmptyMap(subAllocations);
    }

    /**
     * Declared final so the constructors can call it without an override running on a half-built
     * object. Accounts with a null allocation id are never marked pending here, and flags that are
     * already set are not cleared.
     */
    public final void initialize(AllocationType allocType, CopyOnWriteArrayList<Account> accounts, List<String> pendingAccountsIds, String propertiesMap, String propertiesGroupAlias, boolean external) {
        this.allocationType = allocType;
        this.accounts = accounts;

        if (!external) {
            for (Account account : accounts) {
                account.setAllocationType(allocType);
            }

            if (!CoreUtils.isEmpty(propertiesMap)) {
                AllocationProperties.applyProperties(this.accounts, propertiesMap, propertiesGroupAlias);
            }

            if (!MessageUtils.isEmptyCollection(pendingAccountsIds)) {
                for (Account account : this.accounts) {
                    String allocationId = account.getAllocationId();
                    if (allocationId != null && pendingAccountsIds.contains(allocationId)) {
                        account.setPending(true);
                    }
                }
            }
        }
    }

    /**
     * Updates the pending state of the accounts from the given list of pending accounts.
     * 
     * @param accountListString string list with allocations IDs of pending accounts 
     * @return list of changed accounts
     */
    public List<Account> updatePendingStates(String accountListString) {
        List<Account> changedAccounts = new ArrayList<Account>();
        // In numeric mode, ids are compared as normalized integer strings against allocation ids;
        // in the other mode, the list is parsed into Account objects and compared with
        // Account.equals.
        if (Control.getInstance().getCacheManager().usesNumericAllocationIds()) {
            List<String> pendingAllocationsIds = new ArrayList<String>();

            for (String pendingAccountStr : accountListString.split(";")) {
                try {
                    // Parsing and re-formatting normalizes the ids, so "007" becomes "7". An entry
                    // that does not parse is logged and skipped.
                    pendingAllocationsIds.add(String.valueOf(Integer.parseInt(pendingAccountStr)));
                } catch (Exception e) {
                    MessageUtils.logError("AllocationDetailsHolder.parseAlocationDetails: Alloc ID for Pending Account with wrong format=" + pendingAccountStr);
                }
            }

            // If the list is not empty but no entry parses, no account changes state in this mode.
            // Like the other branch, an empty list clears every pending flag.
            if (CoreUtils.isEmpty(accountListString) || !MessageUtils.isEmptyCollection(pendingAllocationsIds)) {
                // For example, with allocation ids 7 (pending) and 8 (ready) and the list "8", 7
                // becomes ready and 8 becomes pending, and both are returned.
                for (Account account : accounts) {
                    if (account.isPending() && !pendingAllocationsIds.contains(account.getAllocationId())) {
                        MessageUtils.logWithFlag(String.format("Account '%s' state changed: from PENDING to READY", account.getDisplayName()), true);
                        account.setPending(false);
                        changedAccounts.add(account);
                    } else if (!account.isPending() && pendingAllocationsIds.contains(account.getAllocationId())) {
                        // The switch to pending is logged at error level, while the switch back to
                        // ready goes through logWithFlag.
                        MessageUtils.logError(String.format("Account '%s' state changed: from READY to PENDING", account.getDisplayName()));
                        account.setPending(true);
                        changedAccounts.add(account);
                    }
                }
            }
        } else {
            // The list goes through the same parseAccounts as the constructor, with no details,
            // default or codes.
            List<Account> pendingAccounts = AllocationDataHolder.parseAccounts(accountListString, null, null, null);
            for (Account account : accounts) {
                if (account.isPending() && !pendingAccounts.contains(account)) {
                    MessageUtils.logWithFlag(String.format("Account '%s' state changed: from PENDING to READY", account.getDisplayName()), true);
                    account.setPending(false);
                    changedAccounts.add(account);
                } else if (!account.isPending() && pendingAccounts.contains(account)) {
                    MessageUtils.logError(String.format("Account '%s' state changed: from READY to PENDING", account.getDisplayName()));
                    account.setPending(true);
                    changedAccounts.add(account);
                }
            }
        }
        return changedAccounts;
    }

    /**
     * @return the subAllocations
     */public Map<Account, CopyOnWriteArrayList<Account>> getSubAllocationMap() {
        return subAllocations;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    /** {@inheritDoc} */
    @SuppressWarnings({
        "nls",
        "boxing",
        "LII_LIST_INDEXED_ITERATING"
    })
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        // The output is "Type=<full code>:" followed by the account list and then one line per
        // parent with its sub-allocations.
        buff.append("Type=").append(AllocationType.fullCodeOf(allocationType)).append(':');

        if (!MessageUtils.isEmptyCollection(accounts)) {
            buff.append(accounts);
        }

        if (!CoreUtils.isEmptyMap(subAllocations)) {
            buff.append("\n").append(allocationType.fullCode()).append("Sub-allocations:");
            for (Account group : subAllocations.keySet()) {
                buff.append("\n").append(group).append("=").append(subAllocations.get(group));
            }
        }
        return buff.toString();
    }

}
