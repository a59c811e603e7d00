/*
 * Empty abstract base that makes its subclasses Serializable.
 */
package app.shared.account;

import java.io.Serializable;

public abstract class SerializableBase implements Serializable {

}
