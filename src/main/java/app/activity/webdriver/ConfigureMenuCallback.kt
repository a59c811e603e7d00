package app.activity.webdriver

/**When the state changes, call the callback on the fragment to handle that event.*/
class ConfigureMenuCallback(private val fragment: WebDrivenFragment<*>,
                            private val controller: ConfigureMenuController) : (WebappConfigureMenuState) -> Unit {

    override fun invoke(state: WebappConfigureMenuState) = onStateChanged(state)

    fun onStateChanged(state: WebappConfigureMenuState) {
        fragment.onConfigureMenu(controller)
    }

}
