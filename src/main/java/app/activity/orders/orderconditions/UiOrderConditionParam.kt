package app.activity.orders.orderconditions

/** The editable condition parameters; OrderConditionType and ConditionCellItem use this spelling of UIOrderConditionParam. */
typealias UiOrderConditionParam = UIOrderConditionParam
