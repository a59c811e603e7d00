/*
 * Wraps token storage for a read-only login token and marks the stored token for removal by
 * setting a mask bit instead of deleting it. While the bit is set, getToken returns null and
 * hasValidToken returns false, but the super calls here still see the raw token.
 * disableReadOnlyAndMarkForRemoval sets the bit, restoreToken toggles it back, and
 * clearMarkedForRemoval resets a marked token.
 */
package app.shared.persistent;

import com.connection.auth2.LoadedTokenData;

/**
 * Read only token storage
 */
public class PstTokenStorage extends TokenStorage {

    public PstTokenStorage(final String name, final Runnable onTokenCleared) {
        super(name, onTokenCleared);
    }

    @Override
    public void clearToken() {
        // Resets using the raw token, masked or not, instead of delegating to the parent's
        // clearToken.
        resetToken(super.getToken());
    }

    @Override
    public boolean hasValidToken() {
        return super.hasValidToken() && !super.getToken().hasSpecialMask();
    }

    @Override
    public LoadedTokenData getToken() {
        final LoadedTokenData tokenData = super.getToken();
        return tokenData == null || tokenData.hasSpecialMask() ? null : tokenData;
    }

    public void clearMarkedForRemoval() {
        if (isMarkedForRemoval()) {
            final LoadedTokenData tokenData = super.getToken();
            super.resetToken(tokenData);
            getLogger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.clearMarkedForRemoving: " + tokenData, true);
        }
    }

    public void disableReadOnlyAndMarkForRemoval() {
        // The read-only login settings in AppConfig are cleared even when there is no valid token
        // to mark.
        AppConfig.instance.setRoUname(null);
        AppConfig.instance.setEnableReadOnlyLogin(false);
        if (super.hasValidToken()) {
            final LoadedTokenData tokenData = super.getToken();
            LoadedTokenData tokenDataToBeRemoved = LoadedTokenData.withMaskBitSet(tokenData);
            try {
                storeToken(tokenDataToBeRemoved);
                getLogger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: marked to be removed " + tokenDataToBeRemoved, true);
            } catch (Exception e) {
                getLogger().err(String.format(".disableReadOnlyAndMarkTokenForRemove SharedPersistentStorage.clearReadOnlyAccessKey: failed to mark for removing %s, " +
                    "clearing PST storage", tokenData), e);
                // If storing the masked copy fails, the parent's clearToken runs instead.
                super.clearToken();
                getLogger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: true", true);
            }
        }
    }

    public boolean isMarkedForRemoval() {
        final LoadedTokenData tokenData = super.getToken();
        return tokenData != null && tokenData.hasSpecialMask();
    }

    /**
     * Change token mask back to "pst token"
     */
    public LoadedTokenData restoreToken() {
        final LoadedTokenData token = super.getToken();
        LoadedTokenData restoredTokenData = null;
        try {
            // Toggling flips the bit, so on an unmasked token it would mark it instead. If
            // toggling throws, null is returned. If a later step throws, the toggled token is
            // still returned.
            restoredTokenData = LoadedTokenData.withMaskBitToggled(token);
            storeToken(restoredTokenData);
            AppConfig.instance.setRoUname(restoredTokenData.getUserName());
            getLogger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.restoreTokenData:" + restoredTokenData, true);
        } catch (Exception e) {
            getLogger().err(String.format(".disableReadOnlyAndMarkTokenForRemove Failed to restore \"%s\"", token), e);
        }
        return restoredTokenData;
    }
}
