/*
 * Wraps the AccessibilityDelegateCompat callbacks so that each one writes a log line when logAll()
 * is true and then defers to the base implementation. Results and behaviour stay unchanged. The
 * logger is built once at construction from loggerName(), and subclasses reach it through logger()
 * so their own messages go to the same log.
 */
package sab.gt.shared.util.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import text.Logger
import utils.BaseLogger

/**
 * Base class for accessibility delegates that produces logs for accessibility-related callbacks
 */
open class LoggedAccessibilityDelegate(private val loggerName: String? = null) : AccessibilityDelegateCompat() {

    /**
     * This runs during construction, so an overriding loggerName() is called before the subclass's
     * own fields are set. It must return a value that needs none of them, as the constant in
     * PausedMarketDataAccessibilityDelegate does.
     */
    private val logger: Logger = BaseLogger("${loggerName()}@${this.hashCode()}")

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        if (logger.logAll()) {
            logger.log(".dispatchPopulateAccessibilityEvent. viewId=${host.id}, event=${event}", true)
        }
        // The base result is returned unchanged, so logging never alters what the framework sees.
        return super.dispatchPopulateAccessibilityEvent(host, event)
    }

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        if (logger.logAll()) {
            logger.log(".getAccessibilityNodeProvider. viewId=${host.id}", true)
        }
        return super.getAccessibilityNodeProvider(host)
    }

    /**
     * Open, and used by subclasses in place of the private field so their messages share this name
     * and log level check.
     */
    open fun logger(): Logger {
        return logger
    }

    open fun loggerName(): String {
        // A null constructor argument falls back to the class-level default name.
        return loggerName ?: DEFAULT_LOGGER_NAME
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) {
            logger.log(".onInitializeAccessibilityEvent. viewId=${host.id}, event=${event}", true)
        }
        super.onInitializeAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        if (logger.logAll()) {
            logger.log(".onInitializeAccessibilityNodeInfo. viewId=${host.id}, info=${info}", true)
        }
        super.onInitializeAccessibilityNodeInfo(host, info)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) {
            logger.log(".onPopulateAccessibilityEvent. viewId=${host.id}, event=${event}", true)
        }
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
        if (logger.logAll()) {
            logger.log(".onRequestSendAccessibilityEvent. viewId=${host.id}, childId=${child.id}, event=${event}",
                true)
        }
        // The base return value decides whether the event keeps travelling up to the parent;
        // subclasses that override this can stop it by returning false.
        return super.onRequestSendAccessibilityEvent(host, child, event)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (logger.logAll()) {
            logger.log(".performAccessibilityAction, viewId=${host.id}  action=${action}, args=${args}", true)
        }
        // Logs the action and arguments before delegating, and returns whether the base handled
        // the action.
        return super.performAccessibilityAction(host, action, args)
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        if (logger.logAll()) {
            logger.log(".sendAccessibilityEvent, viewId=${host.id} eventType=$eventType", true)
        }
        super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) {
            logger.log(".sendAccessibilityEventUnchecked. viewId=${host.id}, event=${event}", true)
        }
        super.sendAccessibilityEventUnchecked(host, event)
    }

    companion object {
        private const val DEFAULT_LOGGER_NAME = "LoggedAccessibilityDelegate"
    }

}
