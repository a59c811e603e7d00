/*
 * A menu descriptor whose title and short subtitle come from string resources, carrying the masked
 * cards passed in and returning them from getCards.
 */
package app.activity.navmenu

import app.cards.MaskedCard
import app.compat.AndroidResources
import sab.gt.app.R

class DebitCardsItem(private val cards: Array<MaskedCard>) :
        NavMenuItemDescriptor(
                title = AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE),
                subtitle = AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE_SHORT)
        ) {

    fun getCards(): Array<out MaskedCard> = cards

}
