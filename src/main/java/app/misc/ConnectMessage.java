/*
 * Abstract socket transport that carries one boolean flag and is created only through a static
 * Factory, so callers such as AuthConnection need no concrete subclass.
 */
package app.misc;

import com.connection.connect.ConnectionParams;
import com.connection.connect.SocketConnection;

public abstract class ConnectMessage extends SocketConnection {

	public static Factory factory;
	public boolean flag;

	public static ConnectMessage fromConnection(ConnectionParams req) {
		// setFactory must run first; while factory is still null, this throws
		// NullPointerException.
		return factory.create(req);
	}

	public static void setFactory(Factory factory) {
		ConnectMessage.factory = factory;
	}

	public ConnectMessage(ConnectionParams req) {
		super(req);
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return flag;
	}

	public interface Factory {
		public ConnectMessage create(ConnectionParams req);
	}
}
