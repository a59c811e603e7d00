/*
 * Passes the unicode-error callback from FixUtils to ErrorHandler's threaded notification.
 */
package fix.message;

import com.connection.fix.FixUtils;

public abstract class FixMessageBase extends FixUtils {

	@Override
	public void onUnicodeError() {
		ErrorHandler.notifyError();
	}

}
