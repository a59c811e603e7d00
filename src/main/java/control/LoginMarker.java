/*
 * Marker interface declaring no methods; implementing it only tags a type.
 */
package control;

public interface LoginMarker {
}
