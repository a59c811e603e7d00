/*
 * A record listener that also exposes its connection as IntFlags.
 */
package control;

import app.flags.IntFlags;

public interface ControlProvider extends RecordListener {


	public IntFlags getConnection();


}
