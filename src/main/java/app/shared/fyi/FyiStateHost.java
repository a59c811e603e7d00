package app.shared.fyi;

/**
 * Abstract host type with no members.
 */
public abstract class FyiStateHost {
}
