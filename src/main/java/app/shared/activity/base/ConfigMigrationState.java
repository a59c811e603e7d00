/*
 * Moves per-user settings stores from plain login names to encrypted names and, for eligible
 * accounts, copies the paper login's settings into the prod login's store. Constructing an
 * instance runs runMigration at once. It stops without calling onDone when disconnected or without
 * a session. Otherwise it renames both logins' configs through migrateUserConfig, then uses the
 * account type, the applicant flags and the file modification times to decide whether
 * migratePaperSettings copies keys. onDone runs on every path past the session check, and
 * migrateImpactPreferences runs only after a full pass. The static helpers inspect the
 * shared_prefs directory and the saved watch lists.
 */
package app.shared.activity.base;

import android.app.Application;
import android.content.Context;

import control.AllowedFeatures;
import control.Control;
import control.UserAccountTypes;

import login.UserCredentials;

import session.UserSession;

import app.config.AppServices;

import app.shared.persistent.PreferencesWrapper;
import app.shared.persistent.UserPersistentStorage;

import app.shared.web.ImpactRemoteApi;

import com.connection.auth2.AuthenticationHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

import text.CoreUtils;

import utils.DateFormats;
import utils.MessageUtils;
import utils.StringCallback;
import utils.StringHelper;

/**
 * This class checks which user is currently logged in and, if needed, migrates
 * the user's settings between the PAPER and PROD configs.
 *
 */
public class ConfigMigrationState {

    public final Runnable onDone;
    public static WatchlistSource watchlistSource;

    public static Control getControlState() {
        return Control.getInstance();
    }

    /**
     * To run migration, just start this class instance.
     *
     * @param onDone runs after the migration checks if connected and logged in
     */
    public ConfigMigrationState(Runnable onDone) {
        // onDone is assigned before runMigration because runMigration calls onDone.run()
        // synchronously on several of its paths.
        this.onDone = onDone;
        runMigration();
    }

    /**
     * Renames one login's settings from the plain name to the encrypted name. Nothing happens for
     * an empty login, or when the plain file is absent. If both files exist, an error is logged
     * and neither file is touched. Otherwise the plain store is copied into the encrypted store
     * with no key list, and the plain file is deleted; the delete result is only reported when
     * debug logging is on.
     */
    public static void migrateUserConfig(final String paperLogin) {
        if (CoreUtils.isEmpty(paperLogin)) {
            return;
        }

        String userFilePath = getConfigPath(paperLogin);
        File userFile = new File(userFilePath);
        String encryptedLogin = StringHelper.encryptValue(paperLogin);

        String encryptedFilePath = getConfigPath(encryptedLogin);
        File encryptedFile = new File(encryptedFilePath);

        if (encryptedFile.exists() && userFile.exists()) {
            MessageUtils.logError("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
            return;
        }

        if (userFile.exists()) {
            Application app = AppServices.getInstance().getApplication();
            PreferencesWrapper unencryptedSettings = new PreferencesWrapper(
                    UserPersistentStorage.storageName(paperLogin), app);
            PreferencesWrapper encryptedSettings = new PreferencesWrapper(
                    UserPersistentStorage.storageName(encryptedLogin), app);

            encryptedSettings.copyFrom(unencryptedSettings, null);
            boolean success = userFile.delete();

            if (AuthenticationHandler.isDebug()) {
                MessageUtils.logWithFlag(
                        String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", userFilePath), true);
                MessageUtils.logWithFlag(
                        String.format("ConfigMigrationState:  %s to remove original file '%s' ", success ? "succeeded" : "failed", userFilePath),
                        true);
            }
        }
    }

    /**
     * Builds dataDir/shared_prefs/<storageName>.xml. The login goes through storageName, so a
     * plain login and an encrypted login each give their own file.
     */
    public static String getConfigPath(String userName) {
        return String.format("%s/shared_prefs/%s.xml", getDataDir(), UserPersistentStorage.storageName(userName));
    }

    public static String getDataDir() {
        return AppServices.getInstance().getApplication().getApplicationInfo().dataDir;
    }

    /**
     * @return true if found any user-specific configs, false in all other cases
     */
    public static boolean hasUserSettings() {
        File sharedFolder = new File(String.format("%s/shared_prefs/", getDataDir()));
        // File.list returns null when the directory is missing or unreadable, and that case ends
        // in false.
        String[] configs = sharedFolder.list();

        if (configs != null && configs.length > 0) {
            for (String fileName : configs) {
                // The first fixed name also begins with the user-config prefix tested below, so it
                // must be skipped explicitly. This comparison ignores case, while startsWith does
                // not.
                if (MessageUtils.equalsIgnoreCaseSafe(fileName, "sab.gt.app.persistance.storage.xml")
                        || MessageUtils.equalsIgnoreCaseSafe(fileName, "sab.gt.app_preferences.xml")) {
                    // not user-specific configs, skipping them
                    continue;
                }

                if (fileName.startsWith("sab.gt.app.persistance.storage.")) {
                    if (MessageUtils.isExtLogEnabled()) {
                        MessageUtils.logDebug(String.format(
                                "ConfigMigrationState.hasUserSettings=true since found at least one user specific config '%s'", fileName));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasWatchLists() {
        List quotes = AppServices.getSharedStorage().getQuotes();
        return quotes != null && !quotes.isEmpty();
    }

    /**
     * Returns true only when saved watch lists exist and hasUserSettings finds no user-specific
     * config; without watch lists it is false whatever configs exist.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        if (!hasWatchLists()) {
            if (MessageUtils.isExtLogEnabled()) {
                MessageUtils.logDebug("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since "
                        + "not found free-user's saved watch-lists.");
            }
            return false;
        }
        return !hasUserSettings();
    }

    public final void migrateImpactPreferences(Context app) {
		// The restore runs only when the feature flag allows it, and its outcome, success or
		// failure, is only logged.
		if (!AllowedFeatures.isImpactMigrationSettingEnabled()) {
			MessageUtils.logWarning("ConfigMigrationState.impactPreferencesMigration migration is not allowed");
			return;
		}
		ImpactRemoteApi.restoreSettings(app, new StringCallback<String>() {
			@Override
			public void onResult(String result) {
				MessageUtils.logWithFlag("ConfigMigrationState.impactPreferencesMigration. Migration request successful. Service response: " + result, true);
			}

			@Override
			public void onFailure(String error) {
				MessageUtils.logError("ConfigMigrationState.impactPreferencesMigration. Migration request failed with reason: " + error);
			}
		});
	}

    public final void runMigration() {
        // mapping Prod -> Paper
        final Control controlState = getControlState();

        // A disconnected state or a missing session ends the run here without calling onDone.
        if (!controlState.isConnected()) {
            MessageUtils.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
            return;
        }
        UserSession session = AppServices.getSessionManager().getCurrentSession();
        if (session == null) {
            MessageUtils.logWithFlag( "mapProdToPaper-ConfigMigrationState: finishing due no login "
                    + "parameters", true);
            return;
        }
        final UserCredentials credentials = session.getUser();
        final String paperLogin = credentials.getPaperLogin();
        final String prodLogin = credentials.getEffectiveLogin();

        // Move configs saved under the original user name to the encrypted name
        migrateUserConfig(paperLogin);
        migrateUserConfig(prodLogin);

        // Both logins are encrypted after migrateUserConfig, so the stores opened below are the
        // renamed ones.
        final String paperLoginEncrypted = StringHelper.encryptValue(paperLogin);
        final String prodLoginEncrypted = StringHelper.encryptValue(prodLogin);
        
		final UserAccountTypes accountTypes = controlState.getSubscriptionStore();
		// prodLogin1 is true only when the account is neither prod-like nor demo. Migration
		// continues when that holds or the account is already initialized; otherwise onDone runs
		// and nothing is copied.
		final boolean prodLogin1 = !accountTypes.isProdLike() && !accountTypes.isDemo();
		final boolean forcedAllowCloud = Control.getInstance().isAccountInitialized();
		MessageUtils.logInfo("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + prodLogin1 + "; forcedAllowCloud=" + forcedAllowCloud);

		if (!prodLogin1 && !forcedAllowCloud) {
			MessageUtils.logWithFlag(
			        String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
			                prodLogin1 ? "PROD" : "PAPER or DEMO", credentials.hasPaperUserName() ? "is available" : "is NOT available"),
			        true);
            onDone.run();
            return;
        }

        final Application app = AppServices.getInstance().getApplication();
        // newStorage is the paper login's encrypted store and oldStorage the prod login's;
        // migratePaperSettings receives them in that order.
        PreferencesWrapper newStorage = new PreferencesWrapper(
                UserPersistentStorage.storageName(paperLoginEncrypted), app);

		TimestampHolder timestamps = new TimestampHolder();
        PreferencesWrapper oldStorage = new PreferencesWrapper(
                UserPersistentStorage.storageName(prodLoginEncrypted), app);

        // Stops when the account is active and the prod store explicitly holds the applicant flag
        // as false. The hasKey check lets a store without the flag go on to migration instead of
        // stopping here.
        if (!controlState.getCacheManager().isAccountInactive()
                && oldStorage.hasKey("PAPER_USER_LOGGED_IN_AS_APPLICANT")
                && !oldStorage.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")
                ) {
            MessageUtils.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
            onDone.run();
            return;
        }

        if (newStorage.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
            // A missing timestamp reads as Long.MAX_VALUE, and the log below formats that value as
            // a date.
            TimestampHolder.setWatchlistTimestamp(timestamps, newStorage.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));
            MessageUtils.logInfo(String.format(
                    "mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, since under PAPER user %s was " +
                            "logged as APPLICANT, it's watchlist timestamp=%s" ,prodLoginEncrypted, DateFormats.formatDate(new Date(TimestampHolder.getWatchlistTimestamp(timestamps)))));
        } else {
            TimestampHolder.setWatchlistTimestamp(timestamps, Long.MAX_VALUE);
            MessageUtils.logInfo(String.format("mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s" +
                    " wasn't logged as APPLICANT", prodLoginEncrypted));
        }
		// The check timestamp comes from the prod store and is likewise Long.MAX_VALUE when
		// absent.
		TimestampHolder.setCheckTimestamp(timestamps, oldStorage.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));

        migratePaperSettings(oldStorage, newStorage, prodLoginEncrypted, paperLoginEncrypted);
        // onDone runs before the impact restore is requested, so callers continue without waiting
        // on that request.
        onDone.run();

        migrateImpactPreferences(app);
	}

    /**
     * Migrates user's settings from paper to prod if the paper storage isn't empty and
     * the prod storage is empty or its config file is older than the paper one.
     * @param oldStorage
     * @param newStorage
     * @param prodLoginEncrypted
     * @param paperLoginEncrypted
     */
    public final void migratePaperSettings(PreferencesWrapper oldStorage, PreferencesWrapper newStorage,
            String prodLoginEncrypted, String paperLoginEncrypted) {
        // oldConfig is the paper login's file and newConfig the prod login's file. The copy goes
        // from newStorage (paper) into oldStorage (prod), limited to
        // UserPersistentStorage.knownKeys.
        String oldConfigPath = getConfigPath(paperLoginEncrypted);
        File oldConfig = new File(oldConfigPath);

        String newConfigPath = getConfigPath(prodLoginEncrypted);
        File newConfig = new File(newConfigPath);

        // Example: a non-empty paper store whose file is modified at 2000 ms, against a prod file
        // at 1000 ms, migrates. With the prod file at 3000 ms, it migrates only if the prod store
        // is empty. A missing file reports lastModified 0, and an empty paper store never
        // migrates.
        boolean mustMigrate = !newStorage.isEmpty();
        if (mustMigrate) {
            mustMigrate = oldStorage.isEmpty() || oldConfig.lastModified() > newConfig.lastModified();
        }

        if (mustMigrate) {
            MessageUtils.logWithFlag(
                    String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s",
                    paperLoginEncrypted, prodLoginEncrypted), true);
 			oldStorage.copyFrom(newStorage, UserPersistentStorage.knownKeys);
		} else {
			MessageUtils.logInfo("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
		}
	}

	/**
	 * Mutable pair of timestamps that runMigration fills through the static accessors.
	 */
	public static class TimestampHolder {

        public long watchlistTimestamp;
        public long checkTimestamp;

        public static long getWatchlistTimestamp(TimestampHolder instance) {
            return instance.watchlistTimestamp;
        }

        public static void setWatchlistTimestamp(TimestampHolder instance, long watchlistTimestamp) {
            instance.watchlistTimestamp = watchlistTimestamp;
        }

        public static void setCheckTimestamp(TimestampHolder instance, long checkTimestamp) {
            instance.checkTimestamp = checkTimestamp;
        }
    }
}
