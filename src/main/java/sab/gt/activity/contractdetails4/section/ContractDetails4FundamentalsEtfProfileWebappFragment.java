/*
 * Reuses ContractDetails4FundamentalsWebappFragment unchanged and overrides only the logger name,
 * so this section's log lines stand apart.
 */
package sab.gt.activity.contractdetails4.section;

/**
 * Section 'etf profile' webapp section
 *
 */
public final class ContractDetails4FundamentalsEtfProfileWebappFragment extends ContractDetails4FundamentalsWebappFragment {
    @Override public String loggerName() {
        return "ContractDetails4FundamentalsEtfProfileWebappFragment";
    }
}
