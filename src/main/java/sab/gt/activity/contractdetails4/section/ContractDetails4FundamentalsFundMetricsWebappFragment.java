/*
 * Inherits all behaviour from ContractDetails4FundamentalsWebappFragment and sets only its own
 * logger name, keeping its log output distinguishable.
 */
package sab.gt.activity.contractdetails4.section;

/**
 * Section 'fund metrics' webapp section
 *
 */
public final class ContractDetails4FundamentalsFundMetricsWebappFragment extends ContractDetails4FundamentalsWebappFragment {
    @Override public String loggerName() {
        return "ContractDetails4FundamentalsFundMetricsWebappFragment";
    }
}
