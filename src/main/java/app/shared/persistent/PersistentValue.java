package app.shared.persistent;

/**
 * Empty abstract base type.
 */
public abstract class PersistentValue {
}
