/*
 * Applies contract roll replies to the watchlist pages. onResult picks the current activity and
 * processes the reply on that activity's view when it can provide quotes, with an optional
 * 10-second delay; otherwise it posts the work with no activity. processInt branches on the
 * reply's subtype: "R" inserts the new contract after the old one and then removes the old one,
 * "A" updates the expiry type and inserts the new one, and "D" removes the old one. Only watchlist
 * pages are touched. When anything changed, it refreshes the visible adapter and marks the
 * subscription preloaded, and it saves the pages in every case. onDone shows queued prompts on the
 * UI thread and skips those whose message was already suppressed.
 */
package app.quotes;

import android.app.Activity;

import app.config.AppServices;
import app.config.DialogFactory;
import app.contract2.ContractDescriptor;
import app.contract2.ContractRollReply;
import app.contract2.PromptRequest;
import app.dialogs.BaseInfoDialog;
import app.flags.CommandQueue;
import app.flags.ResultListener;
import app.watchlist.QuotePersistentItem;

import control.Control;
import control.Record;

import java.util.List;

import shared.app.BaseTwsPlatform;

import text.CoreUtils;

import utils.MessageUtils;

public class RolloverProcessor implements ResultListener {
    /**
     * Global toggle flipped by toggleDelay; while it is true, onResult waits 10 s before
     * processing with an activity.
     */
    public static boolean delayed = false;

    public static boolean addRolloverQuotes(ContractRollReply reply, QuotesPageTracker currentPage, QuotesDataHost subscription) {
        return addQuotesToPages(reply, currentPage, subscription);
    }

    /**
     * Walks every page in the tracker but skips those that are not watchlists. Returns true if at
     * least one page got an insertion.
     */
    public static boolean addQuotesToPages(ContractRollReply reply, QuotesPageTracker currentPage, QuotesDataHost subscription) {
        MessageUtils.logInfo("  addQuotesToPages() currPage=" + currentPage.getCurrentPage());
        boolean changed = false;

        for (QuotePage page : (List<QuotePage>) currentPage.getPages()) {
            if (!page.isWatchlist()) continue;
            if (addRollQuoteToPage(reply, page)) {
                changed = true;
            }
        }

        return changed;
    }

    public static boolean addRollQuoteToPage(ContractRollReply rollReply, QuotePage page) {
        // Inserts the new quote right after the old one when the new one is not on the page yet
        String oldId = rollReply.getOldConidEx();
        String newId = rollReply.getConidEx();
        MessageUtils.logInfo("  addRollQuoteToPage(" + newId);
        // Example: a page holds [A, B], the old contract is A and the new one is C. The old index
        // is 0, C is absent, so C goes in at 1, giving [A, C, B]. If A is absent or C is already
        // there, the page is left as it is and false is returned.
        int oldIndex = indexOfQuote(page, oldId);
        if (oldIndex != -1) {
            int newIndex = indexOfQuote(page, newId);
            if (newIndex == -1) {
                QuotePersistentItem newQuote = buildQuote(rollReply);
                MessageUtils.logInfo("   insertQuote to page " + page);
                page.insertQuote(newQuote, oldIndex + 1);
                return true;
            }
        }
        return false;
    }

    public static int indexOfQuote(QuotePage page, String conidEx) {
        // Matches by exact descriptor string; the caller treats -1 as not found.
        return page.indexOfQuote((q) -> matchesConId(conidEx, (QuotePersistentItem) q));
    }

    public static QuotePersistentItem findQuoteInPage(QuotePage page, String oldConIdEx) {
        // Returns the first quote whose descriptor equals oldConIdEx, or null. oldConIdEx must be
        // non-null because equals is called on it.
        for (QuotePersistentItem quote : (List<QuotePersistentItem>) page.getQuotes()) {
            if (oldConIdEx.equals(quote.getConIdEx().getDescriptor())) {
                return quote;
            }
        }

        return null;
    }

    public static QuotesTableRow findQuoteRow(QuotesDataHost subscription, String oldConIdEx) {
        List<QuotesTableRow> rows = subscription.getItems();
        for (QuotesTableRow row : rows) {
            QuotePersistentItem quote = row.getSource();
            // Rows without a quote, such as the placeholder row, are skipped.
            if (quote == null) continue;
            if (oldConIdEx.equals(quote.getConIdEx().getDescriptor())) {
                return row;
            }
        }

        return null;
    }

    public static boolean matchesConId(String conidexOld, QuotePersistentItem quote) {
        return conidexOld.equals(quote.getConIdEx().getDescriptor());
    }

    public static void processWithActivity(ContractRollReply reply, Activity activity) {
        processInt(reply, (QuotesHost) activity);
    }

    public static void processWithoutActivity(ContractRollReply reply) {
        processInt(reply, null);
    }

    public static void runShowPrompt(Activity activity) {
        showIfMore(activity);
    }

    /**
     * The company name becomes the category and the description becomes description1. The next
     * expiry type is set only when the reply carries one; otherwise the quote keeps its own
     * default.
     */
    public static QuotePersistentItem buildQuote(ContractRollReply rollReply) {
        String conidEx = rollReply.getConidEx();
        QuotePersistentItem quote = new QuotePersistentItem(new ContractDescriptor(conidEx));
        quote.setCategory(rollReply.getCompanyName());
        quote.setDescription1(rollReply.getDescription());
        Integer expiryType = rollReply.getExpiryTypeNext();
        if (expiryType != null) {
            quote.setExpiryType(expiryType);
        }

        return quote;
    }

    public static void processInt(ContractRollReply reply, QuotesHost activity) {
        String subType = reply.getSubType();
        MessageUtils.logWithFlag(" RolloverProcessor.processInt() subType=" + subType + ", activity=" + activity, true);
        QuotesDataHost subscription = AppServices.getInstance().quotesSubscription();
        MessageUtils.logInfo("  subscription=" + subscription);
        // With no subscription, a new tracker built with "WATCHLIST" is used, so the reply is
        // still applied to the pages and saved.
        QuotesPageTracker pageTracker = subscription != null ? subscription.pageTracker() : new QuotesPageTracker("WATCHLIST");
        boolean changed = false;
        if (CoreUtils.stringsEqual(subType, "R")) {
            // Insertion comes before removal because the new quote's position is derived from the
            // old quote's index; removing first would leave nothing to insert after.
            changed |= addRolloverQuotes(reply, pageTracker, subscription);
            changed |= removeQuote(reply.getOldConidEx(), pageTracker, subscription);
        } else if (CoreUtils.stringsEqual(subType, "A")) {
            // The old quote's expiry type is updated before the new quote is inserted. An
            // unrecognised subtype changes nothing, but the pages are still saved.
            updateQuotesOnPages(reply, activity, pageTracker);
            changed |= addRolloverQuotes(reply, pageTracker, subscription);
        } else if (CoreUtils.stringsEqual(subType, "D")) {
            changed |= removeQuote(reply.getOldConidEx(), pageTracker, subscription);
        }

        // The adapter is refreshed only when there is an activity. Preloaded is set whenever a
        // subscription exists, and sendNullLegs runs only when there is also an activity and the
        // subscription is loaded.
        if (changed) {
            if (changed && activity != null) {
                refreshQuotesAdapter(activity, pageTracker);
            }

            if (subscription != null) {
                subscription.setPreloaded(true);
                if (activity != null && subscription.isLoaded()) {
                    Control.getInstance().sendNullLegs();
                }
            }
        }

        // Runs whether or not anything changed.
        pageTracker.savePages();
    }

    /**
     * Refreshes the quotes adapter if it exists and shows the
     * current page.
     */
    public static void refreshQuotesAdapter(QuotesHost activity, QuotesPageTracker pageTracker) {
        QuotePage currPage = pageTracker.getCurrentPage();
        QuotesAdapter adapter= activity.getIQuotesAdapter();
        if (adapter != null) {
            // Refreshes only when the adapter shows the tracker's current page; other pages pick
            // up the change when they are shown.
            if (CoreUtils.objectsEqual(adapter.getPage(), currPage)) {
                adapter.refreshView();
            }
        }
    }

    public static boolean removeQuote(String conidexOld, QuotesPageTracker pageTracker, QuotesDataHost subscription) {
        // A null or empty id logs an error and reports no change. An id found on no page logs a
        // warning and returns false.
        if (CoreUtils.isEmpty(conidexOld)) {
            MessageUtils.logError("Attempt to remove null ConIdEx");
            return false;
        } else {
            MessageUtils.logInfo("  removeQuote(" + conidexOld + ")");
            boolean changed = removeQuoteFromPages(conidexOld, pageTracker, subscription);
            if (!changed) {
                MessageUtils.logWarning("not found conidex (" + conidexOld + ") to remove on current page: "
                        + pageTracker.getCurrentPage());
            }

            return changed;
        }
    }

    public static boolean removeQuoteFromPages(String conIdExOld, QuotesPageTracker pageTracker, QuotesDataHost subscription) {
        if (CoreUtils.isEmpty(conIdExOld)) {
            MessageUtils.logError("Remove conIdEx is Null");
            return false;
        } else {
            boolean changed = false;
            MessageUtils.logInfo("   removeQuoteFromPages(conidexOld=" + conIdExOld + ") currPage="
                        + pageTracker.getCurrentPage());

            for (QuotePage page : (List<QuotePage>) pageTracker.getPages()) {
                if (!page.isWatchlist()) continue;
                QuotePersistentItem quote = findQuoteInPage(page, conIdExOld);
                // A page counts as changed only when its removeQuote reports that it removed the
                // quote.
                if (quote != null && page.removeQuote(quote)) {
                    changed = true;
                }
            }

            return changed;
        }
    }

    public static void showIfMore(Activity activity) {
        CommandQueue flagQueue = CommandQueue.getInstance();
        // The request is only peeked here, so a prompt that gets shown stays in the queue.
        // Suppressed prompts are dequeued, and the method calls itself until it finds one to show
        // or the queue is empty.
        final PromptRequest request = flagQueue.peek();
        MessageUtils.logInfo("RolloverProcessor.showIfMore() prompt=" + request);
        if (request != null) {
            String messageId = request.getMessageId();
            if (CoreUtils.isNotBlank(messageId) && BaseInfoDialog.isPersisted(messageId)) {
                MessageUtils.logInfo(" already suppressed (messageId=" + messageId + ") -> don't show");
                flagQueue.dequeue();
                RolloverProcessor.showIfMore(activity);
            } else {
                activity.showDialog(60);
            }
        }
    }

    public static boolean toggleDelay() {
        boolean newValue = !delayed;
        delayed = newValue;
        return newValue;
    }

    public static QuotesPageTracker updateQuotesOnPages(ContractRollReply reply, QuotesHost activity, QuotesPageTracker pageTracker) {
        String oldConIdEx = reply.getOldConidEx();
        Integer expiryType = reply.getExpiryType();

        for (QuotePage page : (List<QuotePage>) pageTracker.getPages()) {
            if (!page.isWatchlist()) continue;
            // Each watchlist quote for the old contract gets the reply's expiry type, and its page
            // is marked loading. When the reply carries an expiry type, the live Record is updated
            // too: the matching row's Record from the activity's subscription is used, or else
            // Control's Record looked up by conid.
            QuotePersistentItem quote = findQuoteInPage(page, oldConIdEx);
            if (quote != null) {
                quote.setExpiryType(expiryType);

                page.markLoading();
            }
        }

        if (expiryType != null) {
            Record record = null;
            QuotesDataHost subscription = activity != null ? activity.quotesSubscription() : null;
            if (subscription != null) {
                QuotesTableRow row = findQuoteRow(subscription, oldConIdEx);
                if (row != null) {
                    record = (Record) row.record();
                }
            }

            if (record == null) {
                record = Control.getInstance().getRecordByConid(oldConIdEx);
            }

            record.setExpiryType(expiryType);
        }
        return pageTracker;
    }

    @Override
    public void onResult(final ContractRollReply reply) {
        MessageUtils.logInfo("Got Roll message: " + reply);
        final Activity activity = DialogFactory.getCurrentActivity();
        MessageUtils.logInfo(" topMostActivity: " + activity);
        int delay;
        if (activity instanceof QuotesHost && ((QuotesHost) activity).canProvideQuotes()) {
            // Processing runs on the activity's decor view, after 10 s while delayed is set and
            // otherwise on the next pass. Without such an activity, processing is posted with no
            // activity, so the pages are updated but no adapter is refreshed.
            delay = delayed ? 10 * 1000 : 0;
            activity.getWindow().getDecorView().postDelayed(() -> processWithActivity(reply, activity), delay);
        } else {
            BaseTwsPlatform.post(() -> processWithoutActivity(reply));
        }
    }

    @Override
    public void onDone() {
        Activity activity = DialogFactory.getCurrentActivity();
        MessageUtils.logInfo("RolloverProcessor.showPrompt() activity=" + activity);
        // With no current activity, nothing is shown, and the queued prompts stay queued.
        if (activity != null) {
            activity.runOnUiThread(() -> runShowPrompt(activity));
        }
    }
}
