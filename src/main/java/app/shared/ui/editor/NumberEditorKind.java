/*
 * Declares an empty abstract type with no members.
 */
package app.shared.ui.editor;

public abstract class NumberEditorKind {

}
