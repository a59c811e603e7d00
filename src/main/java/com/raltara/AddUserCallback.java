/*
 * An empty abstract base with no members of its own.
 */
package com.raltara;

public abstract class AddUserCallback {
}
