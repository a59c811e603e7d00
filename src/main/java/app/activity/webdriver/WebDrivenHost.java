package app.activity.webdriver;

/**
 * The web-driven subscription a web app's URL logic is built for (every WebDrivenSubscription is one); Java and
 * Kotlin callers name the URL logic's host with it.
 */
public interface WebDrivenHost extends ActivityHost {
}
