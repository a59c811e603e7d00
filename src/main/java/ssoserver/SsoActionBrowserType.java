/*
 * Chooses whether an SSO action's page opens in an internal or external browser.
 */
package ssoserver;

public enum SsoActionBrowserType {
    INTERNAL,
    EXTERNAL
}
