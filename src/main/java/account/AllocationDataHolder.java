/*
 * Keeps the allocation data of a login: detail holders grouped by allocation type, the allowed
 * types, a cache of the ACCOUNT allocation's accounts, pending accounts, and the default and
 * preferred accounts. The message constructor turns tags and repeating groups into detail holders,
 * and mergeFrom folds such parsed holders into a holder that already exists. The static finders
 * and list builders never read the instance they are called on; they read the session holder from
 * Control.getInstance().getAllocationHolder(). All lists are CopyOnWriteArrayList, so each
 * iteration sees a snapshot while merges or clear change them. clear and scheduleCleanUp empty the
 * state on logout or disconnect.
 */
package account;

import shared.app.ListUtil;

import account.AllocationDetailsHolder.AllocationType;
import account.AllocationDetailsHolder.SearchBy;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;
import control.Control;
import control.UserAccountTypes;

import text.CoreUtils;

import fix.tag.FieldTags;
import fix.tag.StringTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;
import fix.message.TagValue;

import app.shared.account.ExpandableAllocationDisplayMode;
import shared.app.WorkerThreadManager;

import utils.MessageUtils;

/**
 * Dao object for Account Allocation data
 */
public class AllocationDataHolder {
    
    /**
     * Record separator used to split account codes in parseAccounts, and the one getSeparator
     * returns in FIX format.
     */
    public static final String separator = FixUtils.recordSeparator;
    /**
     * One detail holder per parsed allocation group, kept in arrival order; getAllocationsOfType
     * selects from it by exact type, and mergeHolder merges into the first holder of a matching
     * type.
     */
    public final List<AllocationDetailsHolder> allocations = new CopyOnWriteArrayList<>();
    /**
     * Types that filterAllocations and getVisibleAllocations let through when no filter is given;
     * ALL lets every type through.
     */
    public final List<AllocationType> allowedTypes = new CopyOnWriteArrayList<>();
    // cached accounts of the ACCOUNT allocation, returned by getAccounts
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by setPendingAccounts; clear empties it only for CLEAN_ON_LOGOUT.
     */
    public final List<Account> pendingAccounts = new CopyOnWriteArrayList<>();
    /**
     * Read from tag 35 by the message constructor and null in the empty one; mergeFrom uses an
     * incoming holder's value to decide how to merge it.
     */
    public final String name;
    /**
     * mergeFrom uses an incoming holder's value as the id of the parent account that the received
     * accounts belong under.
     */
    public final String externalId;
    /**
     * Only the empty constructor creates one; holders parsed from a message keep null, which is
     * why mergeFrom checks it before use.
     */
    public final AllocationDataRequestManager requestManager;
    /**
     * Not final: mergeFrom replaces it when the incoming holder's owner id has text.
     */
    public String ownerId;
    /**
     * Set by the constructor from the first suitable account; mergeFrom copies it only on the
     * first merge into an empty holder.
     */
    public Account defaultAccount;
    /**
     * Resolved from the PREFERRED_ACCOUNT tag in the constructor; null when the tag is empty.
     */
    public Account preferredAccount;

    /**
     * Initialize empty object
     */
    public AllocationDataHolder() {
        // The empty holder has no name or external id and holds no data until mergeFrom or
        // mergeHolder adds some.
        name = null;
        externalId = null;
        requestManager = new AllocationDataRequestManager();
        ownerId = null;
    }

    /**
     * Initialize object with data received in the message
     */
    @SuppressWarnings("unchecked")
    public AllocationDataHolder(ActionContext actionContext) {
        // Parsed holders carry no request manager; only the holder they are merged into keeps one.
        requestManager = null;

        SettingsStore message = actionContext.getSettings();

        name = StringTag.readString(message, 35);
        externalId = FieldTags.EXTERNAL_ID.get(message);
        ownerId = FieldTags.OWNER_ID.get(message);

        // Entries are comma-separated and only the first character of each is looked up; an
        // unknown code is logged and skipped, so the list may stay empty.
        String allowedTypeStr = message.getString(FieldTags.ALLOWED_TYPES.getTagNumber());
        if (!CoreUtils.isEmpty(allowedTypeStr)) {
            for (String typeStr : allowedTypeStr.split(",")) {
                AllocationType type = AllocationType.getByShortCode(typeStr.charAt(0));
                if (type != null) {
                    allowedTypes.add(type);
                } else {
                    MessageUtils.logError("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + typeStr);
                }
            }
        } else {
            // A missing or empty tag allows every type, so filterAllocations and
            // getVisibleAllocations take every holder when no filter is given.
            allowedTypes.add(AllocationType.ALL);
        }

        // Each ACCOUNT_ALLOCATION repeating group in the options is copied into its own
        // SettingsStore by toMessage and becomes one detail holder.
        List<List<TagValue>> allocationsRepeating = MessageUtil.getGroups(new int[]{ FieldTags.ACCOUNT_ALLOCATION.getTagNumber()}, actionContext.getOptions(), false);
        // The same ACCOUNT_VALUES string goes to every detail holder and, on the plain-list path,
        // to parseAccounts as its third argument.
        String lastAccountValueString = FieldTags.ACCOUNT_VALUES.read(message);
        UserAccountTypes userTypes = new UserAccountTypes();
        userTypes.parseFlags(FieldTags.USER_FLAGS.read(actionContext.getSettings()));
        // The default is the first account of the first group that has accounts. In internal
        // builds, for financial advisor users, a candidate whose isNoneType() is false is logged
        // and passed over, and the next group is probed.
        Account defaultAccountProbe = null;
        for (List<TagValue> repeatingGroup : allocationsRepeating) {
            SettingsStore messagePart = toMessage(repeatingGroup);
            AllocationDetailsHolder details = new AllocationDetailsHolder(messagePart, lastAccountValueString);

            if (defaultAccountProbe == null && !MessageUtils.isEmptyCollection(details.getAccounts())) {
                Account nextAccount = details.getAccounts().get(0);
                if (AllowedFeatures.isInternalBuild() && userTypes.isFinancialAdvisor() && !nextAccount.isNoneType()) {
                    MessageUtils.logWarning(String.format("AllocationDataHolder() ignored default acc %s since NONE-account type.", nextAccount));
                } else {
                    defaultAccountProbe = nextAccount;
                }
            }
            // Every group is stored, whether or not it supplied the default.
            allocations.add(details);
        }

        // without repeating groups the accounts come as plain lists
        if (allocationsRepeating.isEmpty()) {
            // parse accounts list
            String accountIdsString = FieldTags.ACCOUNTS.read(message);
            // Account entries are split on ';' and paired by index with ACCOUNT_CODES;
            // parseAccounts drops all codes when the two counts differ.
            CopyOnWriteArrayList<Account> accountsList = parseAccounts(accountIdsString, null, lastAccountValueString,
                FieldTags.ACCOUNT_CODES.read(message));

            String accountNamesString = FieldTags.ACCOUNT_NAMES.read(message);
            // ACCOUNT_NAMES is parsed the same way but without codes, giving a second account list
            // for the single plain-list holder.
            CopyOnWriteArrayList<Account> accountNames = parseAccounts(accountNamesString, null, lastAccountValueString, null);
            String modelId = FieldTags.MODEL_ACCOUNTS.read(message);

            // On this path exactly one detail holder is added, built from both lists and the
            // MODEL_ACCOUNTS value.
            allocations.add(new AllocationDetailsHolder(accountsList, accountNames, modelId));

            // With no groups, the default falls back to the first plain-list account.
            if (defaultAccountProbe == null && !MessageUtils.isEmptyCollection(accountsList)) {
                defaultAccountProbe = accountsList.get(0);
            }
        }

        // Runs after both branches so the cache sees every holder; it takes the unfiltered
        // accounts of the first ACCOUNT-type holder only.
        accounts.addAll(getAccountAllocationAccounts(null));

        // When no candidate was found, defaultAccount keeps its field default of null.
        if (defaultAccountProbe != null) {
            defaultAccount = defaultAccountProbe;
        }

        String preferredStr = FieldTags.PREFERRED_ACCOUNT.get(message);
        if (!CoreUtils.isEmpty(preferredStr)) {
            // The lookup goes through this holder's allocations first and then the Control's
            // current holder.
            preferredAccount = findByValue(allocations, preferredStr);
            // This holder's lists are searched first because it is not yet the session holder that
            // findAccountInHolders reads.
            if (preferredAccount == null) {
                preferredAccount = findAccountInHolders(preferredStr);
            }
        } else {
            preferredAccount = null;
        }
    }

    // returns the stored account or a new, not cached account built from the given string
    public static Account findAccount(String accountStr, SearchBy searchBy) {
        if (CoreUtils.isEmpty(accountStr)) {
            return null;
        }

        if (MessageUtils.equalsIgnoreCaseSafe(Account.NONE.getCode(), accountStr)) {
            return Account.NONE;
        }

        Account account = findAccountBy(accountStr, searchBy);
        if (account == null) {
            account = new Account(accountStr, accountStr);
        }

        return account;
    }

    /**
     * Holders that report isSearchable() false are skipped; within the rest, the first account
     * whose getId() equals the code, ignoring case, wins, in holder order and then list order.
     */
    public static Account findAccountByCode(String code) {
        List<AllocationDetailsHolder> holders = getControl().getAllocationHolder().getAllocationHolders();
        for (AllocationDetailsHolder h : holders) {
            if (!h.isSearchable()) {
                continue;
            }

            for (Account a : h.getAccountList()) {
                if (MessageUtils.equalsIgnoreCaseSafe(a.getId(), code)) {
                    return a;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first non-null getFirstAccount() of the session holder's allocations in order,
     * or null when there is no session holder or every holder returns null.
     */
    public static Account getFirstAccount() {
        AllocationDataHolder allocationHolder = getControl().getAllocationHolder();
        if (allocationHolder == null) {
            return null;
        }

        // searching and returning the first the account
        for (AllocationDetailsHolder holder : allocationHolder.getAllocationHolders()) {
            Account account = holder.getFirstAccount();
            if (account != null) {
                return account;
            }
        }

        return null;
    }

    /**
     * Same as getFilteredAllocations with no filter, so every holder's accounts count.
     */
    public static List<Account> getAllocations(long mode) {
        return getFilteredAllocations(mode, null);
    }

    /** The allocation list of the mode limited to the given accounts (getFilteredAllocations). */
    public static List<Account> getAccounts(long mode, List<String> accounts) {
        return getFilteredAllocations(mode, accounts);
    }

    /**
     * The base list comes from the first set bit checked in the order 2, 4, 8, 0x100, and
     * otherwise from the visible allocations. Bits 0x10, 0x80 and 0x40 then post-process it in
     * that order. For example, mode 0x86 has both 2 and 4 set; bit 2 wins, giving the cached
     * ACCOUNT accounts, and NONE is appended if the list is non-empty.
     */
    public static List<Account> getFilteredAllocations(long mode, List<String> accountTypes) {
        List<Account> allAccounts = new ArrayList<>();

        AllocationDataHolder allocationHolder = getControl().getAllocationHolder();

        // creating all possible accounts list: accounts, accounts + group, accounts + model, accounts + group + model etc.
        if ((mode & 2L) == 2L) {
            allAccounts.addAll(allocationHolder.getFilteredAccounts(accountTypes));
        } else if ((mode & 4L) == 4L) {
            allAccounts.addAll(allocationHolder.getAllocationsWithGroup(accountTypes));
        } else if ((mode & 8L) == 8L) {
            allAccounts.addAll(allocationHolder.getNonGroupAllocations(accountTypes));
        } else if ((mode & 0x100L) == 0x100L) {
            allAccounts.addAll(allocationHolder.getAccountAndModelAllocations(accountTypes));
        } else {
            allAccounts.addAll(allocationHolder.getVisibleAllocations(accountTypes));
        }

        // Drops at most one placeholder, and only while the subscription store is non-empty.
        if ((mode & 0x10L) == 0x10L) {
            removeAccountIfRequired(allAccounts);
        }

        // Appended after the removal, so NONE lands at the end of a non-empty list.
        if ((mode & 0x80L) == 0x80L) {
            addNoneAccount(allAccounts);
        }

        // Appended last without checking what the list already holds, so with bit 2 the same
        // accounts can appear twice.
        if ((mode & 0x40L) == 0x40L) {
            addMatchingAccounts(allAccounts, accountTypes);
        }

        return allAccounts;
    }

    /**
     * Depth-first: all direct ACCOUNT children come first, then the subtree of each child in turn,
     * then linkedTo's MODEL children. For P with children C1 and C2, where C1 has child D, the
     * result is [C1, C2, D, models of C1, models of P]. A null linkedTo gives an empty list.
     */
    public static List<Account> getSubAccounts(Account linkedTo) {
        AllocationDataHolder allocationHolder = getControl().getAllocationHolder();
        List<Account> result = new ArrayList<>();

        List<Account> subAccounts = new ArrayList<>(allocationHolder.getChildAccounts(linkedTo));
        result.addAll(subAccounts);
        for (Account childAccount : subAccounts) {
            result.addAll(getSubAccounts(childAccount));
        }

        List<Account> modelAccounts = allocationHolder.getModelAccounts(linkedTo);
        if (!MessageUtils.isEmptyCollection(modelAccounts)) {
            result.addAll(modelAccounts);
        }

        return result;
    }

    /**
     * Subtree of Control's current account, built as in getSubAccounts.
     */
    public static List<Account> getAllSubAccounts() {
        return getSubAccounts(getControl().getCurrentAccount());
    }

    /**
     * Copies a group's tag/value pairs into a new store so AllocationDetailsHolder can read the
     * group like a message.
     */
    public static SettingsStore toMessage(List<TagValue> repeatingGroup) {
        SettingsStore message = new SettingsStore();

        for (TagValue tv : repeatingGroup) {
            message.put(tv.getKey(), tv.getValue());
        }

        return message;
    }

    /**
     * Only the first ACCOUNT-type holder of the session holder is used. With no filter all its
     * accounts are appended; otherwise only those whose getId() is in the filter, compared
     * exactly. Nothing is added when there is no such holder or it is empty.
     */
    public static void addMatchingAccounts(List<Account> resultList, List<String> accountsFilterList) {
        Control control = getControl();
        AllocationDataHolder allocationHolder = control.getAllocationHolder();
        List<AllocationDetailsHolder> allocationList = allocationHolder.getAllocationsOfType(AllocationType.ACCOUNT);
        AllocationDetailsHolder defaultHolder = MessageUtils.isEmptyCollection(allocationList) ? null : allocationList.get(0);
        List<Account> accountsList = defaultHolder == null ? null : defaultHolder.getAccountList();

        if (!MessageUtils.isEmptyCollection(accountsList)) {

            if (MessageUtils.isEmptyCollection(accountsFilterList)) {
                // add all accounts to the result collection
                resultList.addAll(accountsList);
            } else {
                for (Account account : accountsList) {
                    if (accountsFilterList.contains(account.getId())) {
                        resultList.add(account);
                    }
                }
            }
        }
    }

    /**
     * Splits at the first slash only. "12/ab/c" gives id "12" and code "ab/c", and "12" gives "12"
     * for both. The account is a placeholder when both displayName and id have text and
     * displayName contains id.
     */
    public static Account createAccount(String value, String displayName, String id, String name) {
        // "id/code" is split at the slash, otherwise the whole value is used for both
        String accountId = value;
        String accountCode = value;
        int slashIndex = value.indexOf('/');
        if (slashIndex != -1) {
            accountId = value.substring(0, slashIndex);
            accountCode = value.substring(slashIndex + 1);
        }
        Account acc = new Account(accountId, accountCode, displayName, name);

        if ((CoreUtils.isNotBlank(displayName) && CoreUtils.isNotBlank(id)) && displayName.contains(id)) {
            acc.setPlaceholder(true);
        }

        return acc;
    }

    /**
     * Empty input gives a new empty list. Each entry is passed to createAccount as (entry, name,
     * accountTypeStr, code), so the name becomes the display name, accountTypeStr the id
     * parameter, and the code the name parameter.
     */
    public static CopyOnWriteArrayList<Account> parseAccounts(String accountString, String namesString,
                                                              String accountTypeStr, String accountCodesString) {
        if (CoreUtils.isEmpty(accountString)) {
            return new CopyOnWriteArrayList<>();
        }

        CopyOnWriteArrayList<Account> result = new CopyOnWriteArrayList<>();
        String[] accounts = accountString.split(";");
        String[] codes = null;
        // Codes are split only when the codes string has text; otherwise
        // codes stays null and no account gets a code.
        if (CoreUtils.isNotBlank(accountCodesString)) {
            codes = accountCodesString.split(separator);
        }

        // For example, three accounts with two codes: the mismatch is logged and codes is dropped,
        // so none of the three gets a code.
        if (codes != null && accounts.length != codes.length) {
            MessageUtils.logError("AllocationDataHolder.parseAccounts: accounts and account codes sizes don't match. Codes for accounts will not set");
            codes = null;
        }

        String[] names = null;
        // Names follow the same isNotBlank gate as codes, but their count is never checked against
        // accounts, so fewer names than accounts throws ArrayIndexOutOfBoundsException inside the
        // loop.
        if (CoreUtils.isNotBlank(namesString)) {
            names = namesString.split(getSeparator());
        }

        for (int i = 0; i < accounts.length; i++) {
            result.add(createAccount(accounts[i], names != null ? names[i] : null, accountTypeStr, codes != null ? codes[i] : null));
        }

        return result;
    }

    /**
     * Appends NONE only to a non-empty list that lacks it, and returns NONE either way, so callers
     * can use the result even when nothing was added.
     */
    public static Account addNoneAccount(List<Account> resultList) {
        if (!MessageUtils.isEmptyCollection(resultList) && !resultList.contains(Account.NONE)) {
            resultList.add(Account.NONE);
        }

        return Account.NONE;
    }

    /**
     * FIX-format clients use the record separator and others use ';'; parseAccounts splits names
     * with it.
     */
    public static String getSeparator() {
        return getControl().getCacheManager().isFixFormat() ? separator : ";";
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    /**
     * Stops at the first placeholder found, so a list with two placeholders keeps the second;
     * List.remove(Object) removes the first element equal to it.
     */
    public static void removeAccountIfRequired(List<Account> allAccounts) {
            if (MessageUtils.isEmptyCollection(allAccounts) || getControl().getSubscriptionStore().isEmpty()) {
                return;
            }

         Account accountToRemove = null;

            for (Account account : allAccounts) {
                if (account.isPlaceholder()) {
                    accountToRemove = account;
                    break;
                }
            }

            if (accountToRemove != null) {
                allAccounts.remove(accountToRemove);
            }
    }

    // searches for an account in stored allocations
    public static Account findAccountBy(String accountStr, SearchBy searchBy) {
        if (CoreUtils.isEmpty(accountStr)) {
            return null;
        }

        if (MessageUtils.equalsIgnoreCaseSafe(Account.NONE.getCode(), accountStr)) {
            return Account.NONE;
        }

        AllocationDataHolder holder = getControl().getAllocationHolder();
        List<AllocationDetailsHolder> allocations = holder.getAllocationHolders();

        for (AllocationDetailsHolder detailsHolder : allocations) {
            Account account = detailsHolder.findInHolder(accountStr, searchBy);
            if (account != null) {
                return account;
            } else if (detailsHolder.isSearchable()) {
                account = detailsHolder.findInSubAccounts(accountStr, searchBy);
                if (account != null) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Returns null both when there is no session holder and when no holder matches.
     */
    public static Account findAccountInHolders(String accountStr) {
        AllocationDataHolder holder = getControl().getAllocationHolder();

        if (holder == null) {
            return null;
        }

        return findByValue(holder.getAllocationHolders(), accountStr);
    }

    /**
     * The first holder in list order whose findByValue gives a non-null account decides the
     * result.
     */
    private static Account findByValue(List<AllocationDetailsHolder> allocations, String accountStr) {
        Account result = null;

        for (AllocationDetailsHolder detailsHolder : allocations) {
            Account account = detailsHolder.findByValue(accountStr);
            if (account != null) {
                result = account;
                break;
            }
        }

        return result;
    }


    /**
     * Searches the session holder with SearchBy.ACCOUNT_ID and returns null on a miss.
     */
    public static Account findAccountByAccountId(String accountValue) {
        return findAccountBy(accountValue, SearchBy.ACCOUNT_ID);
    }

    /** The account or allocation with this id or name (findAccountByIdOrName). */
    public static Account allocationByIdOrName(String accountStr) {
        return findAccountByIdOrName(accountStr);
    }

    /**
     * The search key follows the cache manager: ID in account-id mode, NAME otherwise; returns
     * null on a miss.
     */
    public static Account findAccountByIdOrName(String accountStr) {
        Control control = getControl();
        boolean accountIdMode = control.getCacheManager().isAccountIdMode();
        return findAccountBy(accountStr, accountIdMode ? SearchBy.ID : SearchBy.NAME);
    }

    /** The account with this id or name (by id in account-id mode, else by name). */
    public static Account findAccount(String accountStr) {
        return findAccountOrPlaceholder(accountStr);
    }

    /**
     * Same key choice as findAccountByIdOrName, but goes through findAccount, so a miss gives a
     * new unlisted account instead of null.
     */
    public static Account findAccountOrPlaceholder(String accountStr) {
        Control control = getControl();
        boolean accountIdMode = control.getCacheManager().isAccountIdMode();
        return findAccount(accountStr, accountIdMode ? SearchBy.ID : SearchBy.NAME);
    }

    public static Account findAccountByName(String accountStr) {
        return findAccountBy(accountStr, SearchBy.NAME);
    }

    /**
     * Starts from a copy of the cached accounts, so the cache is never changed. The filter is
     * applied only to GROUP holders, and the labelled break ends both loops once one group account
     * has been inserted.
     */
    public final List<Account> getAllocationsWithGroup(List<String> accountsToShow) {
        List<Account> accountsList = new ArrayList<>(this.accounts);

        // only the first group account found is put at the head of the list
        List<AllocationDetailsHolder> groupAllocations = getAllocationsOfType(AllocationType.GROUP);
        groups:
        for (AllocationDetailsHolder groupAllocation : groupAllocations) {
            List<Account> finalList = groupAllocation.filter(accountsToShow).getAccounts();
            for (Account account : finalList) {
                if (account.isGroupAccount()) {
                    accountsList.add(0, account);
                    break groups;
                }
            }
        }

        return accountsList;
    }

    /**
     * Accounts of ACCOUNT and MODEL holders, each filtered, in the order the holders were stored.
     */
    public final List<Account> getAccountAndModelAllocations(List<String> accountsToShow) {
        List<Account> accountsList = new ArrayList<>();
        for (AllocationDetailsHolder holder : allocations) {
            if (holder.getType() == AllocationType.ACCOUNT || holder.getType() == AllocationType.MODEL) {
                accountsList.addAll(holder.filter(accountsToShow).getAccounts());
            }
        }

        return accountsList;
    }

    /**
     * returns all accounts except for the accounts from GROUP allocations
     *
     * @param accountsToShow filter to apply or null if don't apply you just want all allocations
     */
    public final List<Account> getNonGroupAllocations(List<String> accountsToShow) {
        // Each non-GROUP holder is filtered on its own, and its accounts are appended in storage
        // order.
        List<Account> accountsList = new ArrayList<>();

        for (AllocationDetailsHolder holderToGetAccountsFrom : allocations) {
            if (holderToGetAccountsFrom.getType() == AllocationType.GROUP) {
                continue;
            }

            accountsList.addAll(holderToGetAccountsFrom.filter(accountsToShow).getAccounts());
        }

        return accountsList;
    }

    /** Order allocation is on for the session (the features' allocation switch). */
    public boolean isEnabled() {
        // Depends only on the cache manager, not on data held here.
        return getControl().getCacheManager().isAllocationEnabled();
    }

    /** The accounts or allocations of the login have arrived (the holder is no longer empty). */
    public boolean isInitialized() {
        return !accounts.isEmpty() || !allocations.isEmpty();
    }

    /**
     * Same test as isInitialized.
     */
    public boolean isLoaded() {
        return isInitialized();
    }

    /** The sub-accounts and then the models under parent in the allocation structure. */
    public List<Account> getChildren(Account parent) {
        // A null parent yields an empty list, because both lookups return empty.
        List<Account> children = new ArrayList<>(getChildAccounts(parent));
        children.addAll(getModelAccounts(parent));
        return children;
    }

    public List<Account> getChildAccounts(Account parent) {
        return getChildrenOfType(parent, AllocationType.ACCOUNT);
    }

    /**
     * A null parent gives an empty list. Each holder is asked for children of the type; results
     * are kept only when their own type matches and they are not the parent. Matches from
     * different holders are all kept, so duplicates can occur.
     */
    public final List<Account> getChildrenOfType(Account parent, AllocationType childType) {
        List<Account> resultChildren = new ArrayList<>(1);
        if (parent == null) {
            return resultChildren;
        }

        // go through all allocations: ACCOUNT, GROUP, MODEL etc and get children of the specified type
        for (AllocationDetailsHolder holder : allocations) {
            List<Account> result = holder.getChildren(childType, parent);
            if (!MessageUtils.isEmptyCollection(result)) {

                for (Account resultAccount : result) {
                    // keep only children of the requested type, excluding the parent itself
                    if (resultAccount.getType() == childType && !CoreUtils.objectsEqual(parent, resultAccount)) {
                        resultChildren.add(resultAccount);
                    }
                }
            }
        }

        return resultChildren;
    }

    public List<Account> getModelAccounts(Account linkedTo) {
        // e.g. if requested "1234" then get all model accounts linked to 1234 account
        return getChildrenOfType(linkedTo, AllocationType.MODEL);
    }

    /**
     * Counts only the cached accounts of the first ACCOUNT holder, not accounts in GROUP or MODEL
     * holders.
     */
    public boolean hasMultipleAccounts() {
        return accounts.size() > 1;
    }

    /**
     * Same as hasMultipleAccounts.
     */
    public boolean isMultiAccount() {
        return hasMultipleAccounts();
    }

    /** The user has one account only (not several). */
    public boolean isSingleAccount() {
        return !hasMultipleAccounts();
    }

    /** Feedback may be offered to the session (the feedback feature). */
    public boolean isFeedbackEnabled() {
        return getControl().getCacheManager().isFeedbackAllowed();
    }

    /** Nothing to choose: one account and no allocations (the toolbar account sheets stay off). */
    public boolean isChooserDisabled() {
        // False as soon as any allocation holder exists, even with a single account.
        return isSingleAccount() && allocations.isEmpty();
    }

    public boolean hasChildAccounts(Account parent) {
        return hasChildrenOfType(parent, AllocationType.ACCOUNT);
    }

    /**
     * Same test as getChildrenOfType, but it returns at the first qualifying child instead of
     * collecting them.
     */
    public final boolean hasChildrenOfType(Account parent, AllocationType childType) {
        if (parent == null) {
            return false;
        }

        for (AllocationDetailsHolder holder : allocations) {
            List<Account> result = holder.getChildren(childType, parent);
            if (!MessageUtils.isEmptyCollection(result)) {
                for (Account resultAccount : result) {
                    // keep only children of the requested type, excluding the parent itself
                    if (resultAccount.getType() == childType && !CoreUtils.objectsEqual(parent, resultAccount)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses hasChildrenOfType with MODEL, so it returns false for a null parent.
     */
    public boolean hasModelChildren(Account parent) {
        return hasChildrenOfType(parent, AllocationType.MODEL);
    }

    /** Notices may be shown for the account: it is one of this holder's accounts and of an allowed type. */
    public boolean isNotifiable(Account account) {
        // getAccounts() with no filter is the cached ACCOUNT list, so accounts found only in other
        // holders are not notifiable.
        return account != null && isTypeAllowed(account) && getAccounts().contains(account);
    }

    /**
     * With ALL allowed, even a null account passes; otherwise the account's type must be listed.
     */
    public boolean isTypeAllowed(Account account) {
        AllocationType accountType = account != null ? account.getType() : null;

        return allowedTypes.contains(AllocationType.ALL) || (accountType != null && allowedTypes.contains(accountType));
    }

    /**
     * Entry point that scheduleCleanUp posts to the worker; it does the same work as clear.
     */
    public final void cleanUp(CleanUpCommand command) {
        clear(command);
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Delegates to the first ACCOUNT holder's parsePending and leaves the pendingAccounts field
     * unchanged. With no ACCOUNT holder it logs and returns an empty list.
     */
    public List<Account> parsePendingAccounts(String pendingAccounts) {
        List<AllocationDetailsHolder> accountAllocations = getAllocationsOfType(AllocationType.ACCOUNT);
        final List<Account> pendingList = new ArrayList<>(1);

        if (!MessageUtils.isEmptyCollection(accountAllocations)) {
            pendingList.addAll(accountAllocations.get(0).parsePending(pendingAccounts));
        } else {
            MessageUtils.logError("Control.parseAndUpdatePendingAccounts: no Account type allocations found.");
        }

        return pendingList;
    }

    public List<Account> getPendingAccounts() {
        return pendingAccounts;
    }

    /**
     * Ignored while the cached accounts are empty. Otherwise the old list is cleared first, and
     * each string is resolved through the session holder; unresolved ones are logged with a stack
     * trace and left out.
     */
    public void setPendingAccounts(List<String> accountsList) {
        if (getAccounts().isEmpty()) {
            // no allocation data yet
            return;
        }

        pendingAccounts.clear();
        for (String accountString : accountsList) {
            Account acc = findAccountInHolders(accountString);
            if (acc != null) {
                pendingAccounts.add(acc);
            } else {
                MessageUtils.logWarningWithCause("Can't find account by code", new Exception("Can't find account with code "+accountString+" accounts: "+getAccounts()));
            }
        }
    }

    /**
     * Same as getFilteredAccounts(null), which returns the accounts field itself.
     */
    public List<Account> getAccounts() {
        return getFilteredAccounts(null);
    }

    public Account getPreferredAccount() {
        return preferredAccount;
    }

    /**
     * An empty or null filter returns the live accounts field, so a caller that changes the result
     * changes the cache; otherwise the first ACCOUNT holder is filtered.
     */
    public List<Account> getFilteredAccounts(List<String> accountsToShow) {
        return MessageUtils.isEmptyCollection(accountsToShow) ? accounts : getAccountAllocationAccounts(accountsToShow);
    }

    public String getAccountName() {
        return name;
    }

    /**
     * An incoming holder of a type not yet present is stored as is. Otherwise its accounts are
     * appended to the list that getAccounts() returns for the first holder of that type, skipping
     * accounts already contained. The accounts cache and the default are not updated here.
     */
    public final void mergeHolder(AllocationDataHolder holderToMerge) {
        for (AllocationDetailsHolder allocationDetails : holderToMerge.allocations) {
            List<AllocationDetailsHolder> list = getAllocationsOfType(allocationDetails.getType());
            if (MessageUtils.isEmptyCollection(list)) {
                allocations.add(allocationDetails);
            } else {
                AllocationDetailsHolder holder = list.get(0);
                List<Account> accountsList = holder.getAccounts();

                for (int i = 0; i < allocationDetails.getAccounts().size(); i++) {
                    Account accountToAdd = allocationDetails.getAccounts().get(i);
                    if (!accountsList.contains(accountToAdd)) {
                        accountsList.add(accountToAdd);
                    }
                }
            }
        }
    }

    public final void applyStoredSetting(SettingsStore loginMessage) {
        String altHost = FieldTags.ALT_HOST.get(loginMessage);
        // The alternate host is passed on only when CoreUtils.isNotBlank reports true for it.
        if (CoreUtils.isNotBlank(altHost)) {
            Control.getInstance().setAltHost(altHost);
        }
    }

    /**
     * Runs isDisplayableFor with an empty filter, which counts as no filtering.
     */
    public boolean isDisplayable(ExpandableAllocationDisplayMode mode) {
        return isDisplayableFor(mode, Collections.<String>emptyList());
    }

    public AllocationDataRequestManager getRequestManager() {
        return requestManager;
    }

    /**
     * The accounts filter holds account ids or the accounts themselves (the order panels pass
     * their Account list); a sub-account passes either way.
     */
    public boolean isDisplayableFor(ExpandableAllocationDisplayMode mode, List<?> accountIds) {
        // Holders that are not single-account always display. A single-account holder displays
        // only when the mode shows sub-accounts and the default account has ACCOUNT or MODEL
        // children. When a filter is given, at least one of those children must also be in it,
        // matched by id or as the object itself.
        boolean shouldDisplay = true;
        if (hasSingleAccount()) {
            if (!mode.displaySubAccounts()) {
                shouldDisplay = false;
            } else {
                // need to check that "accountIds" contains sub-account of default account to add it to the list
                List<Account> subAccounts = new ArrayList<>(getChildAccounts(getDefaultAccount()));
                subAccounts.addAll(getModelAccounts(getDefaultAccount()));

                // no filtering accounts -> expandable account displayed if current account has sub accounts
                if (MessageUtils.isEmptyCollection(accountIds)) {
                    return !MessageUtils.isEmptyCollection(subAccounts);
                }

                for (Account subAccount : subAccounts) {
                    if (accountIds.contains(subAccount.getId()) || accountIds.contains(subAccount)) {
                        return true;
                    }
                }

                shouldDisplay = false;
            }
        }

        return shouldDisplay;
    }

    /**
     * True only for a single-account holder whose default account has at least one MODEL child; a
     * missing default is logged and gives false.
     */
    public boolean hasOnlyModelSubAccounts() {
        if (!hasSingleAccount()) {
            return false;
        } else {
            Account account = getDefaultAccount();
            if (account == null) {
                MessageUtils.logError("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
                return false;
            } else {
                return !MessageUtils.isEmptyCollection(getChildrenOfType(account, AllocationType.MODEL));
            }
        }
    }

    public List<AllocationDetailsHolder> getAllocationHolders() {
        return allocations;
    }

    /**
     * Needs at most one cached account and at most one visible allocation. In account-id mode an
     * allowed holder listing one account and one model makes the visible list two long, so the
     * result is false.
     */
    public boolean hasSingleAccount() {
        return !hasMultipleAccounts() && getAllocationsList().size() <= 1;
    }

    /**
     * With no worker, or when already on the worker thread, clear runs synchronously on the
     * caller.
     */
    public void scheduleCleanUp(CleanUpCommand command) {
        boolean isFixClient = getControl().getCacheManager().isFixFormat();

        // Disconnect cleanup happens only for FIX-format clients. The work is posted to the
        // worker when called from another thread and otherwise runs on the calling thread.
        if (command == CleanUpCommand.CLEAN_ON_LOGOUT || isFixClient) {
            WorkerThreadManager.Worker workerManager = WorkerThreadManager.getWorker();
            if (workerManager != null && !workerManager.isCurrentThread()) {
                workerManager.post(() -> cleanUp(command));
            } else {
                clear(command);
            }
        }
    }


    /**
     * True only for a single-account holder whose default account exists, has no ACCOUNT children
     * and reports isMultiple(); a missing default is logged.
     */
    public boolean hasSingleAccountWithDefault() {
        if (!hasSingleAccount()) {
            return false;
        }

        Account account = getDefaultAccount();
        if (account == null) {
            MessageUtils.logError("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
            return false;
        }

        return MessageUtils.isEmptyCollection(getChildrenOfType(account, AllocationType.ACCOUNT)) && account.isMultiple();
    }

    /**
     * Name, external id and owner id are left unchanged. A disconnect keeps pending accounts and
     * outstanding requests; only logout clears them.
     */
    public final void clear(CleanUpCommand command) {
        // clean up current allocation data
        allocations.clear();
        accounts.clear();
        allowedTypes.clear();
        defaultAccount = null;
        preferredAccount = null;

        if (command == CleanUpCommand.CLEAN_ON_LOGOUT) {
            requestManager.clearRequests();
            pendingAccounts.clear();
        }

        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("AllocationDataHolder.cleanup");
        }
    }

    /**
     * Accounts without details are skipped; a blank or null value stores 0.
     */
    public final void setAccountValue(Account account, String value) {
        AllocationProperties list = account.getAccountDetails();
        if (list != null) {
            // Long.parseLong runs only when CoreUtils.isNotBlank(value) is true, and any other value
            // stores 0; a string that is not a number throws NumberFormatException.
            list.setValue(CoreUtils.isNotBlank(value) ? Long.parseLong(value) : 0L);
        }
    }

    /**
     * Values pair with accounts by index within the first ACCOUNT holder. Given accounts [a, b, c]
     * and values ["5"], a gets 5, and b and c get "" and therefore 0. An account that is not found
     * is skipped, but its index still uses up its value.
     */
    public final void applyAccountValues(List<String> accountsList, String[] values) {
        List<AllocationDetailsHolder> accountAllocations = getAllocationsOfType(AllocationType.ACCOUNT);
        if (!MessageUtils.isEmptyCollection(accountAllocations)) {
            AllocationDetailsHolder defaultAllocation = accountAllocations.get(0);
            for (int i = 0; i < accountsList.size(); i++) {
                Account account = defaultAllocation.findByValue(accountsList.get(i));
                if (account != null) {
                    String valueStr = values.length > i ? values[i] : "";
                    setAccountValue(account, valueStr);
                }
            }
        }
    }

    /**
     * With a filter, every holder is filtered regardless of allowed types, and holders left empty
     * are dropped; without one, only holders of an allowed type are returned, unfiltered. The loop
     * iterates over a copy.
     */
    public List<AllocationDetailsHolder> filterAllocations(final List<String> accountsFilter) {
        List<AllocationDetailsHolder> result = new ArrayList<>();

        // iterate through copy of the collection
        final List<AllocationDetailsHolder> allocationsCopy = new ArrayList<>(allocations);
        for (AllocationDetailsHolder holder : allocationsCopy) {
            if (!MessageUtils.isEmptyCollection(accountsFilter)) {
                AllocationDetailsHolder filteredHolder = holder.filter(accountsFilter);
                if (!MessageUtils.isEmptyCollection(filteredHolder.getAccounts())) {
                    result.add(filteredHolder);
                }
            } else {
                if (allowedTypes.contains(holder.getType()) || allowedTypes.contains(AllocationType.ALL)) {
                    result.add(holder);
                }
            }
        }

        return result;
    }

    /**
     * Runs applyStoredSetting first, so the alternate host updates even when no values arrive.
     * Codes are split on the record separator and values on commas.
     */
    public void applyUpdate(ActionContext actionContext) {
        SettingsStore message = actionContext.getSettings();
        applyStoredSetting(message);

        String accountType = FieldTags.ACCOUNT_VALUES.read(message);
        String accountCodesStr = FieldTags.ACCOUNT_CODES.read(message);
        List<String> accountCodesList;
        if (!CoreUtils.isEmpty(accountCodesStr)) {
            String[] codes = accountCodesStr.split(FixUtils.recordSeparator);
            accountCodesList = new ArrayList<>(Arrays.asList(codes));
        } else {
            accountCodesList = new ArrayList<>();
        }

        String accountValuesStr = FieldTags.ACCOUNT_VALUE_ARRAY.read(message);
        String[] values = accountValuesStr.split(",");

        // Without ACCOUNT_VALUES, values pair with codes from index 0. With it, "10,20,30" gives
        // 10 to the session's first account, 20 to codes[0] and 30 to codes[1].
        if (CoreUtils.isEmpty(accountType)) {
            applyAccountValues(accountCodesList, values);
        } else {
            // the first value belongs to the first stored account
            Account account = getFirstAccount();
            if (account != null) {
                setAccountValue(account, values[0]);
            }

            if (values.length > 1) {
                applyAccountValues(accountCodesList, Arrays.copyOfRange(values, 1, values.length));
            }
        }
    }

    /**
     * getVisibleAllocations with an empty filter, so allowed types decide in account-id mode.
     */
    public List<Account> getAllocationsList() {
        return getVisibleAllocations(Collections.emptyList());
    }

    /**
     * The first merge into a holder with no allocations copies allocations, allowed types, cached
     * accounts, the default and the preferred account. Later merges either extend existing holders
     * or attach children to a parent account, and always add the incoming allowed types to the
     * existing ones.
     */
    public void mergeFrom(AllocationDataHolder holderToMerge) {
        // take the owner id when present
        String ownerId1 = holderToMerge.ownerId;
        // The incoming owner id replaces the current one only when it has text.
        if (CoreUtils.isNotBlank(ownerId1)) {
            this.ownerId = ownerId1;
        }

        // An emptied holder, such as one after clear, is treated as a first merge again.
        if (MessageUtils.isEmptyCollection(allocations)) {
            allocations.addAll(holderToMerge.allocations);

            if (!MessageUtils.isEmptyCollection(holderToMerge.allowedTypes)) {
                allowedTypes.addAll(holderToMerge.allowedTypes);
            }

            if (!MessageUtils.isEmptyCollection(holderToMerge.accounts)) {
                accounts.addAll(holderToMerge.accounts);
            }

            // set default account from the first incoming message with allocations
            defaultAccount = holderToMerge.defaultAccount;
            if (requestManager != null) {
                requestManager.onHolderUpdated(holderToMerge);
            }
            preferredAccount = holderToMerge.preferredAccount;
        } else {
            if (!holderToMerge.allocations.isEmpty()) {
                String actualAccountCode = holderToMerge.getAccountName();
                String requestedListCode = holderToMerge.getExternalId();
    
                // Account-level data is merged into the existing holders by type: the name "A", a
                // limited name, or an excluded name with no requested list id.
                if (MessageUtils.equalsIgnoreCaseSafe(actualAccountCode, "A")
                        || AppLimits.isLimited(actualAccountCode)
                        || (AccountMenuLookup.isExcluded(actualAccountCode) && CoreUtils.isEmpty(requestedListCode))
                	) {
                    // just allocation for account data were received
                    mergeHolder(holderToMerge);
                } else if (AccountMenuLookup.isParentRequest(actualAccountCode)) {
                    // parent allocation data was received
    
                    if (!CoreUtils.isEmpty(requestedListCode)) {
                        // adding allocation data to the corresponding Account object by requested id
    
                        // got the parent account object by its external id
                        Account parent = findAccountByIdOrName(requestedListCode);
                        // getting the parent object by the account code
                        if (parent == null) {
                            // Falls back to a case-insensitive id match when the id-or-name lookup
                            // misses.
                            parent = findAccountByCode(requestedListCode);
                        }
    
                        if (parent != null) {
                            AllocationDetailsHolder accAllocations = null;
                            List<AllocationDetailsHolder> accountAllocations = getAllocationsOfType(AllocationType.ACCOUNT);
                            // Children go under the first ACCOUNT holder only; with no such holder
                            // the update is dropped without a log entry.
                            if (accountAllocations.size() > 0) {
                                accAllocations = accountAllocations.get(0);
                            }
    
                            if (accAllocations != null) {
                                for (AllocationDetailsHolder holder : holderToMerge.getAllocationHolders()) {
                                    // attach the received accounts as children of the parent
                                    accAllocations.addChildren(parent, holder.getAccounts());
                                }
                            }
                        } else {
                            MessageUtils.logError(String.format("AllocationDataHolder.updateAllocations: didn't find locally parent allocation ID=\"%s\", ignoring \"%s\"", requestedListCode, holderToMerge));
                        }
                    } else {
                        MessageUtils.logError(String.format("AllocationDataHolder.updateAllocations: parent allocation is missing, ignoring update \"%s\"", holderToMerge));
                    }
                } else {
                    MessageUtils.logError(String.format("AllocationDataHolder.updateAllocations: unknown \"%s\" request, ignoring update \"%s\"", actualAccountCode, holderToMerge));
                }
    
                // The request manager is told about every non-empty incoming holder, including
                // ones just logged and ignored.
                if (requestManager != null) {
                    requestManager.onHolderUpdated(holderToMerge);
                }
            }

            // Runs even when the incoming holder has no allocations, and adds only types not
            // already present.
            if (!MessageUtils.isEmptyCollection(holderToMerge.allowedTypes)) {
                for (AllocationType type : holderToMerge.allowedTypes) {
                    if (!allowedTypes.contains(type)) {
                        allowedTypes.add(type);
                    }
                }
            }
        }
    }


    /**
     * returns in account id mode the accounts of allowed allocation types (or the filtered ones), otherwise the cached accounts
     */
    public final List<Account> getVisibleAllocations(List<String> accountsToShow) {
        // In account-id mode every holder's accounts are flattened into one list, iterating over a
        // copy. Without a filter this list can differ from the accounts cache, which holds only
        // the first ACCOUNT holder's accounts.
        List<Account> accountsList = new ArrayList<>();

        Control control = getControl();
        boolean accountIdMode = control.getCacheManager().isAccountIdMode();
        if (accountIdMode) {
            final List<AllocationDetailsHolder> allocationsCopy = new ArrayList<>(allocations);
            for (AllocationDetailsHolder holderToGetAccountsFrom : allocationsCopy) {
                if (!MessageUtils.isEmptyCollection(accountsToShow)) {
                    AllocationDetailsHolder filteredHolder = holderToGetAccountsFrom.filter(accountsToShow);
                    if (!MessageUtils.isEmptyCollection(filteredHolder.getAccounts())) {
                        accountsList.addAll(filteredHolder.getAccounts());
                    }
                } else {
                    // Without a filter only holders of an allowed type contribute, or every holder
                    // when ALL is allowed, as in filterAllocations.
                    if (allowedTypes.contains(holderToGetAccountsFrom.getType()) || allowedTypes.contains(AllocationType.ALL)) {
                        accountsList.addAll(holderToGetAccountsFrom.getAccounts());
                    }
                }
            }
        } else {
            accountsList.addAll(accounts);
        }

        return accountsList;
    }

    /**
     * Built from Control's current account rather than from the stored allocations: its child
     * accounts and then its linked accounts go into one new ACCOUNT-type holder. The list is empty
     * when there is no current account or the holder has no accounts.
     */
    public List<AllocationDetailsHolder> getAccountAllocations() {
        List<AllocationDetailsHolder> result = new ArrayList<>();

        Control control = Control.getInstance();
        Account currentAccount = control.getCurrentAccount();
        if (currentAccount != null) {
            List<Account> accounts = new ArrayList<>();
            if (!MessageUtils.isEmptyCollection(currentAccount.getChildAccountsList())) {
                accounts.addAll(currentAccount.getChildAccountsList());
            }

            List<Account> linkedAccounts = currentAccount.getLinkedAccounts();
            if (!MessageUtils.isEmptyCollection(linkedAccounts)) {
                accounts.addAll(linkedAccounts);
            }

            AllocationDetailsHolder holder = AllocationDetailsHolder.createHolder(accounts, AllocationType.ACCOUNT);
            if (!MessageUtils.isEmptyCollection(holder.getAccounts())) {
                result.add(holder);
            }
        }
        return result;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Returns a new list in storage order, matching the type exactly; ALL is not a wildcard here.
     */
    public List<AllocationDetailsHolder> getAllocationsOfType(AllocationType allocationType) {
        final List<AllocationDetailsHolder> result = new ArrayList<>();

        for (AllocationDetailsHolder holder : allocations) {
            if (holder.getType() == allocationType) {
                result.add(holder);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // The header already gives the builder content, so every holder is preceded by a newline.
        StringBuilder builder = new StringBuilder(String.format("Allocation Details %s {", !CoreUtils.isEmpty(name) ? name : ""));

        for (AllocationDetailsHolder holder : allocations) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(holder);
        }

        if (!MessageUtils.isEmptyCollection(allowedTypes)) {
            builder.append("\n");
            builder.append("Allowed To Activated:");
            builder.append(allowedTypes);
        }

        builder.append("}");

        return builder.toString();
    }

    /**
     * A filter left empty or null is handed to filter() as given. Having no ACCOUNT holder returns
     * an immutable empty list; having more than one is logged and only the first is used.
     */
    public final List<Account> getAccountAllocationAccounts(List<String> accountsToShow) {
        List<AllocationDetailsHolder> accountAllocations = getAllocationsOfType(AllocationType.ACCOUNT);
        if (MessageUtils.isEmptyCollection(accountAllocations)) {
            return Collections.emptyList();
        }

        if (accountAllocations.size() > 1) {
            MessageUtils.logError("Control.parseAllocationsList: received more than one Account Allocations list" + accountAllocations);
        }

        // only first element handled
        return accountAllocations.get(0).filter(accountsToShow).getAccounts();
    }

    /**
     * Both commands empty the allocation data; only CLEAN_ON_LOGOUT also clears pending accounts
     * and requests, and scheduleCleanUp acts on CLEAN_ON_DISCONNECT only for FIX-format clients.
     */
    public enum CleanUpCommand {
        CLEAN_ON_LOGOUT, CLEAN_ON_DISCONNECT
    }
}
