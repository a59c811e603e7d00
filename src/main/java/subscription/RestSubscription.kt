package subscription

/**
 * The transactions screen's name for the SSO-authenticated web subscription (same constructor:
 * SSO action and key; it authenticates and hands the web app parameters to its container).
 */
typealias RestSubscription = app.sso.SsoAuthSubscription
