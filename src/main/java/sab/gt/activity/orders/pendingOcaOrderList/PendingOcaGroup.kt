package sab.gt.activity.orders.pendingOcaOrderList

/** The OCA group row closing the pending list: the footer item, under the name the view model uses. */
typealias PendingOcaGroup = PendingOcaOrderListFooterItem

/** The row opening the pending list (the main order's place): the header item, under the name the view model uses. */
typealias PendingOcaPlaceholder = PendingOcaOrderListHeaderItem
