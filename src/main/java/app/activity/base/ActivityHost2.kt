package app.activity.base

/**
 * The screen (activity or fragment) that shows a subscription: the name some Kotlin callers use for
 * [ActivityHost]. Java callers use ActivityHost itself.
 */
typealias ActivityHost2 = ActivityHost
