/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.connection.connect;

public abstract class ConnectionHandle
{

}
