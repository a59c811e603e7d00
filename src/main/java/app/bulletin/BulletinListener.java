/*
 * Callbacks for an on-screen state change and for a bulletin update.
 */
package app.bulletin;

import app.notify2.Bulletin;

public interface BulletinListener {

	public void onScreen(boolean b);

	public void updateFromBulletinHandler(Bulletin gtmb);
}
