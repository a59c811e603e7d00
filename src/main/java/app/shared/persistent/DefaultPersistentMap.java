/*
 * A PersistentMap with a null name, so serialization uses the default separator.
 */
package app.shared.persistent;

public class DefaultPersistentMap extends PersistentMap {

}
