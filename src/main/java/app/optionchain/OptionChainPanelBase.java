/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package app.optionchain;

public abstract class OptionChainPanelBase
{
}
