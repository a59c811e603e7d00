/*
 * Describes what a selectable row shows; the default getIconResource ignores the context and
 * returns iconResource, and implementers may override it.
 */
package sab.gt.shared.activity.orders.orderentry

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

interface SelectableItem {
    
    val title: String
    
    @get:StringRes
    val descriptionResource: Int
    
    @get:DrawableRes
    val iconResource: Int
    
    @DrawableRes
    fun getIconResource(context: Context): Int = this.iconResource
}
