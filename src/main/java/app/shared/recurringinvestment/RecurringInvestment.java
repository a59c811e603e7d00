/*
 * Holds one recurring investment parsed from a JSON object and tagged with the number of the
 * account that owns it. A missing ID, conid, amount, currency, purchase method or frequency throws
 * JSONException, which is logged with the object and rethrown. Optional flags default to false.
 * Purchase method and frequency codes are turned into enum values by code name.
 */
package app.shared.recurringinvestment;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MessageUtils;

public class RecurringInvestment {
  public final String accountNumber;

  public final int  investmentId;
  public final int  conId;
  public final double  amount;
  public final String  currency;
  public final RecurringInvPurchaseMethod  purchaseMethod;
  public final boolean  autoConvertFx;
  public final RecurringInvFrequency  frequency;
  public final Long  startDate;
  public final Long  endDate;
  public final Long  deleteDate;
  public final Long  nextMaturityDate;
  public final boolean active;


  public RecurringInvestment(JSONObject object, String accountNumber) throws JSONException {
      // Assigned before the try block, so this value is the caller's account number rather than
      // anything read from the JSON.
      this.accountNumber = accountNumber;
    try {
      this.investmentId = object.getInt("recurringInvestmentId");
      this.conId = object.getInt("conid");
      this.amount = object.getDouble("amount");
      this.currency = object.getString("currency");
      // An unrecognised code does not throw; it leaves purchaseMethod null.
      this.purchaseMethod = RecurringInvPurchaseMethod.getByCodeName(object.getString("purchaseMethod"));
      this.autoConvertFx = object.optBoolean("isAutoConvertFX",false);
      this.frequency = RecurringInvFrequency.getByCodeName(object.getString("frequency"));
      // optLong returns 0 for a missing or unparsable key, so each of these four dates is boxed
      // from a primitive and a missing date reads as 0.
      this.startDate = object.optLong("startDate");
      this.endDate = object.optLong("endDate");
      this.deleteDate = object.optLong("deleteDate");
      this.nextMaturityDate = object.optLong("nextMaturityDate");
      this.active = object.optBoolean("isActive", false);
    } catch (JSONException e) {
      MessageUtils.logErrorWithCause(
          "RecurringInvestmentsRemoteAPI Can not parse recurring investment data: " + object, e);
      throw e;
    }
  }

  public double getAmount() {
    return amount;
  }

  public int getConId() {
    return conId;
  }

  public String getCurrency() {
    return currency;
  }

  public String getAccountNumber() {
    return accountNumber;
  }

  public RecurringInvFrequency getFrequency() {
    return frequency;
  }

  public boolean isActive() {
    return active;
  }

  public Long getNextMaturityDate() {
      return nextMaturityDate;
  }

  public RecurringInvPurchaseMethod getPurchaseMethod() {
    return purchaseMethod;
  }

  public int getInvestmentId() {
    return investmentId;
  }
}
