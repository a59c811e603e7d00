/*
 * Wraps one AccountSummary as a tree row of view type 0. It expands the summary's direct debit and
 * deposit check lists into ParentTransaction and DepositDetails objects that point back to this
 * account. The account can be written to an Android Parcel and rebuilt from one: the scalar
 * summary fields go first in a fixed order, then the two typed arrays. The rebuilt summary gets
 * null for its last two constructor arguments. Null source lists stay null rather than becoming
 * empty arrays, and hasRequests depends on that.
 */
package app.directdebit;

import android.os.Parcel;
import android.os.Parcelable;

import lorvavia.check.DepositDetails;

import app.compat.AndroidResources;

import AlvoVik.AccountSummary;

import res.StringIds2;

import app.shared.ui.TreeAdapter.BaseTreeNode;

import utils.MessageUtils;

public class DirectDebitAccount extends BaseTreeNode implements DirectDebitItem, Parcelable {
  public static final Creator<DirectDebitAccount> CREATOR = new Creator<DirectDebitAccount>() {
    @Override public DirectDebitAccount createFromParcel(Parcel in) {
      return new DirectDebitAccount(in);
    }

    @Override public DirectDebitAccount[] newArray(int size) {
      return new DirectDebitAccount[size];
    }
  };

  public final AccountSummary accountInfo;
  public final DepositDetails[] checks;
  public final ParentTransaction[] requests;
  public String cachedTitle;

  /**
   * A null ddList or csList gives a null requests or checks array, while an empty list gives an
   * empty array, so hasRequests is true for an account with zero requests.
   */
  public DirectDebitAccount(AccountSummary accountInfo) {
    this.accountInfo = accountInfo;

    if (accountInfo.ddList != null) {
      this.requests = new ParentTransaction[accountInfo.ddList.length];

      for (int i = 0; i < requests.length; i++) {
        requests[i] = new ParentTransaction(accountInfo.ddList[i], this);
      }
    } else {
      this.requests = null;
    }

    if (accountInfo.csList != null) {
      this.checks = new DepositDetails[accountInfo.csList.length];

      for (int i = 0; i < checks.length; i++) {
        checks[i] = new DepositDetails(accountInfo.csList[i], this);
      }
    } else {
      this.checks = null;
    }
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing either side alone shifts
   * every later field.
   */
  public DirectDebitAccount(Parcel in) {
    String accountId = in.readString();
    String ibAccountId = in.readString();
    String routingNumber = in.readString();
    boolean ddEnrolled = in.readByte() != 0;
    boolean depositCheckEligible = in.readByte() != 0;
    boolean pendingFlag = in.readByte() != 0;
    String accountKey = in.readString();
    int transactionLimit = in.readInt();

    requests = in.createTypedArray(ParentTransaction.CREATOR);
    checks = in.createTypedArray(DepositDetails.CREATOR);

    accountInfo = new AccountSummary(accountId, ibAccountId, routingNumber, ddEnrolled, depositCheckEligible,
        pendingFlag, accountKey, transactionLimit, null, null);

    // Items read from the parcel are linked to this account here, as the summary constructor does
    // by passing this to each item's constructor.
    if (null != requests) {
      for (int i = requests.length - 1; i >= 0; i--) {
        requests[i].setContext(this);
      }
    }
    if (checks != null) {
      for (int i = checks.length - 1; i >= 0; i--) {
        checks[i].setContext(this);
      }
    }
  }

  @Override public int getViewType() {
    return 0;
  }

  public DepositDetails[] getChecks() {
    return checks;
  }

  @Override public int describeContents() {
    return 0;
  }

  public String getAccountKey() {
    return accountInfo.note;
  }

  public String getAccountName() {
    return accountInfo.ibAccountId;
  }

  /** The account id a deposit check is made for (the summary's account id). */
  public String getAccountId() {
    return accountInfo.accountId;
  }

  /** The account's days / transaction limit (AccountSummary.days), as text for the limit screen. */
  public String getLimitInfo() {
    return String.valueOf(accountInfo.days);
  }

  /**
   * The first call builds and caches the title; later calls return the cached string, so it keeps
   * the text the resource gave at that first call.
   */
  public String getTitle() {
    return cachedTitle == null ? buildTitle() : cachedTitle;
  }

  public ParentTransaction[] getRequests() {
    return requests;
  }

  public final String buildTitle() {
    // Assigns the cache and returns in one step: the account resource string, a space, then
    // ibAccountId.
    return cachedTitle = AndroidResources.getString(StringIds2.account) + ' ' + accountInfo.ibAccountId;
  }

  public boolean isDepositCheckEligible() {
    // logs when the eligibility flag and the presence of requests disagree
    if ((null == requests) == accountInfo.csEnrolled) {
      MessageUtils.logError("account.depositCheckEligible is " + accountInfo.csEnrolled + ", but m_requests = " + requests);
    }
    return accountInfo.csEnrolled;
  }

  public boolean hasRequests() {
    return null != requests;
  }

  public boolean isActive() {
    return accountInfo.ddEnrolled;
  }

  /**
   * The Parcel constructor must read in this order: account id, IB account id, routing number,
   * three flag bytes of 1 or 0, note, days, requests, checks.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(accountInfo.accountId);
    dest.writeString(accountInfo.ibAccountId);
    dest.writeString(accountInfo.routingNumber);
    dest.writeByte((byte) (accountInfo.ddEnrolled ? 1 : 0));
    dest.writeByte((byte) (accountInfo.csEnrolled ? 1 : 0));
    dest.writeByte((byte) (accountInfo.pendingFlag ? 1 : 0));
    dest.writeString(accountInfo.note);
    dest.writeInt(accountInfo.days);

    dest.writeTypedArray(requests, flags);
    dest.writeTypedArray(checks, flags);
  }
}
