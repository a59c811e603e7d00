/*
 * Callback for OptionChain and ChainExpiration loads: onSuccess, or onError with a message.
 */
package chart2;

public interface ChainLoadListener {
    void onError(String errorMessage);
    void onSuccess();
}
