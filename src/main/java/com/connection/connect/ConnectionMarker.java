/*
 * Empty marker interface that declares no methods for its implementers.
 */
package com.connection.connect;

public interface ConnectionMarker {
}
