package app.activity.account;

import account.Account;
import account.AccountListener;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import android.app.Activity;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;

import app.client.SubscriptionManager;

import app.shared.activity.base.BaseSubscription;

import control.Control;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import text.CoreUtils;

import utils.BulletinPredicate;
import utils.MessageUtils;
import utils.ObjectVector;

import compliance.AccountData;

import accountdata.AccountPage;

/**
 * Implementation for the account activity. Responds to changes in
 * the selected account within the control. It updates the active
 * Activity as required upon those changes.
 */
public class AccountSubscription
  extends
    BaseSubscription {

  /**
   * The selected sub-allocation names, keyed by account page.
   */
  private HashMap subAllocationNames = new HashMap();

  /**
   * The account data.
   */
  private AccountData accountData;

  /**
   * Constructor to initialize the subscription, including the
   * step to add this instance to the active subcription list.
   * @param subscriptionKey the key of the activity for the
   *          subscription.
   * @param accountData the account data for the subscription
   */
  public AccountSubscription(final SubscriptionKey subscriptionKey,
                      final AccountData accountData) {
    // The new subscription is added to the manager's subscription list before this constructor
    // returns.
    super(subscriptionKey);
    this.accountData = accountData;
    SubscriptionManager.addSubscription(this);
  }

  /**
   * The pending sub-account requests, keyed by parent account.
   */
  private final Map<Account, SubAllocationRequest> subAccountRequests
                                 = new HashMap<>();

  /**
   * The pending sub-model requests, keyed by parent account.
   */
  private final Map<Account, SubAllocationRequest> subModelRequests
                                 = new HashMap<>();

  /**
   * Listener for account selection operations.
   */
  private final AccountListener selectionListener
                                 = new AccountListener() {
    @Override
    public void accountSelected(final Account account) {
      // The new account's sub-allocation requests are started before the chooser is refreshed.
      selectAccount(account);
      updateChooser();
    }
  };

  /**
   * An account page.
   */
  private AccountPage selectedPage;

  /**
   * Listener for sub-account selection operations.
   */
  private final AccountListener selectionCallback
                     = selectedAccount -> onAccountSelected(selectedAccount);

  /**
   * Defines the sub-allocation request containing all sub-account
   * information.
   */
  private
  class SubAccountRequest
    extends
      SubAllocationRequest {

    /**
     * Create and sumbit the request for sub-allocations to the
     * server.
     * @param parent the parent account for the request
     */
    SubAccountRequest(final Account parent) {
      // The superclass constructor records this request in the map and sends it.
      super(parent);
    }

    @Override
    protected Map<Account, SubAllocationRequest> getRequestMap() {
      return subAccountRequests;
    }

    @Override
    protected AllocationDataRequestManager.RequestType getRequestType() {
      return AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
    }

    /**
     * Fetch sub-allocations
     */
    @Override
    protected void fetchChildren() {

      // Called from run once the server has answered for this account.
      final List children = controller().getAllocationHolder()
                                .getChildren(account);

      // Create request for all child models and sub-accounts
      for (final Iterator iter = children.iterator();
            iter.hasNext();) {

        final Account subAccount = (Account) iter.next();

        // Checking the request maps first keeps each account to at most one pending request of
        // each kind; the sub-account step then recurses down the tree.
        if (!subModelRequests.containsKey(subAccount)) {
          new SubModelRequest(subAccount);
        }

        // Create request for all child sub-accounts
        if (!subAccountRequests.containsKey(subAccount)) {
          new SubAccountRequest(subAccount);
        }
      }
    }
  }

  /**
   * Defines the sub-allocation request for sub-models.
   */
  private
  class SubModelRequest
    extends
      SubAllocationRequest {

    /**
     * Create the wrapper for a sub-model request.
     * @param parent the parent for the sub-allocations.
     */
    SubModelRequest(final Account parent) {
      super(parent);
    }

    @Override
    protected Map<Account, SubAllocationRequest> getRequestMap() {
      return subModelRequests;
    }

    @Override
    protected AllocationDataRequestManager.RequestType getRequestType() {
      return AllocationDataRequestManager.RequestType.SUB_MODELS;
    }

    @Override
    protected void fetchChildren() {
      // No action taken
    }
  }

  /**
   * A request for the sub-allocations of an account.
   */
  private
  abstract class SubAllocationRequest
    implements
      Runnable {

    /**
     * The parent account of the request.
     */
    protected final Account account;

    /**
     * Create and sumbit the request for sub-allocations/models to the
     * server.
     * @param parent the parent account for the request
     */
    SubAllocationRequest(final Account parent) {
      // Recorded in the map before sending, so the maps count this request as pending until run or
      // a failed result removes it.
      account = parent;
      getRequestMap().put(account, this);
      sendRequest();
    }

    /**
     * Send request to the server.
     */
    void sendRequest() {
      if (account == null) {
        MessageUtils.logError(".AccountSubscription.requestSubAllocations "
            + "failed since Account is null.");
      } else {
        controller().getAllocationHolder()
          .getRequestManager().subscribe(
            getRequestType(),
            account,
            this,
            new AllocationDataRequestManager.BooleanCallback() {
              @Override
            public void onResult(final boolean success) {
                // A failed request is removed from its map so it does not stop run from seeing
                // both maps empty.
                if (!success) {
                  getRequestMap().remove(account);
                }
              }
            });
      }
    }

    @Override
    public String toString() {
      return "AccountSubscription.requestSubAllocations-"
              + account;
    }

    /**
     * Unregister the allocation request.
     */
    private void unregister() {
      controller().getAllocationHolder()
          .getRequestManager().unSubscribe(this);
    }

    @Override
    public void run() {

      // Fetch children sub-allocations
      fetchChildren();

      // Update requests maps
      getRequestMap().remove(account);
      // Unsubscribing after the map removal keeps a finished request out of the request manager as
      // well as the map.
      unregister();

      // Notify GUI that requests are complete
      if (subAccountRequests.isEmpty()
            && subModelRequests.isEmpty()) {
        // Notify UI
        updateChooser();
      }
    }

    /**
     * @return the type of sub-allocation request
     */
    protected abstract AllocationDataRequestManager.RequestType getRequestType();

    /**
     * Return the map used to store request details.
     * @return the request map
     */
    protected abstract Map<Account, SubAllocationRequest> getRequestMap();

    /**
     * Fetches the children of the request's parent.
     */
    protected abstract void fetchChildren();

  }

  @Override
  public void bindFragment(final ActivityHost host) {
    final AccountFragment fragment = (AccountFragment) host;
    fragment.bindTable();
    fragment.addSubAllocationListener(selectionCallback,
                                controller().getPreviousAccount());
  }

  @Override
  public void unbindFragment(final ActivityHost fragment) {
    ((AccountFragment) fragment).unbindTable();
  }

  /**
   * @return the singleton instance of the controlling entity.
   */
  private static Control controller() {
    return Control.getInstance();
  }

  /**
   * Called when the user selects an account.
   * @param account the selected account
   */
  private void onAccountSelected(final Account account) {

    final Account previousAccount
        = controller().getPreviousAccount();
    // An account equal to the previous one changes nothing.
    if (!CoreUtils.objectsEqual(account, previousAccount)) {

      // Update the persisted previous account
      controller().setPreviousAccount(account);

      // Any previously selected account will trigger reload request
      if (previousAccount != null) {
        refresh();
      }
    }
  }

  /**
   * Cancels all requests in the active request maps.
   */
  public final void cancelRequests() {

    // Cancel any requests if cache is enabled
    if (controller().getCacheManager().isEnabled()) {
      // Requests are unregistered and the maps cleared only while the cache is enabled; otherwise
      // both maps are left as they are.
      for (final SubAllocationRequest request
                      : subAccountRequests.values()) {
        request.unregister();
      }
      for (final SubAllocationRequest request
                      : subModelRequests.values()) {
        request.unregister();
      }

      // Clear the request maps
      subAccountRequests.clear();
      subModelRequests.clear();

    }
  }

  // The base subscription's hooks (BaseSubscription.subscribe/unsubscribe) are onSubscribe/onUnsubscribe.
  @Override
  public void onSubscribe() {

    // Fetch the previous account page
    selectedPage = accountData.getDataType();

    // Attach the account data
    accountData.attach();

    // Add a listener for new account selections
    controller().addAccountListener(selectionListener);

    // Select the current account
    selectAccount(controller().getCurrentAccount());
  }

  @Override
  public void onUnsubscribe() {

    // Detach the account data
    accountData.detach();

    // Remove the account selection listener
    controller().removeAccountListener(selectionListener);

    // Cancel any requests
    cancelRequests();
  }

  /**
   * @param page the account page for which sub-allocation index is
   *          required
   * @return the index of the sub-allocation
   */
  public int findSubAllocationIndex(final AccountPage page) {

    // Get the sub-allocation name
    final String name = getSubAllocationName(page);
    final ObjectVector subAllocations
                          = accountData.getFilter();

    // Without a stored name or a sub-allocation list the top-level index 0 is used.
    int index = 0; // Default to top level account

    if (subAllocations != null && name != null) {
      index = subAllocations.findIndex(
                  new BulletinPredicate() {
        @Override
        public boolean accept(final Object object) {
          return name.equals(object);
        }
      });
    }
    // A negative result from findIndex is treated as index 0, the top-level account.
    return (index > 0) ? index : 0;
  }

  /**
   * @param page an account page
   * @return the name associated with the sub-allocation for the
   *         page
   */
  public String getSubAllocationName(final AccountPage page) {
    return (String) subAllocationNames.get(page);
  }

  /**
   * Sets the name of the sub-allocation associated with the
   * current account page.
   * @param subAllocationName the sub-allocation name
   */
  public void setSubAllocationName(final String subAllocationName) {
    // The name is stored for the account data's current page, which may differ from the page given
    // to getSubAllocationName.
    subAllocationNames.put(accountData.getDataType(),
                                    subAllocationName);
  }

  /**
   * @return the object containing account data for the
   *         subscription
   */
  public AccountData getAccountData() {
    return accountData;
  }

  /**
   * Selects the specified account. This action involves the cancel
   * and subsequent request of all sub-accounts for the activity.
   * @param account the account to select
   */
  public void selectAccount(final Account account) {
    if (account != null) {

      // Only proceed if the cache is available
      if (controller().getCacheManager().isEnabled()) {
        // Earlier requests are cancelled before new ones start, so replies for a previous account
        // no longer update the maps.
        cancelRequests();
        // An account of allocation type MODEL gets no sub-allocation requests, but requests for
        // any earlier account are still cancelled.
        if (!account.getAllocationType().equals(
                AllocationDetailsHolder.AllocationType.MODEL)) {

          // Request all sub-accounts
          new SubAccountRequest(account);
          new SubModelRequest(account);
        }
      }
    }
  }

  /**
   * @param page the selected page
   */
  public void setSelectedPage(final AccountPage page) {
    // Pages are compared by reference; the account data is updated only when the page object
    // changes.
    if (page != selectedPage) {

      // Set the page
      selectedPage = page;

      // Set the page in the account data
      accountData.setDataType(page);
    }
  }

  /**
   * Called when the subscription is bound to an activity.
   * @param activity the bound activity
   */
  public void onBindActivity(final BaseActivity activity) {
  }

  /**
   * Update the chooser drop down UI to reflext available
   * sub-allocations
   */
  private void updateChooser() {
    // The host may be absent when the fragment is not bound, in which case nothing is updated.
    final AccountFragment fragment = (AccountFragment) getHost();
    if (fragment != null) {
      fragment.updateSubAllocationChooser();
    }
  }

  @Override
  public void onAttach(final Activity activity) {
    onAttachActivity((BaseActivity) activity);
  }

  @Override
  public void onBind(final Activity activity) {
    onBindActivity((BaseActivity) activity);
  }

  /**
   * Sets activity-specific member data upon attachment.
   * @param fragment the Activity to which this Activity instance is
   *          attached.
   */
  public void onAttachActivity(final BaseActivity fragment) {
    // Sets activity-specific subclass data
  }

}
