/*
 * Static helpers for trade alerts: prompt dialogs, time zone matching against an allowed list,
 * alert comparison, and two asynchronous alert flows. The "yes" and dismiss actions of the trade
 * alert prompt (dialog 25) go to showEmailAlertDialog. That method either runs the caller's save
 * task or opens dialog 26. createAlertEmailDialog builds dialog 26 around a CreateFirstAlertTask,
 * which saves a new alert, activates it, and shows failures as toasts. MtaAlertInitializer loads
 * an alert on a worker thread, makes sure it has a trade condition, saves it only if that changed
 * it, and then clears its state.
 */
package app.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import account.Account;

import alertdata.AlertHolder;

import alerts.AlertCallback;
import alerts.AlertInfo;
import alerts.AlertInfo.Condition;
import alerts.AlertManager;
import alerts.ActivateRequest;
import alerts.ConditionType;
import alerts.OrderStatusUtil;

import app.compat.AndroidResources;

import app.dialogs.BaseInfoDialog;
import app.dialogs.NoticeDialog;

import app.mta.ConditionsPanel;

import control.Control;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import res.StringIds2;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.login.LanguageManager;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.shared.persistent.SharedPersistentStorage;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringVector;

/**
 * Alert management
 *
 */
public abstract class AlertsUtility  {

    /**
     * Orders Condition objects by type, breaking ties by the text appendAll writes for each.
     * alertsEqual sorts both condition lists with it, so the same conditions in a different order
     * compare as equal.
     */
    public static final Comparator ALERT_ORDER = new Comparator() {

        // Types are read as Integer. The string forms are built only when CoreUtils.objectsEqual
        // reports the two types equal.
        public int compareConditions(Condition first, Condition second)
        {
            Integer type1 = null, type2 = null;

            if (first != null) {
                type1 = first.getType();
            }

            if (second != null) {
                type2 = second.getType();
            }

            // With equal types, the order is the lexicographic order of the appended text, so two
            // conditions with the same text return 0.
            if (CoreUtils.objectsEqual(type1, type2)) {
                StringBuffer sb1 = new StringBuffer();
                StringBuffer sb2 = new StringBuffer();
                first.appendAll(sb1);
                second.appendAll(sb2);
                return sb1.toString().compareTo(sb2.toString());
            }

            // Different types follow Integer natural order; for example, type 1 sorts before type
            // 3.
            return type1.compareTo(type2);
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareConditions((Condition)o1, (Condition)o2);
        }
    };

    /**
     * Returns null and logs an error when there is no account. Otherwise the stored AppConfig
     * email is cleaned and passed both as the dialog text and to the CreateFirstAlertTask that
     * dialog 26 runs on confirm.
     */
    public static NoticeDialog createAlertEmailDialog(final Activity activity, Account account) {

        if (account == null) {
            MessageUtils.logError("AlertsUtility.createAlertEmailDialog failed: no account provided.");
            return null;
        }

        String email = AppConfig.instance.getEmail();
        if (CoreUtils.isNotBlank(email)) {
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }

        // 26: alert e-mail dialog id
        return DialogFactory.createConfirmDialog(
                activity,
                26,
                email,
                new CreateFirstAlertTask(email, account, activity));
    }

    /**
     * Cache validity is read once, when the dialog is built, and that captured value decides the
     * path later, whichever way the user leaves the dialog.
     */
    public static NoticeDialog createTradeAlertDialog(final Activity activity,
            Account account, final Runnable saveOrderTask) {

        final boolean isCacheValid = Control.getInstance().getCacheManager().isCacheValid();

        // 25: trade alert dialog id
        NoticeDialog dialog = new NoticeDialog(activity, 25, false, false);

        // Shared by the positive button and the dismiss action, so both lead to the same check in
        // showEmailAlertDialog.
        final Runnable emailCheck = () -> showEmailAlertDialog(activity, isCacheValid, saveOrderTask, account);

        dialog.setMessageText(AndroidResources.getStringWithArgs(StringIds2.TRADE_ALERT_PROMPT, "${mobileTws}"));

        // Leaving the dialog without pressing a button runs the same action as the positive
        // button.
        dialog.setDismissAction(emailCheck);

        dialog.setPositiveButton(AndroidResources.getString(StringIds2.POSITIVE_BUTTON), emailCheck);

        // The negative button only dismisses; the save task is never run on this path.
        dialog.setNegativeButton(AndroidResources.getString(StringIds2.NEGATIVE_BUTTON),
                () -> closeAlertDialog(activity));

        return dialog;
    }

    /**
     * Clears flag 25 even when activity is null. showFirstTradeAlertsDialog skips the prompt while
     * that flag is set, so clearing it here lets the prompt appear again.
     */
    public static void dismissAlertDialog(Activity activity) {

        BaseInfoDialog.clearFlag(25);

        if (activity != null) {
            activity.removeDialog(25);
        }
    }

    /**
     * Produces the "short name (id)" form that matchesTimezoneId and matchTimezone parse, e.g.
     * "EST (America/New_York)".
     */
    public static String describeTimeZone(TimeZone tz) {
        return describeTimeZoneOffset(tz, false);
    }

    /**
     * With offsetOnly, the text before the parenthesis is the raw offset in seconds and " DST" is
     * appended for zones with daylight time, e.g. "-18000 (America/New_York) DST". The
     * display-name form never carries that suffix.
     */
    public static String describeTimeZoneOffset(TimeZone tz, boolean offsetOnly) {

        final String id = tz.getID();
        final String offset =
                offsetOnly ? String.valueOf(tz.getRawOffset()/1000) :
                             tz.getDisplayName(false, TimeZone.SHORT, LanguageManager.getAppLocale());

        return offset + " (" + id + ')' +
                ((offsetOnly && tz.useDaylightTime()) ? " DST" : "");
    }

    /**
     * Time zones allowed for alerts.
     * @return timezones, empty if none are known
     */
    public static String[] getAllowedTimezones() {

        // A null tag list becomes an empty array, so callers loop zero times instead of failing.
        StringVector allowed = Control.getInstance().getTagList();

        return allowed == null ? new String[0] : allowed.toStringArray();
    }

    /**
     * @param filteredAllowed - string should match {@link #describeTimeZone(TimeZone)}
     * @param timezoneId - tz id, like 'EST' or 'Asia/Magadan'
     * @return true if string matches
     */
    public static boolean matchesTimezoneId(String filteredAllowed, String timezoneId)
    {
        // idx is assigned inside the condition, so it is computed only after endsWith succeeds.
        // For "EST (America/New_York)" (length 22) and a 16-character id, idx = 22 - 1 - 16 = 5
        // and charAt(4) is '('.
        int idx;
        // Matches only when the string ends with the id and ')' and the id comes right after a '('
        // at index 1 or later. For example, "EST (America/New_York)" matches "America/New_York".
        return filteredAllowed.endsWith(timezoneId + ")") && (idx = filteredAllowed.length() - 1 - timezoneId.length())> 0 && filteredAllowed.charAt(idx -1) == '(';
    }

    /**
     * Both conditions must hold: the client-wide alerts switch must be on, and the account must be
     * a demo or advisor account.
     */
    public static boolean isAlertAllowed(Account account) {
        return BaseClient.getInstance().isAlertsAllowed()
                && (Account.isDemoAccount(account) || Account.isAdvisorAccount(account));
    }

    public static boolean isValidEmail(String alertEmail) {
        boolean isValid = false;

        if (CoreUtils.isNotBlank(alertEmail)) {
            isValid = alertEmail.matches("[a-zA-Z0-9.!#$%&'*+-/=?\\^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+");
        }

        return isValid;
    }

    /**
     * Always dismisses dialog 25 first. With a valid cache it runs saveOrderTask directly and
     * skips the email dialog. Otherwise it opens dialog 26 with the account id in the bundle, so
     * account must be non-null on that path.
     */
    public static void showEmailAlertDialog(Activity activity, boolean isCacheValid, Runnable saveOrderTask, Account account) {
        dismissAlertDialog(activity);

        if (isCacheValid) {
            saveOrderTask.run();
        } else {
            Bundle emailBundle = new Bundle();
            emailBundle.putString("sab.gt.act.order.account", account.getAccountId());
            activity.showDialog(26, emailBundle);
        }
    }

    /**
     * Path for the negative button: it only dismisses, and no alert or order task is started.
     */
    public static void closeAlertDialog(Activity activity) {
        dismissAlertDialog(activity);
    }

    /**
     * Matches a time zone to one of the time zones allowed for alerts.
     * @param providedTimeZone time zone id or "name(id)" string
     * @return matched allowed time zone
     */
    public static String matchTimezone(String providedTimeZone) {

        // Falls through four steps, stopping at the first one that settles on a result: an exact
        // id match, then allowed entries sharing the raw offset, then those sharing the
        // daylight-time flag, then those sharing the region prefix. If nothing shares the offset,
        // the result is the GMT description.
        String timeZoneId = providedTimeZone;
        // Every warning log in this method is written only when this flag is true; the matching
        // result does not depend on it.
        final boolean debugLogs = Control.isGlobalPaused();
        if (debugLogs) {
            MessageUtils.logWarning("matchTimezone: " + providedTimeZone);
        }

        String allowedTimezones[] = getAllowedTimezones();
        if (debugLogs) {
            MessageUtils.logWarning(" allowedTimezones: " + Arrays.toString(allowedTimezones));
        }
        // format is "tz(tzid)"
        int openIdx = providedTimeZone.indexOf('(');
        int closeIdx = providedTimeZone.indexOf(')');
        // Both parentheses are needed. The first '(' and the first ')' delimit the id, so "EST
        // (America/New_York)" yields "America/New_York", while a bare id such as "Asia/Magadan" is
        // used unchanged.
        if (openIdx != -1 && closeIdx != -1) {
            timeZoneId = providedTimeZone.substring(openIdx + 1, closeIdx);
        }

        // simple match
        for (int i=0; i<allowedTimezones.length; i++) {
            // The first allowed entry in list order whose parenthesised id equals the id wins.
            String tz = allowedTimezones[i];
            if (matchesTimezoneId(tz, timeZoneId)) {
                if (debugLogs) {
                    MessageUtils.logWarning("  found in allowedTimezones at index " + i + " -> " + tz);
                }
                return tz;
            }
        }

        // not found - match by offset
        if (debugLogs) {
            MessageUtils.logWarning(" not found in allowedTimezones. need to match similar timezone by offset");
        }

        // getTimeZone yields the GMT zone for an id it does not recognise, so an unknown id ends
        // up matched by a zero offset.
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        if (debugLogs) {
            MessageUtils.logWarning(" timeZone=" + tz);
        }
        if (tz == null) {
            // assume GMT
            tz = TimeZone.getTimeZone("GMT");
            timeZoneId = tz.getID();
        }

        // The raw offset is in milliseconds and excludes daylight saving. getAvailableIDs returns
        // every id with that same standard offset, e.g. 3600000 covers Europe/Berlin and
        // Europe/Paris.
        int rawOffset = tz.getRawOffset();
        if (debugLogs) {
            MessageUtils.logWarning("  rawOffset=" + rawOffset);
        }

        List filteredAllowed = new ArrayList();
        String[] allowedIds = TimeZone.getAvailableIDs(rawOffset);
        if (debugLogs) {
            MessageUtils.logWarning(" timezones with the same offset: " + Arrays.toString(allowedIds));
        }

        // for all allowed timezones
        for (int i=0; i<allowedTimezones.length; i++) {
            String allowedTimezone  = allowedTimezones[i];
            // loop on all allowed ids with the same offset
            for (int j=0; j<allowedIds.length; j++) {
                if (matchesTimezoneId(allowedTimezone, allowedIds[j])) {
                    if (debugLogs) {
                        MessageUtils.logWarning("    matched: '" + allowedTimezone + "'");
                    }
                    filteredAllowed.add(allowedTimezone);
                }
            }
        }
        int size = filteredAllowed.size();
        if (debugLogs) {
            MessageUtils.logWarning(" got " + size + " matched AllowedTimezones: " + filteredAllowed);
        }
        // This fallback string comes from describeTimeZone, not from the allowed list, so it need
        // not appear among the allowed entries.
        if (size == 0) {
            if (debugLogs) {
                MessageUtils.logWarning(" NOT matched at all -> use GMT");
            }
            return describeTimeZone(TimeZone.getTimeZone("GMT"));
        }

        if (size == 1) {
            if (debugLogs) {
                MessageUtils.logWarning(" Got SINGLE matched allowed timezone: " + filteredAllowed.get(0));
            }
            return (String)filteredAllowed.get(0);
        }

        // Got multiple timezones with same offset - can not distinguish by offset -
        // try to match by DST flag
        boolean useDST = tz.useDaylightTime();
        if (debugLogs) {
            MessageUtils.logWarning(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + useDST);
        }

        List filteredByDST = new ArrayList();

        // loop on all matched allowed timezones
        for (Iterator i = filteredAllowed.iterator(); i.hasNext();) {
            String allowed_str = (String) i.next();
            // The id sits between the last '(' and the final character. Every entry here passed
            // matchesTimezoneId, so it ends with ')'.
            TimeZone allowed_tz = TimeZone.getTimeZone(allowed_str.substring(allowed_str.lastIndexOf('(') + 1, allowed_str.length() - 1));
            if (allowed_tz != null) {
                boolean p = allowed_tz.useDaylightTime();
                if (debugLogs) {
                    MessageUtils.logWarning("  allowedTimezone(" + allowed_str + ") isDst=" + p);
                }
                if (useDST == p) {
                    filteredByDST.add(allowed_str);
                }
            }
        }
        size = filteredByDST.size();
        if (debugLogs) {
            MessageUtils.logWarning(" got " + size + " same DST=" + useDST + " matched AllowedTimezones: " + filteredByDST);
        }
        // With no DST match, the offset list stays as it is. A single match is returned at once,
        // and two or more replace the list used below.
        if (size == 0) { // proceed with original list - unable to filter by DST
        } else if (size == 1) {
            if (debugLogs) {
                MessageUtils.logWarning(" Got SINGLE matched allowed timezone with the same DST=" + useDST + ": " + filteredByDST.get(0));
            }
            return (String)filteredByDST.get(0);
        } else {
            // proceed with filtered by DST flag
            filteredAllowed = filteredByDST;
        }

        // got multiple - try to filter by region name (America, Europe,..)
        int slashIdx = timeZoneId.indexOf('/');
        // An id without '/', such as "EST" or "GMT", has no region, so the first remaining
        // candidate is returned.
        if (slashIdx == -1) {
            // can not filter - return 1st occurence
            if (debugLogs) {
                MessageUtils.logWarning(" no region for current timezone(" + timeZoneId + "): use matched allowed timezone: " + filteredAllowed.get(0));
            }
            return (String)filteredAllowed.get(0);
        }
        // say "America" for "America/Los_Angeles"
        String region = timeZoneId.substring(0, slashIdx);
        if (debugLogs) {
            MessageUtils.logWarning(" Got MULTIPLE matched allowed timezone with the same DST=" + useDST + ", try to filter by region='" + region +"'");
        }

        // Holds candidates whose id has the same text before '/'. For "America/Los_Angeles" the
        // region is "America", so "...(America/Vancouver)" is kept and "...(Pacific/Pitcairn)" is
        // dropped.
        List filteredByRegion = new ArrayList();

        // loop on all filtered by DST allowed timezones
        for (Iterator i = filteredAllowed.iterator(); i.hasNext();) {
            String allowed_str = (String) i.next();
            if (debugLogs) {
                MessageUtils.logWarning("  allowedTimezone=" + allowed_str);
            }
            // got "NZStandardTime(Pacific/Auckland)"
            int openIdx2 = allowed_str.indexOf('(');
            // Entries without a '(' followed by a ')' cannot yield an id and are skipped rather
            // than rejected.
            if (openIdx2 == -1) continue;
            int closeIdx2 = allowed_str.indexOf(')', openIdx2);
            if (closeIdx2 == -1) continue;
            // got Pacific/Auckland
            String allowedTimeZoneId = allowed_str.substring(openIdx2 + 1, closeIdx2);
            if (debugLogs) {
                MessageUtils.logWarning("   allowedTimezoneId=" + allowedTimeZoneId);
            }

            slashIdx = allowedTimeZoneId.indexOf('/');
            // An allowed id without '/', such as "UTC", never joins the region list.
            if (slashIdx == -1) {
                continue;
            }
            // got "America"
            String regionAllowed = allowedTimeZoneId.substring(0, slashIdx);
            if (debugLogs) {
                MessageUtils.logWarning("    regionAllowed=" + regionAllowed);
            }
            if (region.equals(regionAllowed)) {
                filteredByRegion.add(allowed_str);
            }
        }
        size = filteredByRegion.size();

        if (debugLogs) {
            MessageUtils.logWarning(" got " + size + " same DST=" + useDST + ", same region=" + region + " matched AllowedTimezones: " + filteredByRegion);
        }
        // With no region match, the first entry of the list narrowed so far is returned, so every
        // path after the size checks returns an allowed entry.
        if (size == 0) {
            if (debugLogs) {
                MessageUtils.logWarning(" return first filteredAllowed: " + filteredAllowed.get(0));
            }
            return (String)filteredAllowed.get(0);
        }
        if (debugLogs) {
            MessageUtils.logWarning(" return first filtered region Allowed: " + filteredByRegion.get(0));
        }
        // return first of filtered by region timezone
        return (String)filteredByRegion.get(0);
    }

    /**
     * Compares send messages first, and only when they match compares the conditions. Both
     * condition collections are copied into new lists before sorting, so the alerts themselves are
     * not reordered. The sorted lists are compared element by element with Condition.equals.
     */
    public static boolean alertsEqual(AlertInfo alert1, AlertInfo alert2)
    {
        boolean result = true;

        result = CoreUtils.stringsEqual(alert1.getSendMessage(), alert2.getSendMessage());

        if (result) {
            ArrayList list1 = new ArrayList(alert1.getConditions());
            Collections.sort(list1, ALERT_ORDER);

            ArrayList list2 = new ArrayList(alert2.getConditions());
            Collections.sort(list2, ALERT_ORDER);
            result = list1.equals(list2);
        }

        return result;
    }

    /**
     * Applies the alert to the Control settings, then stores the time zone of the first condition
     * that has a non-blank one. Later conditions are ignored, and a null condition collection
     * skips only the storing.
     */
    public static void saveAlertContact(AlertInfo alert) {

        Control.getInstance().applySettings(alert);

        AbstractCollection conditions = alert.getConditions();

        PersistentStoreApi persistentStore = SharedPersistentStorage.getInstance();

        if (conditions != null) {
            for (Iterator i = conditions.iterator(); i.hasNext();) {
                Condition condition = (Condition) i.next();
                if (CoreUtils.isNotBlank(condition.getTimeZone())) {
                    persistentStore.setTimeZone(condition.getTimeZone());
                    break;
                }
            }
        }
    }


    /**
     * Because && binds tighter than ||, the test reads (alerts allowed && cache valid) ||
     * isAlertAllowed(account). While flag 25 is set, the prompt is not shown again.
     */
    public static void showFirstTradeAlertsDialog(Activity activity,
            Account account) {

        if (BaseClient.getInstance().isAlertsAllowed()
                && Control.getInstance().getCacheManager().isCacheValid() ||
                isAlertAllowed(account)) {

            if (!BaseInfoDialog.isFlagged(25)) {
                Bundle alertBundle = new Bundle();
                alertBundle.putString("sab.gt.act.order.account", account.getAccountId());
                activity.showDialog(25, alertBundle);
            }
        } else {
            MessageUtils.logWarning("OrderEditActivity.createFirstTradeAlertsDialog alert is restricted for " +
                    account);
        }
    }


    /**
     * Confirm action of dialog 26. It holds the cleaned email, the account and the activity; the
     * activity is used only as the context for toasts.
     */
    public static class CreateFirstAlertTask implements Runnable {

        public final String email;

        public final Account account;

        public final Activity activity;

        public CreateFirstAlertTask(String email, Account account,
                Activity activity) {
            this.email = email;
            this.account = account;
            this.activity = activity;
        }

        @Override
        public void run() {
            AlertInfo newAlert = AlertInfo.create(email, account);

            // A fresh manager and request are created for each run, so the callbacks read the
            // alert id and error messages from the same instances that did the work.
            ActivateRequest activateRequest = new ActivateRequest();
            AlertManager alertManager = new AlertManager();

            AlertCreateCallback createNewAlert =
                    new AlertCreateCallback(this, alertManager, activateRequest);

            // Completion is reported only through the callback chain: save success leads to
            // activation, and each failure becomes a toast.
            alertManager.save(true, newAlert, createNewAlert);
        }

        /**
         * On a successful save it starts activation of the new alert; on failure it logs the error
         * and shows it in a toast.
         */
        public static class AlertCreateCallback implements AlertCallback {

            public final CreateFirstAlertTask task;

            public final AlertManager manager;

            public final ActivateRequest activateRequest;

            public AlertCreateCallback(CreateFirstAlertTask task,
                    AlertManager manager,
                    ActivateRequest activateRequest) {
                this.task = task;
                this.manager = manager;
                this.activateRequest = activateRequest;
            }

            @Override
            public void onSuccess() {
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo("New alert creation success");
                }

                // Clears dialog flag 25, as dismissAlertDialog does, before activation is
                // requested.
                BaseInfoDialog.clearFlag(25);

                // The id comes from the manager that just saved the alert and is activated with
                // true.
                Long alertId = manager.getAlertId();

                AlertCallback next = new ActivationCallback(this);

                activateRequest.activate(alertId, true, next);
            }

            @Override
            public void onFailure() {
                final String errorMessage = "New alert creation failed:" + manager.getErrorMessage();

                MessageUtils.logError(errorMessage);

                // The log line adds a prefix, but the toast shows only the manager's own message.
                showToast(manager.getErrorMessage());
            }

            /**
             * An inner class, so it can call reportFailure and reach the creating callback's
             * manager and request. A successful activation only produces an extended-log line.
             */
            public class ActivationCallback implements AlertCallback {

                public final AlertCreateCallback callback;

                public ActivationCallback(AlertCreateCallback callback) {
                    this.callback = callback;
                }

                @Override
                public void onSuccess() {
                    if (MessageUtils.hasExtLog()) {
                        MessageUtils.logInfo("[alertId=" + callback.manager.getAlertId()
                                + "] Alert status set to active=true");
                    }
                }

                @Override
                public void onFailure() {
                    final String errorMessage = "[alertId=" + callback.manager.getAlertId()
                            + ";active=true failed:"
                            + callback.activateRequest.getErrorMessage();

                    MessageUtils.logError(errorMessage);

                    // The toast uses a generic "Activation/Deactivation failed:" prefix followed
                    // by the request's error text.
                    reportFailure(callback, "Activation/Deactivation failed:" + callback.activateRequest.getErrorMessage());
                }
            }

            /**
             * The toast is posted through BaseTwsPlatform.runOnUiThread instead of being shown
             * directly, so showToast can be called from any callback.
             */
            public final void showToast(final String message) {
                BaseTwsPlatform.runOnUiThread(new ToastRunnable(this, message));
            }

            public class ToastRunnable implements Runnable {

                public final AlertCreateCallback callback;

                public final String message;

                public ToastRunnable(AlertCreateCallback callback, String message) {
                    this.callback = callback;
                    this.message = message;
                }

                @Override
                public void run() {
                    // Uses the activity captured by the task as the toast context.
                    Toast.makeText(callback.task.activity, message, Toast.LENGTH_LONG).show();
                }
            }

            /**
             * Delegates to the callback's showToast, so activation failures reach the user the
             * same way creation failures do.
             */
            public static void reportFailure(AlertCreateCallback callback, final String message) {
                callback.showToast(message);
            }
        }
    }

    /**
     * Loads the MTA alert, makes sure it has a trade condition
     * and saves it if it was changed.
     */
    public static class MtaAlertInitializer extends ActivityStateHost.ProgressDialogState {

        /**
         * Filled by load in start, then read by setupMtaAlert once loading succeeds.
         */
        public AlertHolder alertHolder = new AlertHolder();

        public ActivityStateHost activity;

        /**
         * Dialog 58 shows both load and save errors. Those failure paths do not call
         * clearStateAndNotify, so the state stays active.
         */
        public ActivityStateHost.PickerDialogState errorDialog;

        public MtaAlertInitializer(ActivityStateHost activity) {
            // The qualified super call is needed because ProgressDialogState is an inner class of
            // ActivityStateHost, and activity supplies its enclosing instance.
            activity.super(false);
            this.activity = activity;
            // 58: error dialog id
            errorDialog = activity.new PickerDialogState(58, false);
        }

        @Override
        public void start() {
            // The parent state starts first; the load is then posted to the worker thread, and
            // setupMtaAlert runs from its success callback.
            super.start();

            WorkerThreadManager.getWorker().post(new Runnable() {

                @Override
                public void run() {
                    BaseInfoDialog.clearFlag(25);
                    alertHolder.load(new AlertCallback() {

                        @Override
                        public void onSuccess() {
                            setupMtaAlert();
                        }

                        @Override
                        public void onFailure() {
                            final String errorMessage = alertHolder.getErrorMessage();
                            MessageUtils.logError("requestMtaAlert FAIL: " + errorMessage);
                            errorDialog.showLinkDialog(AndroidResources.getString(StringIds2.ERROR_TITLE),
                                    errorMessage);
                        }

                    }, false);
                }

            });
        }

        /**
         * Stores contact settings from the loaded alert, adds defaults only the first time, and
         * appends a trade condition if none exists. The alert is saved only when these steps
         * changed it; otherwise the state is cleared at once.
         */
        public void setupMtaAlert() {
            AlertInfo alert = alertHolder.getAlert();
        	saveAlertContact(alert);

        	// All changes below go to copy; alert stays as the baseline that alertsEqual compares
        	// against at the end.
        	AlertInfo copy = alert.copy();

        	MessageUtils.logDebug("  initialMtaCreated=" + AppConfig.instance.getMtaCreated() + ", " +
        			"alert status = " + alert.getAlertStatus());
        	// Defaults are added only while the MTA-created flag is false and the loaded alert is
        	// inactive; saveMtaAlert sets that flag after a successful save.
        	if (!AppConfig.instance.getMtaCreated()) {
        		if (OrderStatusUtil.isInactive(alert.getAlertStatus())) {
        		// MTA alert not activated - this is very first MTA notification
        		// add trade condition
        			MessageUtils.logDebug("  this is very first MTA alert - apply defaults...");
        			ConditionsPanel.CustomConditionsSection.addSettingsConditions(copy);
        			MessageUtils.logDebug("   alert=" + copy);
        		}
        	}

        	// check for trade condition
        	ObjectVector conditions = copy.getConditions();
        	// The search stops at the first condition whose integer type equals the TRADE value.
        	Condition tradeCondition = null;
        	for (Iterator i=conditions.iterator(); i.hasNext();) {
        		Condition condition = (Condition)i.next();
    			MessageUtils.logDebug("  condition=" + condition);
        		if (condition.getType().intValue() == ConditionType.TRADE.getValue()) {
        			tradeCondition = condition;
        			MessageUtils.logDebug("   got tradeCondition");
        			break;
        		}
        	}

        	if (tradeCondition == null) {
        		// apply default condition

        		if (!conditions.isEmpty()) {
        			// Before the default is appended, the current last condition gets logic bind
        			// "o". With an empty list this is skipped, and the default becomes the only
        			// condition.
        			Condition lastCondition = (Condition)conditions.get(conditions.size() - 1);
        		// set bind type
        			lastCondition.setLogicBind("o");
        		}

        		MessageUtils.logDebug("  trade condition not found - adding new one...");
    			// Appends the AlertInfo.defaultCondition object itself.
    			conditions.add(AlertInfo.defaultCondition);
    			MessageUtils.logDebug("   alert=" + copy);
        	}

        	// An unchanged alert makes no server call and completes the state straight away.
        	if (!alertsEqual(alert, copy)) {
        		saveMtaAlert(copy);
        	} else {
        		MessageUtils.logDebug("  alert was NOT changed, nothing to save");
        		activity.clearStateAndNotify(this);
        	}
        }

        /**
         * Saves with false through a fresh manager. On success the MTA-created flag is set and the
         * state cleared; on failure the manager's message is shown in dialog 58.
         */
        public void saveMtaAlert(final AlertInfo alert) {
            final Long alertId = alert.getAlertId();
            MessageUtils.logDebug("  alert was changed (alertId=" + alertId + "), saving...");

            // Only an alert that already has an id is saved. Without one no save starts and the
            // state is cleared at once.
            if (alertId != null) {

                final AlertManager manager = new AlertManager();

                manager.save(false, alert, new AlertCallback() {

                    @Override
                    public void onSuccess() {
                        MessageUtils.logDebug("send MtaAlert OK");
                        // The flag is set only after a successful save, so a failed first save
                        // lets setupMtaAlert apply the defaults again on the next run.
                        if (!AppConfig.instance.getMtaCreated()) {
                            AppConfig.instance.setMtaCreated(true);
                        }
                        // MtaAlertInitializer.this is required here, because inside the anonymous
                        // callback plain this refers to the callback.
                        activity.clearStateAndNotify(MtaAlertInitializer.this);
                    }

                    @Override
                    public void onFailure() {
                        final String errorMessage = manager.getErrorMessage();
                        MessageUtils.logError("send MtaAlert FAILED: '" + errorMessage + "' : " + alert);
                        errorDialog.showLinkDialog(AndroidResources.getString(StringIds2.ERROR_TITLE),
                                errorMessage);
                    }

                });
            } else {
                activity.clearStateAndNotify(this);
            }
        }
    }
}
