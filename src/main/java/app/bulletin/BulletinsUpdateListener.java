/*
 * Receives update notifications; only the bulletins update carries data, and the other three
 * callbacks take no arguments.
 */
package app.bulletin;

import sab.gt.shared.bulletin.BulletinsMessageHandler;

public interface BulletinsUpdateListener {
	
	void onBulletinsUpdated(BulletinsMessageHandler bulletins);

	void onFyisUpdated();

	void onInNutshellFyiCountUpdated();

	void onTwsPushUpdated();
}
