/*
 * Receives either both estimated price bounds or an error text.
 */
package app.study;

public interface PriceRangeCallback {
    void onSuccess(String estMinPrice, String estMaxPrice);

    void onError(String apiError);
}
