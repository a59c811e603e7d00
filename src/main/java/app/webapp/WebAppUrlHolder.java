/*
 * Declares a type that can get and set a web app URL string.
 */
package app.webapp;

public interface WebAppUrlHolder {
    String getWebAppUrl();
    void setWebAppUrl(String str);
}
