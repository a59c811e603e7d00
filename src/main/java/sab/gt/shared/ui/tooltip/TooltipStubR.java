/*
 * Declares an empty abstract class in this package, with no members.
 */
package sab.gt.shared.ui.tooltip;

public abstract class TooltipStubR {
}
