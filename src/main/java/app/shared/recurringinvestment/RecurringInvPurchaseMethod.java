/*
 * Maps the purchase-method codes SHARES and CASH to constants. getByCodeName returns the first
 * constant whose code matches by CoreUtils.stringsEqual, or null for an unknown code.
 */
package app.shared.recurringinvestment;

import text.CoreUtils;

import java.util.Arrays;

public enum RecurringInvPurchaseMethod {
  SHARES( "SHARES"),
  CASH( "CASH");

  private final String m_codeName;

  private RecurringInvPurchaseMethod(String name) {
    m_codeName = name;
  }

  public static RecurringInvPurchaseMethod getByCodeName(final String name) {
    return  Arrays.stream(RecurringInvPurchaseMethod.values())
        .filter(r -> CoreUtils.stringsEqual(name, r.m_codeName))
        .findFirst()
        .orElse(null);
  }
}
