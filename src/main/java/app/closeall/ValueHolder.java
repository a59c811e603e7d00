/*
 * Declares a keyed, named value with a default, lookup by name, refresh and reset.
 */
package app.closeall;

public interface ValueHolder {
    String getKey();
    Object getValue();
    void setDefault(Object value);
    void setName(String name);
    void setValue(Object value);
    Object lookup(String name);
    void refresh();
    void reset();

}
