/*
 * Holds one int constant, view_tree_lifecycle_owner, read by name.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static final int view_tree_lifecycle_owner = 2131431690;
}
