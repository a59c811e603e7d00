/*
 * Callback receiving a boxed Integer result, so the value may be null.
 */
package app.activity.webdriver;

public interface IntegerCallback {
    void onResult(Integer result);
}
