/*
 * Relies entirely on ContractDetails4FundamentalsWebappFragment and overrides just the logger
 * name, so its log lines are identifiable.
 */
package sab.gt.activity.contractdetails4.section;

/**
 * Section 'holdings' webapp section
 *
 */
public final class ContractDetails4FundamentalsHoldingsWebappFragment extends ContractDetails4FundamentalsWebappFragment {
    @Override public String loggerName() {
        return "ContractDetails4FundamentalsHoldingsWebappFragment";
    }
}
