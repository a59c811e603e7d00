/*
 * Base for contract-selection screens: it finds or creates a QueryContractSubscription, keys it by
 * the counter extra of the launching intent, and gives helpers for opening a url through
 * AssoAuthenticator.openSsoLink and for showing long toasts. Subclasses supply the type-ahead
 * loading state, snackbars and quick adding of quotes to a watchlist.
 */
package app.trade.activity.selectcontract;

import android.widget.Toast;

import contract.ContractSelector;

import java.util.List;

import sso.AssoAuthenticator;

import app.watchlist.QuotePersistentItem;

import app.activity.base.BaseActivity;
import app.shared.activity.base.BaseSubscription;

public abstract class AbstractContractSelectActivity extends BaseActivity {

    private QueryContractSubscription m_subscription;

    public void showTradingPermissionSettings( String url )
    {
        AssoAuthenticator.openSsoLink(this, url);
    }

    public void showMessage(final String messageText)
    {
        // Posting through runOnUiThread lets background callers show the toast, which Android
        // requires on the main thread.
        runOnUiThread(() ->

                Toast.makeText(
                        AbstractContractSelectActivity.this,
                        messageText,Toast.LENGTH_LONG).show()

        );
    }

    @Override
    public QueryContractSubscription getSubscription()
    {
        // The lookup runs only while the field is null, and later calls return the cached object;
        // a located subscription of another type is ignored and a new one is created.
        if( m_subscription == null )
        {
            BaseSubscription subscription = locateSubscription();
            if( subscription instanceof QueryContractSubscription )
                m_subscription = (QueryContractSubscription)subscription;
            else m_subscription = createSubscription();
        }
        return m_subscription;
    }

    @Override
    public app.shared.activity.base.BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // A missing counter extra gives -1, which createSubsKey turns into a key holding only the
        // class name.
        final int counter = getIntent().getIntExtra("sab.gt.intent.counter", -1);
        return createSubsKey( counter );
    }

    public static app.shared.activity.base.BaseSubscription.SubscriptionKey createSubsKey( int counter )
    {
        // The name is this base class's, not the subclass's, so subclasses started with the same
        // counter get equal keys; counter 5 gives (name, 5).
        final String clsName = AbstractContractSelectActivity.class.getName();
        return  (counter == -1)
                ? new app.shared.activity.base.BaseSubscription.SubscriptionKey(clsName):
                new app.shared.activity.base.BaseSubscription.SubscriptionKey(clsName, counter);

    }

    public QueryContractSubscription createSubscription() {
        return new QueryContractSubscription( createSubscriptionKey() );
    }

    public abstract void setTypeAheadLoading(boolean on);

    public abstract void makeSnackbar(String info);

    @Override
    public boolean isTransparent() { return true; }

    abstract public void quickAddToWatchlist(List<QuotePersistentItem> quotes,
                                             ContractSelector.QuickAddToWatchlist quickAddToWatchlist);
}
