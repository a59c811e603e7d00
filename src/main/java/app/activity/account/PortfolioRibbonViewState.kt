/*
 * Snapshot of the ribbon UI. The orientation flag and the three nullable one-shot event markers
 * are vars, which the presenter writes in place to switch or clear them.
 */
package app.activity.account

data class PortfolioRibbonViewState(
    val isDropDownListOpened: Boolean,
    val portraitDropDownList: List<IRibbonElement>,
    val staticPortraitElementMap: Map<String, RibbonElement>,
    val landScapeTabletList: List<IRibbonElement>,
    var isPortraitAndNotTablet: Boolean,
    var toggleDropDownEvent: AccountTypeMarker?,
    var ribbonVisibilityChangedEvent: AccountStateMarker?,
    var ribbonElementsReorderedEvent: AccountPlaceholder?
)
