/*
 * A String view over ObjectVector: addItem and getItem wrap addElement and elementAt with a String
 * cast, and toStringArray copies the items into a new String array in index order.
 */
package utils;

public class StringVector extends ObjectVector {

    public StringVector() {
    }

    public StringVector(int capacity) {
        super(capacity);
    }

    public StringVector(String[] items) {
        super(items);
    }

    public void addItem(String item) {
        this.addElement(item);
    }

    public String getItem(int index) {
        return (String)this.elementAt(index);
    }

    public String[] toStringArray() {
        int size = this.size();
        String[] items = new String[size];

        for(int index = 0; index < size; ++index) {
            items[index] = this.getItem(index);
        }

        return items;
    }

}
