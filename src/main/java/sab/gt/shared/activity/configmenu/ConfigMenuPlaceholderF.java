/*
 * Empty abstract class; it declares no fields or methods.
 */
package sab.gt.shared.activity.configmenu;

public abstract class ConfigMenuPlaceholderF {
}
