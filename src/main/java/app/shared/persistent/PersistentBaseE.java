/*
 * Empty abstract class; a SectionUrls constructor accepts one and ignores it.
 */
package app.shared.persistent;

public abstract class PersistentBaseE {
}
