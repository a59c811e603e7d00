package app.shared.recurringinvestment;

import app.compat.AndroidResources;

import sab.gt.app.R;

import text.CoreUtils;

import java.util.Arrays;

/**
 * How often a recurring investment buys (the "frequency" code of the recurring investments reply),
 * with its display name for the investment summary (RecurringInvViewHelper.frequencyName).
 */
public enum RecurringInvFrequency {
  WEEKLY("WEEKLY", R.string.recurring_inv_frequency_weekly),
  BIWEEKLY("BIWEEKLY", R.string.recurring_inv_frequency_biweekly),
  MONTHLY("MONTHLY", R.string.recurring_inv_frequency_monthly),
  QUARTERLY("QUARTERLY", R.string.recurring_inv_frequency_quarterly);

  private final String m_codeName;
  private final int m_nameRes;

  RecurringInvFrequency(String codeName, int nameRes) {
    m_codeName = codeName;
    m_nameRes = nameRes;
  }

  public String displayName() {
    return AndroidResources.getString(m_nameRes);
  }

  /**
   * Matches on the wire code, as RecurringInvPurchaseMethod does; null for an unknown or null code.
   */
  public static RecurringInvFrequency getByCodeName(final String name) {
    return Arrays.stream(RecurringInvFrequency.values())
        .filter(r -> CoreUtils.stringsEqual(name, r.m_codeName))
        .findFirst()
        .orElse(null);
  }
}
