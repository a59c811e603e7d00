/*
 * Receives parsed contract-query replies. Only onRequest, the error path, must be implemented; the
 * four detail hooks are empty by default, so a subclass overrides just the reply kinds it expects.
 */
package optionchain;

public abstract class ContractCallback {
    public abstract void onRequest(String result, int requestId);

    public void onContractDetails(String symbol, String exchange, String type, String currency, String action, String primaryExchange, String right, String strike) {
    }

    public void onLegContracts(String symbol, String exchange, String action, String currency, LegContractsReply legs) {
    }

    public void onLegContractDetail(String symbol, String exchange, String underlyingConid, String currency, String expiry, String maturityDate, String right, String strike) {
    }

    public void onContractAnalytics(String option, String expiry, String strike, String right, String multiplier, String endTime) {
    }
}
