package app.shared.activity.orders

/** The predefined account data of an order entry under the name the Kotlin callers use. */
typealias LinkRouter = PredefinedAccount
