/*
 * Holds one ItemVector for a list model. The vector is made once, in the constructor, by whatever
 * factory sits in the static factory field at that moment, so a custom ItemVector type can be
 * plugged in. setFactory swaps that factory for holders built later, and a null argument restores
 * DEFAULT_FACTORY.
 */
package app.tablemodel;

public class DefaultItemListHolder extends ItemListHolder {

    public static final ItemFactory DEFAULT_FACTORY = new ItemFactory() {

        @Override
        public ItemVector create() {
            return new ItemVector();
        }
    };
    /**
     * Read only in the constructor, so replacing it changes holders built afterwards and leaves
     * existing ones with their vector.
     */
    public static ItemFactory factory = DEFAULT_FACTORY;
    public final ItemVector items;

    /**
     * create instance
     */
    public DefaultItemListHolder() {
        this.items = factory.create();
    }

    @Override
    public ItemVector getItems() {
        return items;
    }

    public static void setFactory(ItemFactory theFactory) {
        // Mapping null to DEFAULT_FACTORY means a call through this setter never leaves the
        // constructor with a null factory.
        factory = theFactory == null ? DEFAULT_FACTORY : theFactory;
    }


    /**
     * Factory to create ItemVector instances.<br>
     * It defines the creation method only.
     *
     * @see ItemListHolder
     */
    public interface ItemFactory {
        ItemVector create();
    }

}
