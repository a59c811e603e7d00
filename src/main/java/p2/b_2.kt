package p2

/**
 * The main-thread Handler dispatcher: kotlinx-coroutines-android's HandlerDispatcher (its sealed class and its
 * HandlerContext subclass are on the class path), named here as this package uses it.
 */
typealias b_2 = kotlinx.coroutines.android.HandlerDispatcher
