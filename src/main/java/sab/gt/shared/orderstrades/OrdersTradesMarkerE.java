/*
 * An empty abstract class that declares no members or behavior.
 */
package sab.gt.shared.orderstrades;

public abstract class OrdersTradesMarkerE {}
