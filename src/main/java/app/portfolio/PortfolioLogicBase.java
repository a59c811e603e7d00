/*
 * Shared base for portfolio table logic: it builds the set of column ids to request, tracks the
 * viewport positions that subclasses move, and composes a flags string. The columns are built by a
 * field initializer that calls the abstract getRows. That call runs before any subclass
 * constructor body, so overrides must not rely on subclass instance fields. updateColumns rebuilds
 * the set and, only when it changed and the logic is active, calls refresh so the new set is
 * requested.
 */
package app.portfolio;

import control.AllowedFeatures;
import control.Control;

import java.util.Collection;

import app.contract2.ContractDetailsOpener;

import app.flags.IntFlags;
import app.flags.MarketDataField;

public abstract class PortfolioLogicBase {
  public static final IntFlags DEFAULT_COLUMNS = new IntFlags(63, 48, 14, 15, 16, 18, 19, 46, 23, 50, 437, 135, 447, 470, 471, 162, 478, 184, 469, 565);
  public int viewportPosition;
  public int viewportEndPosition;
  public int lastRequestedViewportPosition;
  public IntFlags columns = buildColumns();
  
  public abstract Collection getRows();
  
  public IntFlags getColumns() {
    return columns;
  }
  
  public abstract void refresh();
  
  public void updateColumns() {
    IntFlags newColumns = buildColumns();
    // When fieldsDiffer reports no difference, both the current set and the subscription are left
    // alone.
    if (MarketDataField.fieldsDiffer(columns, newColumns)) {
      columns = newColumns;
      if (isActive()) {
        refresh();
      }
    }
  }
  
  public final String getFlagsString() {
    StringBuilder fields = new StringBuilder();
    appendFlags(fields);
    return fields.toString();
  }
  
  public abstract boolean isActive();
  
  /**
   * The flags are appended in the order customer, z, then M. Each append method adds a record
   * separator only when the builder already has text.
   */
  public void appendFlags(StringBuilder fields) {
    ZalbeVioLogic.appendCustomerFlag(fields);
    ZalbeVioLogic.appendZFlag(fields);
    ZalbeVioLogic.appendMFlag(fields);
  }
  
  public IntFlags buildColumns() {
    // Order of assembly: the default ids, then the row column ids, then ids gated by cache-manager
    // settings, then the internal-build ids, and last the contract-details attribute set.
    IntFlags cols = new IntFlags(DEFAULT_COLUMNS);
    cols.addAll(getRows());
    AllowedFeatures cacheManager = Control.getInstance().getCacheManager();
    if (cacheManager.isPositionContextEnabled()) {
      cols.add(186);
    }
    if (cacheManager.isPositionAggregationContextShown()) {
      cols.add(224);
    }
    if (cacheManager.isPositionValuesBaseCurrencyEnabled()) {
      cols.add(228);
    }
    if (AllowedFeatures.isInternalBuild()) {
      cols.add(455);
      cols.add(18);
      cols.add(14);
      cols.add(15);
      cols.add(16);
      cols.add(51);
    }
    cols.merge(ContractDetailsOpener.createAttributeSet());
    return cols;
  }
  
  public void onReset() {}
}
