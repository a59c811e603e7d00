/*
 * Lists the configure menus a web page can show and how each one asks the subscription to open or
 * close it. tryOpen and tryClose return whether the controller should record the change, and
 * CLOSED refuses both.
 */
package app.activity.webdriver

enum class WebappConfigureMenuState {
    CLOSED,
    HOME_GENERAL {
        override fun tryOpen(subscription: WebDrivenSubscription): Boolean = subscription.invokeAction("open_configure")

        override fun tryClose(subscription: WebDrivenSubscription): Boolean = subscription.closeConfigureMenu() != null

    },
    HOME_SHORTCUTS {
        override fun tryOpen(subscription: WebDrivenSubscription): Boolean = subscription.invokeAction("toggle_shortcuts_config")

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            // Sends a cancel command but reports false, so close() keeps this state recorded.
            subscription.sendCommand("COD_CONFIG_CANCEL")
            return false
        }
    },
    MARKETS_GENERAL {
        override fun tryOpen(subscription: WebDrivenSubscription): Boolean = subscription.invokeAction("open_configure")

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            subscription.sendCommand("COD_CONFIG_CANCEL")
            return false
        }
    };

    open fun tryOpen(subscription: WebDrivenSubscription): Boolean {
        return false
    }

    open fun tryClose(subscription: WebDrivenSubscription): Boolean {
        return false
    }

}
