/*
 * Persists a single root activity class in AppConfig under ROOT_ACTIVITY as its class name, and
 * caches the decoded holder in the static current field. The lifecycle hooks take the root from
 * Describable activities, where returning NONE clears it; for other activities they load and
 * rewrite the stored root. onStartActivity also records the last navigation root activity.
 * loadRoot reads storage only while current is null, so saveRoot and clearRoot update current and
 * storage together. Every hook does nothing until TwsPlatform reports it is initialized.
 */
package app.root;

import android.app.Activity;

import app.activity.base.Describable;
import app.activity.navmenu.NavMenuBlankActivity;
import app.activity.navmenu.NavMenuController;
import app.client.TwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import app.webapp.Loadable;
import app.webapp.Serializable2;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Persists the root activity class under the "ROOT_ACTIVITY" key so it can be restored.
 * <p/>
 * Activities meant to be a part of this flow implement {@link app.activity.base.Describable}.
 */

public class RootActivityHolder implements Serializable2, Loadable {

	public static RootActivityHolder current;

	public Class rootClass;

	/**
	 * This sentinel is compared by identity in applyDescription, so a separate holder with a null
	 * class is saved rather than cleared.
	 */
	public static RootActivityHolder NONE = new RootActivityHolder((Class) null);

	public RootActivityHolder(Class rootClass) {
		this.rootClass = rootClass;
	}

	public RootActivityHolder(String data) {
		load(data);
	}

	public static void clearRoot() {
		current = null;
		AppConfig.instance.putString("ROOT_ACTIVITY", "");
		log("cleared");
	}

	public static boolean isEnabled() {
		return TwsPlatform.isInitialized();
	}

	public static boolean onResumeActivity(Activity activity) {
		if (!isEnabled()) return true;

		if(activity instanceof Describable){
			applyDescription(activity);
		} else {
			// Re-saving the loaded root rewrites the same stored name. A root whose class failed
			// to load is written back as an empty string.
			final RootActivityHolder root = loadRoot();
			if (root != null) {
				saveRoot(root);
			}
		}
		return true;
		}

	public static void restoreRoot() {
		if (!isEnabled()) return;
		final RootActivityHolder root = loadRoot();
		if (root != null) {
			saveRoot(root);
		}
	}

	public static void onStartActivity(Activity activity) {

		if (!isEnabled()) return;
		if(activity instanceof Describable){
			applyDescription(activity);
		}

		final PersistentSettingsApi instance = UserPersistentStorage.getInstance();
		if (instance != null
				&& NavMenuController.isNavigationRootActivity(activity)
		&& !(activity instanceof NavMenuBlankActivity) ) {
			// blank activity must not become destination
			instance.setLastActiveActivity(activity.getClass());
		}

	}


	public static void applyDescription(Activity activity) {
		final RootActivityHolder root = ((Describable) activity).description();
		if (root == NONE) {
			clearRoot();
		} else {
			saveRoot(root);
		}
	}

	public static void reapplyRoot() {
		if (!isEnabled()) return;
		final RootActivityHolder root = loadRoot();
		if (root != null) {
			saveRoot(root);
		}
	}

	public static RootActivityHolder loadRoot() {
		if (current == null) {
			final String codec = AppConfig.instance.getString("ROOT_ACTIVITY");
			// An empty stored string yields null, so after clearRoot the next load returns null
			// instead of a holder.
			current = CoreUtils.isNotEmpty(codec)
					? new RootActivityHolder(codec) : null;
		}
		return current;
	}

	public static void saveRoot(RootActivityHolder root) {
		RootActivityHolder.current = root;
		AppConfig.instance.putString("ROOT_ACTIVITY",
				current != null ? current.serialize() : "");
	}

	/**
	 * Encodes the root activity as its class name.
	 *
	 * @return the class name, or an empty string without a root class
	 */
	@Override public String serialize() {
		final String codec = rootClass != null
							 ? rootClass.getName()
							 : "";

		log("encoded:" + codec);

		return codec;
	}

	@Override public void load(String codec) {
		try {
			if (CoreUtils.isNotEmpty(codec)) {
				rootClass = Class.forName(codec);
			}
		} catch (ClassNotFoundException e) {
			// On failure rootClass stays null, so loadRoot still returns a holder, and that holder
			// later serializes to an empty string.
			MessageUtils.logError("Unable to locate root activity class:" + codec);
		}
	}

	public static void log(String message) {
		if(MessageUtils.isExtLogEnabled()) {

		MessageUtils.logDebug("RootActivity: " + message);
		}
	}
}
