/*
 * Declares an abstract root item base type with no members of its own.
 */
package app.shared.account;

public abstract class AllocationRootItem {}
