/*
 * Shows the legs of a combo as a single quotes page. The intent extras supply the leg ids and the
 * parent combo id, and createSubscription stores the parent id. The nested subscription later uses
 * that id to build its expanded-row handler and to scope every record request sent through
 * Control.sendHistoryRequest. Its page tracker builds one unpersisted page from the leg ids and
 * never moves a page to the front, and subscribing and unsubscribing both go through
 * submitRecords.
 */
package app.activity.contractdetails;

import androidx.recyclerview.widget.RecyclerView;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import app.activity.quotes.BaseRegularQuotesFragment;
import app.activity.quotes.QuotesAdapter;
import app.activity.quotes.QuotesSubscription;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import app.strings.UiStrings;
import app.contract2.ContractDescriptor;
import control.Control;

public class ComboLegsQuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription>
{
    private String m_parentConidEx;

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args)
    {
        ComboLegsSubscription subscription = new ComboLegsSubscription(createSubscriptionKey(), layoutType());
        // m_parentConidEx stays null until this runs; the subscription's state handler and its
        // record requests read it through getParentConidEx.
        m_parentConidEx = getArguments().getString("sab.gt.activity.conidExchange");
        return subscription;
    }

    @Override
    public String getTitle()
    {
        return pageTracker().getPageLabel(pageTracker().getCurrentPage());
    }

    public class ComboLegsSubscription extends QuotesSubscription
    {
        public ComboLegsSubscription(BaseSubscription.SubscriptionKey name, String device)
        {
            super(name, device);
        }

        @Override
        public ActivityStateHandler createStateHandler()
        {
            return new ExpandedRowSubscription(this, getParentConidEx(ComboLegsQuotesFragment.this));
        }

        @Override
        public QuotesPageTracker createPageTracker(String deviceName)
        {
            return new QuotesPageTracker(deviceName) {
                @Override
                public boolean moveCurrentToFront()
                {
                    return false;
                }

                @Override
                public boolean shouldPersist()
                {
                    return false;
                }

                @Override
                public void loadPages()
                {
                    QuotePage mainPage = new QuotePage(UiStrings.get(UiStrings.LEGS_PAGE_TITLE), false, deviceName);

                    ArrayList<String> conids = ComboLegsQuotesFragment.this.getArguments()
                            .getStringArrayList("sab.gt.combo.contractdetails.legs.conids");
                    // A missing leg list still yields an empty page titled with the legs label.
                    if (conids != null)
                    {
                        for (String conidEx : conids)
                        {
                            QuotesPageTracker.addQuoteTo(mainPage, getQuoteFactory().createQuote(conidEx));
                        }
                    }
                    getPages().add(mainPage);
                }
            };
        }

        /**
         * Subscribing sends the given records as a history request against the parent combo
         * instead of using the inherited subscription behaviour.
         */
        @Override
        public void subscribeRecords(List records)
        {
            submitRecords(records);
        }

        @Override
        public void unsubscribeAllRecords()
        {
            // Collects the records of all current rows, skipping rows without one, and submits
            // them through the same request that subscribing uses.
            final List records = new ArrayList(getRows().size());
            for (final QuotesTableRow row : (List<QuotesTableRow>) getRows())
            {
                final Record r = row.getRecord();
                if (r != null)
                {
                    records.add(r);
                }
            }
            submitRecords(records);
        }

        public final void submitRecords(List records)
        {
            Control.getInstance().sendHistoryRequest(
                    records,
                    new ContractDescriptor(getParentConidEx(ComboLegsQuotesFragment.this)));
        }
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter)
    {
        QuotesTableRow tableRow = (QuotesTableRow) ((QuotesAdapter) adapter).getRow(position);

        // A tap on an already selected row is swallowed when GFIS attribution is enabled; in every
        // other case the default click handling runs.
        final boolean shouldConsumeOnClick = Control.getInstance().getCacheManager().isGfisAttributionEnabled() && tableRow.isSelected();

        if (!shouldConsumeOnClick) {
            super.onListItemClick(position, adapter);
        }
    }

    public static String getParentConidEx(ComboLegsQuotesFragment fragment)
    {
        return fragment.m_parentConidEx;
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // Called after super.onResumeGuarded, so hiding the tabs is the last step of every resume.
        hideTabs();
    }
}
