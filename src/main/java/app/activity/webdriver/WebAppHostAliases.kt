package app.activity.webdriver

/**
 * Names some Kotlin callers use for [ActivityHost], the host a REST web app's URL logic reports to
 * (a web-driven subscription). Java callers use ActivityHost itself.
 */
typealias WebAppSubscription = ActivityHost
