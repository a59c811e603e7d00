/*
 * Parses one account entry of the recurring-investment response: the user, the account number, the
 * eligibility flag, and each nested investment, which is tagged with this account's number. A
 * JSONException from any required key or nested investment is logged together with the whole JSON
 * object and then rethrown to the caller.
 */
package app.shared.recurringinvestment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MessageUtils;

public class RecurringInvAccount {

  public final String user;
  public final String accountNumber;
  public final boolean eligible;

  /**
   * Filled only by the constructor; getInvestments hands out this same mutable list.
   */
  public final List<RecurringInvestment> investments = new ArrayList<>();

  public RecurringInvAccount(JSONObject object) throws JSONException {
    try {
      this.user = object.getString("user");
      this.accountNumber = object.getString("custAcctNumber");
      // A missing isAcctEligible key counts as not eligible.
      this.eligible = object.optBoolean("isAcctEligible", false);
      // When the key is absent or not an array, the account simply has no investments.
      final JSONArray re = object.optJSONArray("recurringInvestments");
      if (re != null) {
        for (int i = 0; i < re.length(); i++) {
          investments.add(new RecurringInvestment(re.getJSONObject(i),  this.accountNumber));
        }
      }

    } catch (JSONException e) {
      MessageUtils.logErrorWithCause("RecurringInvestmentsRemoteAPI Can not parse recurring inv account data: " + object, e);
      throw e;
    }
  }

  public String getAccountNumber() {
    return accountNumber;
  }

  public boolean isEligible() {
    return eligible;
  }

  public List<RecurringInvestment> getInvestments() {
    return investments;
  }
}
