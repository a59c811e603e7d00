/*
 * Card action model that identifies itself by the id registered from the code "CP" and inherits
 * every card request from CardAction.
 */
package app.cards;

import app.lorvavia.ModelRegistry;

public class CardProductAction extends CardAction {

    public static final String cardProductCode = registerId("CP");

    public CardProductAction(ModelRegistry registry, String uuid) {
        super(registry, uuid);
    }

    @Override
    public String getModelName() {
        return cardProductCode;
    }

}
