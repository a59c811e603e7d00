/*
 * Callback that receives an SSO URL, or parameters as name and value pairs.
 */
package ssoserver;

public interface SsoListener {
    void onUrl(String url);

    void onParams(String name, String value);
}
