/*
 * Keeps a static set of observers, each listening on a fixed array of descriptors through the
 * records Control hands out. activate adds an observer to the set and registers its record
 * listener, and deactivate removes it and unregisters the listener. A record update reaches
 * deliver, which passes the descriptor, category, description, L0 field and parsed annotation to
 * the observer's FundAccountListener. The first activation attaches a shared SelectionRefresher to
 * Control and the last deactivation detaches it. On account selection, it unsubscribes and
 * resubscribes every observer, and Control.sendNullLegs follows registration changes.
 */
package account;

import android.util.ArraySet;

import java.util.Iterator;

import app.contract2.ContractDescriptor;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import control.Control;
import control.ControlProvider;
import control.Record;

import utils.StringHelper;

public abstract class FundAccountWatcher {

    public static final String ACCOUNT_KEY_10 = StringHelper.joinWithAt(-10, "ACCOUNT");
    public static final String ACCOUNT_KEY_20 = StringHelper.joinWithAt(-20, "ACCOUNT");
    public static final String ACCOUNT_KEY_11 = StringHelper.joinWithAt(-11, "ACCOUNT");
    public static final String ACCOUNT_KEY_12 = StringHelper.joinWithAt(-12, "ACCOUNT");
    public static final String ACCOUNT_KEY_13 = StringHelper.joinWithAt(-13, "ACCOUNT");
    public static final String ACCOUNT_KEY_25 = StringHelper.joinWithAt(-25, "ACCOUNT");
    public static final String ACCOUNT_KEY_14 = StringHelper.joinWithAt(-14, "ACCOUNT");
    public static final String ACCOUNT_KEY_24 = StringHelper.joinWithAt(-24, "ACCOUNT");
    public static final String ACCOUNT_KEY_46 = StringHelper.joinWithAt(-46, "ACCOUNT");
    public static final String ACCOUNT_KEY_21 = StringHelper.joinWithAt(-21, "ACCOUNT");
    public static final String ACCOUNT_KEY_22 = StringHelper.joinWithAt(-22, "ACCOUNT");
    public static final String ACCOUNT_KEY_23 = StringHelper.joinWithAt(-23, "ACCOUNT");
    public static final String ACCOUNT_KEY_26 = StringHelper.joinWithAt(-26, "ACCOUNT");
    public static final String ACCOUNT_KEY_45 = StringHelper.joinWithAt(-45, "ACCOUNT");
    public static final String ACCOUNT_KEY_99 = StringHelper.joinWithAt(-99, "ACCOUNT");
    public static final String ACCOUNT_KEY_30 = StringHelper.joinWithAt(-30, "ACCOUNT");
    public static final String ACCOUNT_KEY_31 = StringHelper.joinWithAt(-31, "ACCOUNT");
    public static final String ACCOUNT_KEY_32 = StringHelper.joinWithAt(-32, "ACCOUNT");
    public static final String ACCOUNT_KEY_42 = StringHelper.joinWithAt(-42, "ACCOUNT");
    /**
     * Descriptors built from negative ids and "ACCOUNT". The named constants below are aliases of
     * these same objects, not copies.
     */
    public static final ContractDescriptor DESCRIPTOR_36 = new ContractDescriptor(-36, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_33 = new ContractDescriptor(-33, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_38 = new ContractDescriptor(-38, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_35 = new ContractDescriptor(-35, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_40 = new ContractDescriptor(-40, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_37 = new ContractDescriptor(-37, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_41 = new ContractDescriptor(-41, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_34 = new ContractDescriptor(-34, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_39 = new ContractDescriptor(-39, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_22 = new ContractDescriptor(-22, "ACCOUNT");
    public static final ContractDescriptor DESCRIPTOR_44 = new ContractDescriptor(-44, "ACCOUNT");

    /**
     * The account summary fields under the names AccountSummaryItem reads them by (its conidExList), matched in
     * that list's order to the descriptors above in theirs.
     */
    public static final ContractDescriptor COST = DESCRIPTOR_36;
    public static final ContractDescriptor SYMBOL = DESCRIPTOR_33;
    public static final ContractDescriptor MARKET_VALUE = DESCRIPTOR_38;
    public static final ContractDescriptor CURRENCY = DESCRIPTOR_35;
    public static final ContractDescriptor DAY_CHANGE = DESCRIPTOR_40;
    public static final ContractDescriptor VALUE_TEXT = DESCRIPTOR_37;
    public static final ContractDescriptor POSITION = DESCRIPTOR_41;
    public static final ContractDescriptor UNREALIZED_PNL = DESCRIPTOR_34;
    public static final ContractDescriptor FX_TEXT = DESCRIPTOR_39;
    public static final ContractDescriptor LAST_UPDATED = DESCRIPTOR_22;
    public static final ContractDescriptor SUMMARY_EXTRA = DESCRIPTOR_44;
    /**
     * The fund account's own field: the one whose events carry the account's annotation (tier), as
     * AccountSummaryItem stores it with POSITION and the Impact menu re-reads the tier from it; a
     * near-zero value means an unfunded account (trade launchpad).
     */
    public static final ContractDescriptor FUND_ACCOUNT_CONTRACT = DESCRIPTOR_41;

    /**
     * Receives each record update for the observed descriptors, with the annotation already
     * parsed.
     */
    public interface FundAccountListener {

        void handle(ContractDescriptor descriptor, String category, String description, String l0Field, AccountAnnotateData annotation);
    }

    public static class FundAccountObserver {
        /**
         * Shared by every observer; membership decides which observers subscribeAll,
         * unsubscribeAll and the selection refresher act on.
         */
        public static ArraySet<FundAccountWatcher.FundAccountObserver> subscriptions = new ArraySet();
        /**
         * Registered on each record: it reports subscriptionFilter from getConnection and forwards
         * every record to deliver.
         */
        public final ControlProvider recordListener;
        /**
         * Every observer uses the same three market data fields.
         */
        public final IntFlags subscriptionFilter = new IntFlags(MarketDataField.FieldId0, MarketDataField.FieldId15, MarketDataField.FieldId437);
        public final ContractDescriptor[] accountKeys;
        public final FundAccountListener recordHandler;
        /**
         * One instance shared by all observers. It is attached to Control when the set grows from
         * empty to one member and removed when the set empties.
         */
        public static final AccountListener refreshListener = new SelectionRefresher();

        /**
         * recordListener is created per observer, and the same instance is later passed to
         * unsubscribeListener, so it must not be replaced.
         */
        public FundAccountObserver(ContractDescriptor[] accountKeys, FundAccountListener recordHandler) {
            this.recordListener = new ControlProvider() {
                @Override
                public IntFlags getConnection() {
                    return FundAccountObserver.this.subscriptionFilter;
                }

                @Override
                public void onRecord(Record record) {
                    FundAccountWatcher.FundAccountObserver.this.deliver(record);
                }
            };
            this.accountKeys = accountKeys;
            this.recordHandler = recordHandler;
        }

        public static ArraySet<FundAccountWatcher.FundAccountObserver> getSubscriptions() {
            return subscriptions;
        }

        /**
         * Re-registers every observer in the set without changing membership. The result is true
         * if any record reported a change.
         */
        public static boolean subscribeAll() {
            return applySubscriptions();
        }

        public static boolean unsubscribeAll() {
            return applyUnsubscriptions();
        }

        /**
         * sendNullLegs is called only while at least one observer is active.
         */
        public static void refreshAccounts() {
            if(!subscriptions.isEmpty()) {
                Control.getInstance().sendNullLegs();
            }

        }

        /**
         * Replaces the set with an empty one without calling unsubscribe on the old members, then
         * detaches the refresh listener.
         */
        public static void resetSubscriptions() {
            subscriptions = new ArraySet();
            Control.getInstance().removeAccountListener(refreshListener);
        }

        public static boolean applySubscriptions() {
            Control control = Control.getInstance();
            boolean changed = false;

            // The work sits in the loop's update clause. |= does not short-circuit, so every
            // observer subscribes even after one has reported a change.
            for(Iterator iterator = subscriptions.iterator(); iterator.hasNext(); changed |= ((FundAccountWatcher.FundAccountObserver)iterator.next()).subscribe(control)) {
                ;
            }

            return changed;
        }

        public static boolean applyUnsubscriptions() {
            Control control = Control.getInstance();
            boolean changed = false;

            // Same pattern as applySubscriptions: every observer unsubscribes, and any reported
            // change makes the result true.
            for(Iterator iterator = subscriptions.iterator(); iterator.hasNext(); changed |= ((FundAccountWatcher.FundAccountObserver)iterator.next()).unsubscribe(control)) {
                ;
            }

            return changed;
        }

        /**
         * A record without an annotation is delivered with a null AccountAnnotateData; otherwise
         * AccountAnnotateData.fromText parses the text.
         */
        public final void deliver(Record record) {
            String annotation = record.getAnnotation();
            this.recordHandler.handle(record.getContractDescriptor(), record.getCategory(), record.getDescription(), record.getL0Field(),
                    annotation != null ? AccountAnnotateData.fromText(annotation) : null);
        }

        /**
         * Registers the same recordListener on the record of each key, and |= keeps the loop going
         * over every key. The result is true if any record reported a change.
         */
        public final boolean subscribe(Control control) {
            boolean changed = false;
            ContractDescriptor[] keys = this.accountKeys;
            int count = keys.length;

            for(int i = 0; i < count; ++i) {
                ContractDescriptor key = keys[i];
                changed |= control.getRecord(key).subscribeListener(this.recordListener, true);
            }

            return changed;
        }

        public void activate() {
            // Only a new member subscribes, so a second activate of the same observer does
            // nothing.
            if(subscriptions.add(this)) {
                this.applySubscription();
                // A size of 1 right after an add means this is the first observer, so the refresh
                // listener is attached once.
                if(subscriptions.size() == 1) {
                    Control.getInstance().addAccountListener(refreshListener);
                }
            }

        }

        public void applySubscription() {
            Control control = Control.getInstance();
            // sendNullLegs runs only when some registration actually changed.
            if(this.subscribe(control)) {
                control.sendNullLegs();
            }

        }

        public final boolean unsubscribe(Control control) {
            boolean changed = false;
            ContractDescriptor[] keys = this.accountKeys;
            int count = keys.length;

            for(int i = 0; i < count; ++i) {
                ContractDescriptor key = keys[i];
                changed |= control.getRecord(key).unsubscribeListener(this.recordListener, true);
            }

            return changed;
        }

        public void deactivate() {
            // Only a current member unsubscribes, so deactivating twice does nothing the second
            // time.
            if(subscriptions.remove(this)) {
                this.applyUnsubscription();
                // An empty set after the removal means this was the last observer, so the shared
                // refresh listener comes off.
                if(subscriptions.isEmpty()) {
                    Control.getInstance().removeAccountListener(refreshListener);
                }
            }

        }

        public void applyUnsubscription() {
            Control control = Control.getInstance();
            if(this.unsubscribe(control)) {
                control.sendNullLegs();
            }

        }
    }

    // Re-subscribes all active observers when the selected account changes.
    public static class SelectionRefresher implements AccountListener {
        public SelectionRefresher() {
        }

        @Override
        public void accountSelected(Account account) {
            // With no observers, the selection change is ignored.
            if(!FundAccountWatcher.FundAccountObserver.getSubscriptions().isEmpty()) {
                Control control = Control.getInstance();
                // All listeners come off and sendNullLegs runs before they are put back and
                // sendNullLegs runs again. Both calls happen regardless of the changed flags.
                FundAccountWatcher.FundAccountObserver.unsubscribeAll();
                control.sendNullLegs();
                FundAccountWatcher.FundAccountObserver.subscribeAll();
                control.sendNullLegs();
            }

        }
    }
}
