/*
 * Decides whether a logging-in user is new, records users as known, and sets up storage keyed by
 * the user's encoded name once login is ready. The two static methods share the shared storage's
 * known-user groups: isFirstTimeUser reads them and saveUserAsKnown adds to them. Instance use
 * goes through requestInitialization, which marks a request pending and tries at once. If login is
 * not ready yet, a later initializeStorage call finishes it.
 */
package app.user;

import android.content.Context;

import com.connection.auth2.AuthenticationHandler;

import text.CoreUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import login.UserCredentials;

import app.shared.activity.base.ConfigMigrationState;
import shared.app.BaseClient;
import app.shared.persistent.KnownUsersStorage;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.persistent.UserPersistentStorage;

import utils.MessageUtils;
import utils.StringHelper;

/**
 * Class to initialize user specific storage functionality. NOTE: User must be logged in at this
 * moment.
 */
public class UserStorageInitializer {
    public final BaseClient loginParameters;
    public final Context context;
    /**
     * Pending-request flag: true after requestInitialization until initializeStorage consumes it.
     */
    public final AtomicBoolean initialized = new AtomicBoolean();

    public UserStorageInitializer(BaseClient loginParameters, Context context) {
        this.loginParameters = loginParameters;
        this.context = context;
    }

    public static boolean isFirstTimeUser(final UserCredentials user) {
        // Stays false for a null user.
        boolean isFirtTime = false;

        if (user != null) {
            // Old-demo branch: the user counts as new when the shared storage holds no quotes.
            if (UserCredentials.isTwsDemo(user) && !UserCredentials.isDemoUser(user)) {
                // Old-demo login
                final boolean firstTimeUser =
                        MessageUtils.isEmptyCollection(
                                SharedPersistentStorage.getInstance().getQuotes());

                isFirtTime = firstTimeUser;
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo(
                            String.format(
                                    "UserStorageInitializer.first-time-user: old demo login - detected '%s' user.",
                                    firstTimeUser ? "first time" : "known"));
                }
            } else {
                // Actual login
                String clientName;
                // Demo users are keyed by their demo email address, others by login, matching the
                // key saveUserAsKnown stores.
                if (UserCredentials.isDemoUser(user)) {
                    clientName = user.getDemoEmailAddress();
                } else {
                    clientName = user.getLogin();
                }

                KnownUsersStorage.UserGroup userGroup = new KnownUsersStorage.UserGroup(clientName);
                SharedPersistentStorage store = SharedPersistentStorage.getInstance();
                isFirtTime = store.isKnownUserMissing(userGroup);

                // A user missing from the known-user groups is still reported as known if a config
                // directory exists at the path built from the encoded name.
                if (isFirtTime) {
                    // Check if data directory for the user exist
                    final String directory = ConfigMigrationState.getConfigPath(StringHelper.encryptValue(clientName));
                    final File configFile = new File(directory);
                    isFirtTime = !configFile.exists();

                    final boolean firstTimeUser = isFirtTime;
                    // The client name appears in this log only in debug builds.
                    MessageUtils.logInfo(
                            String.format(
                                    "UserStorageInitializer.first-time-user: old checking by file - detected '%s' user %s.",
                                    firstTimeUser ? "first time" : "known", AuthenticationHandler.isDebug() ? clientName : ""
                            )
                    );
                } else if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo(
                            String.format(
                                    "UserStorageInitializer.first-time-user: detected known '%s' user %s.",
                                    UserCredentials.isTwsDemo(user) ? "demo" : "prod", AuthenticationHandler.isDebug() ? clientName : ""
                            )
                    );
                }
            }
        }
        return isFirtTime;
    }

    public static void saveUserAsKnown(UserCredentials user) {
        final KnownUsersStorage.UserGroup userGroup;
        if (user != null) {
            if (UserCredentials.isDemoUser(user)) {
                userGroup = new KnownUsersStorage.UserGroup(user.getDemoEmailAddress());
            } else {
                final String realLogin = user.getLogin();
                final String paperLogin = user.getPaperLogin();
                final String aliasLogin = user.getAliasLogin();
                // Paper login wins over alias: if both are non-blank, only the paper login joins
                // the real login's group. Example: real "a", paper "b", alias "c" gives group a+b.
                if (CoreUtils.isNotBlank(paperLogin)) {
                    userGroup = new KnownUsersStorage.UserGroup(realLogin);
                    userGroup.addKnownUser(paperLogin);
                } else if (CoreUtils.isNotBlank(aliasLogin)) {
                    userGroup = new KnownUsersStorage.UserGroup(realLogin);
                    userGroup.addKnownUser(aliasLogin);
                } else {
                    userGroup = new KnownUsersStorage.UserGroup(realLogin);
                }
            }

            if (AuthenticationHandler.isDebug()) {
                MessageUtils.logWithFlag("UserStorageInitializer.saveUserAsKnown:first-time-user saving user's pair " + userGroup, true);
            }
            SharedPersistentStorage.getInstance().addKnownUser(userGroup);
        } else {
            // Null user: nothing is stored, only an error is logged.
            MessageUtils.logError("UserStorageInitializer.first-time-user: failed due UserCredentials is null.");
        }
    }

    public void initializeStorage() {
        // isLoginReady is checked first, so when login is not ready getAndSet never runs and the
        // pending flag stays true for a later call. When login is ready, getAndSet(false) clears
        // the flag, so two calls after one request initialize only once.
        if (loginParameters.isLoginReady() && initialized.getAndSet(false)) {
            String rawUserName = loginParameters.getEncryptedClientName();
            if (CoreUtils.isNotBlank(rawUserName)) {
                // Storage is keyed by StringHelper.encryptValue of the name taken from
                // loginParameters.
                UserPersistentStorage.init(StringHelper.encryptValue(rawUserName), context);
            } else {
                // The flag is already cleared here, so a blank name needs a new
                // requestInitialization to try again.
                MessageUtils.logError(
                        "UserStorageInitializer: failed to initialize user specific storage with loginParameters ="
                                + loginParameters.getParameters());
            }
        }
    }

    /**
     * Calls this methods when a user is logged-in or any other time when it's possible to
     * initialize files which depend on the username.
     */
    public void requestInitialization() {
        // Set before the call so initializeStorage sees the request; it stays set if login is not
        // ready.
        initialized.set(true);
        initializeStorage();
    }
}
