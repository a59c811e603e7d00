package control;

import text.CoreUtils;
import utils.MessageUtils;

/**
 * Account kinds are held as bits in one long, parsed from a decimal string; volatile so a re-parse
 * is seen by other threads.
 */
public class UserAccountTypes {
    public volatile long flags;

    /**
     * Each constant is a single distinct bit: 1, 2, 4, 8 and 16. An input of "5" therefore means
     * prod-like paper plus financial advisor.
     */
    private static final long FLAG_PROD_LIKE = 0x01L;
    private static final long FLAG_DEMO = 0x02L;
    private static final long FLAG_FA = 0x04L;
    private static final long FLAG_MULTI_ACCT = 0x08L;
    private static final long FLAG_SM = 0x10L;
    /** The user's plan is the lite one (next free bit of the same account kinds value). */
    private static final long FLAG_LITE = 0x20L;
    /** Subscription state bits of the same server value. */
    private static final long FLAG_EXPIRED = 0x40L;
    private static final long FLAG_PENDING = 0x80L;

    public boolean isDemo() {
        return hasFlag(FLAG_DEMO);
    }

    public boolean isFinancialAdvisor() {
        return hasFlag(FLAG_FA);
    }

    public boolean isSubModelEnabled() {
        return hasFlag(FLAG_SM);
    }

    public boolean isMultipleAccount() {
        return hasFlag(FLAG_MULTI_ACCT);
    }

    public boolean isLite() {
        return hasFlag(FLAG_LITE);
    }

    /** The user's subscription has expired (AllocationLauncher offers no allocation screen then). */
    public boolean isExpired() {
        return hasFlag(FLAG_EXPIRED);
    }

    /** The user's subscription (application) is still pending. */
    public boolean isPending() {
        return hasFlag(FLAG_PENDING);
    }

    public boolean isProdLike() {
        return hasFlag(FLAG_PROD_LIKE);
    }

    /**
     * True only when every bit in the argument is set, so a mask of several bits needs all of
     * them.
     */
    public final boolean hasFlag(final long flag) {
        return (flags & flag) == flag;
    }

    public void clearFlags() {
        flags = 0L;
    }

    /**
     * Empty or unparsable input resets the flags to 0 rather than keeping the old value. A
     * negative number parses and sets high bits.
     */
    public void parseFlags(final String flagsToParse) {
        if (CoreUtils.isEmpty(flagsToParse)) {
            flags = 0L;
        } else {
            try {
                flags = Long.parseLong(flagsToParse);
            } catch (final NumberFormatException e) {
                MessageUtils.logError("Unable to parse UserAccountTypes:" + flagsToParse + "; Setting to 0");
                clearFlags();
            }
        }
        MessageUtils.logWithFlag(toString(), true);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (isProdLike()) {
            sb.append("Prod-like paper");
        }
        if (isDemo()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Demo");
        }
        if (isFinancialAdvisor()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("FA(Financial Advisor)");
        }
        if (isMultipleAccount()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Multiple-account");
        }
        if (isSubModelEnabled()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Sub-Model enabled");
        }

        // The names are joined by commas without spaces, for example
        // "UserAccountTypes:Demo,Multiple-account"; with no flags set only the prefix remains.
        return "UserAccountTypes:" + sb.toString();
    }

    /** The login's account type flags: parsed, and handed to the UI helpers. */
    public void update(String flagsToParse) {
        parseFlags(flagsToParse);
        app.shared.util.BaseUIUtil.setUserAccountTypes(this);
    }

    /** A prod-like paper account (the paper login shares the production settings). */
    public boolean isEnabled() {
        return isProdLike();
    }

    /** The login is a (prod-like) paper trading account. */
    public boolean isPaperTradingActive() {
        return isProdLike();
    }

    /** A paper trading account can be reset (settings' paper trading reset row). */
    public boolean isPaperTradingResetAllowed() {
        return isPaperTradingActive();
    }

    public boolean isEmpty() {
        return flags == 0L;
    }

    /** The login's subscription is in force (neither expired nor pending): full access login, feature intro. */
    public boolean hasSubscription() {
        return !isExpired() && !isPending();
    }

    public boolean hasSubscriptions() {
        return isMultipleAccount();
    }

    public boolean supportsGlobalModels() {
        return isSubModelEnabled();
    }

    /** Demo users see the read-only, restricted app. */
    public boolean isReadOnly() {
        return isDemo();
    }

    public boolean isRestricted() {
        return isDemo();
    }

    public boolean isLimited() {
        return isDemo();
    }

    public boolean isAvailable() {
        return !isDemo();
    }

    /** One own account only (no advisor, no multiple accounts). */
    public boolean isAvailableOnly() {
        return !isFinancialAdvisor() && !isMultipleAccount();
    }
}
