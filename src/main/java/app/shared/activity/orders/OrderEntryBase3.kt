/*
 * Narrows a time-in-force selector over routing specs so that the OPG route cannot be chosen while
 * the order holder reports an overnight session. isOvernightOrder is the one test the rest builds
 * on. It feeds the allowed, disabled and read-only checks, and it switches the subtitle and
 * warning dialog to a formatted overnight message naming the route.
 */
package app.shared.activity.orders

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.compat.AndroidResources
import orders.RoutingSpec
import orders.TimeInForce
import res.StringIds2
import app.shared.ui.AlertDialogFragment
import text.CoreUtils

abstract class OrderEntryBase3(
    val orderHolder: OrderEntryDataHolder?,
    viewHost: OrderViewHost,
    list: ArrayList<RoutingSpec?>?,
    view: View,
    listener: ValueChangeListener,
    label: String?
) : TimeInForceSelector(viewHost, list, view, listener, label) {

    /**
     * For an overnight route the subtitle is the overnight message with the route's display name
     * filled in; otherwise the base subtitle is used.
     */
    override fun getSubtitle(): String? {
        val ro: RoutingSpec? = getSelectedValue() as RoutingSpec?
        return if (ro != null && isOvernightOrder(ro)) {
            String.format(
                AndroidResources.getString(StringIds2.overnightRouteMessage),
                ro.getRoute().displayName
            )
        } else {
            super.getSubtitle()
        }
    }

    /**
     * Read-only when nothing is selected, the selected route is disabled or not selectable, or
     * isActive is set.
     */
    open val isReadOnly2: Boolean
        get() {
            val selectedVal = getSelectedValue() as RoutingSpec?
            return !isSelected || disabledValues().contains(selectedVal)
                    || isActive || !isSelectableOrder(selectedVal)
        }

    /** The listed routes that are shown but cannot be chosen. */
    open fun disabledValues(): List<RoutingSpec?> =
        (getItems() ?: emptyList<Any?>()).map { it as RoutingSpec? }.filter { !isSelectableOrder(it) }

    /**
     * Every value check from the base selector goes through the overnight exclusion first.
     */
    override fun isValueAllowed(value: Any?): Boolean {
        return isSelectableOrder(value as RoutingSpec?)
    }

    /**
     * All four conditions must hold: a holder exists, a route is given, it equals OPG, and the
     * holder is in an overnight session; a null holder or route returns false.
     */
    open fun isOvernightOrder(ro: RoutingSpec?): Boolean {
        return orderHolder != null
                && ro != null
                && CoreUtils.objectsEqual(ro.getRoute(), TimeInForce.OPG)
                && orderHolder.isOvernightSession()
    }

    open fun isSelectableOrder(ro: RoutingSpec?): Boolean {
        return if (isOvernightOrder(ro)) {
            // Calls the superclass check rather than isValueAllowed, because the override above
            // delegates here and would recurse endlessly.
            false
        } else super.isValueAllowed(ro)
    }

    /**
     * Does nothing unless the current selection is an overnight route.
     */
    open fun showOvernightWarning() {
        val selectedValue = getSelectedValue() as RoutingSpec?
        if (selectedValue != null && isOvernightOrder(selectedValue)) {
            val bundle: Bundle = AlertDialogFragment.createFragmentBundle(
                0,
                null,
                String.format(
                    AndroidResources.getString(StringIds2.overnightRouteMessage),
                    selectedValue.getRoute().displayName
                ),
                AndroidResources.getString(StringIds2.dialogButtonLabel),
                null
            )
            val dialog = AlertDialogFragment()
            dialog.setArguments(bundle)
            // The host activity must be a FragmentActivity for this cast to succeed.
            dialog.show((host().activity as FragmentActivity).supportFragmentManager, null)
        }
    }
}
