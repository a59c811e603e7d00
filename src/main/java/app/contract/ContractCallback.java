/*
 * Receives either an error message or the two lists of result pages.
 */
package app.contract;

import java.util.List;

public interface ContractCallback {
    void onMessage(String msg);

    void onResult(List urlPages, List phonePages);
}
