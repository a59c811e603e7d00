package websections;

import webapp.section.WebViewProvider;

/**
 * Hands out the web view wrapper of a web section by the section's id (the screen hosting the
 * sections implements it; the section subscriptions look their web view up through it).
 */
public interface WebViewWrapperProvider extends WebViewProvider {
}
