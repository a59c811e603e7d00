/*
 * Holds the market data and portfolio flags that a contract details page needs, and subscribes its
 * record with them. refreshSubscriptions rebuilds the flags and the tab list from the tab and
 * section descriptors. It sends a record snapshot when the subscription set changed. onActivate,
 * onDeactivate and unbindFragment subscribe and unsubscribe the record. The constructor also
 * listens for editor broadcasts, which set flags, and loads an overnight trading link that feeds
 * hasOvernightLink and refreshPlatform.
 */
package sab.gt.activity.contractdetails4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.ControlProvider;
import control.Control;
import control.LinksCacheManager;
import control.PortfolioSource;
import control.Record;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import app.contractdetails.section.ContractDetails4Subscription;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import app.flags.IntFlags;
import app.flags.MarketDataField;
import portfolio.TagSet;
import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import sab.gt.app.TwsApp;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import app.shared.util.ContractUiUtils;

public class ContractDetailsFragment4Subscription
		extends ContractDetails4Subscription
		implements Refreshable
{

    @Override
    public String loggerName()
    {
        return "ContractDetailsFragment4Subscription";
    }

    public ContractDetailsFragment4Subscription( final BaseSubscription.SubscriptionKey key, final ContractDetails4SectionFragLogic fragmentHelper, final ContractDetailsState subscriptionManager )
    {
        super( key, fragmentHelper, subscriptionManager,  ContractDetails4SectionDescriptor.MAIN_CONTAINER );

        // Field initializers run before this body, so editorReceiver, the flag sets and the tab
        // list already exist when the receiver is registered and refreshSubscriptions runs.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( TwsApp.getInstance().getApplicationContext() );
        final IntentFilter filter = new IntentFilter( "TABS_EDITOR_CLOSED" );
        filter.addAction( "SECTIONS_EDITOR_CLOSED" );
        filter.addAction( "BUYSELL_BUTTONS_ORDER_CHANGES" );
        broadcastManager.registerReceiver( editorReceiver, filter );

        // Builds the initial flags and the tab list, which the pager adapter reads through
        // getTabDescriptors.
        refreshSubscriptions();

        // The result arrives through the listener, and the link and its LiveData are updated on
        // the UI thread.
        LinksCacheManager.getInstance()
                         .requestLinks( LinkType.overnightTrading, new LinksListener()
                         {
                             @Override
                             public void onFailure( final String message )
                             {
                                 getLogger().err( "Failed to get link for overnight learn more. Reason: " + message );
                             }

                             @Override
                             public void onLinksLoaded( Map map )
                             {
                                 BaseTwsPlatform.runOnUiThread( () -> handleLinks( map ) );
                             }

                             public final void handleLinks( final Map<String, List<LinkItem>> map )
                             {
                                 List<LinkItem> overnightTradingLinks = map.get( LinkType.overnightTrading.getCode() );
                                 // With a null or empty list, overnightLink keeps its earlier
                                 // value, which is null unless a link was loaded before.
                                 if( overnightTradingLinks != null && !overnightTradingLinks.isEmpty() )
                                 {
                                     overnightLink = overnightTradingLinks.get( 0 );
                                 }
                                 // This is set on every load, so observers see false when no link
                                 // exists.
                                 hasOvernightLink.setValue( overnightLink != null );
                             }
                         } );
    }


    public final MutableLiveData<Boolean> hasOvernightLink = new MutableLiveData<>( false ); // true once an overnight link was loaded
    public final List tabDescriptors = new ArrayList<>();
	public       String lastAccountId;
	public       boolean lastFlagValue;
	public       Set previousKeys;
	public final IntFlags mktDataFlags = new IntFlags();
	public       TagSet partitionFlags = new TagSet();
	/**
	 * This is the record listener object. Its portfolio and connection flags are the current
	 * partitionFlags and mktDataFlags, so rebuilding those sets changes what it reports.
	 */
	public final PortfolioSource flagsProvider = new PortfolioSource()
	{
		@Override public TagSet getPortfolio()
		{
			return partitionFlags;
		}

		@Override public IntFlags getConnection()
		{
			return mktDataFlags;
		}
	};
	public final AtomicBoolean tabsEditorClosed = new AtomicBoolean( false ); // set when the tabs editor was closed
	public final AtomicBoolean sectionsEditorClosed = new AtomicBoolean( false ); // set when the sections editor was closed
	public final AtomicBoolean buySellOrderChanged = new AtomicBoolean( false ); // set when the buy/sell buttons order changed while no contract details fragment was the host

	public LinkItem overnightLink = null;

	/** The section's start (the base's hook) subscribes the page's record flags. */
	@Override
	protected void onActivate()
	{
		subscribeRecord();
	}

	@Override
	protected void onDeactivate()
	{
		unsubscribeRecord();
	}

	public void subscribeRecord()
	{
		final Record record = getContractDetailsData().getRecord();
		// A snapshot is sent only when subscribeListener reports true, the same rule that
		// unsubscribeRecord uses.
		if( record.subscribeListener( flagsProvider, true ) )
		{
			Control.getInstance().sendRecordSnapshot( record );
		}
	}

	public void observeHasOvernightLink( final LifecycleOwner lifecycleOwner,
	                                     final Observer<Boolean> observer )
	{
		// Under LiveData rules an active observer also gets the current value, which is false
		// until a link loads.
		hasOvernightLink.observe( lifecycleOwner, observer );
	}

    @Override
    public void refreshPlatform()
    {
        // Does nothing until the overnight link has been loaded.
        if( overnightLink != null )
        {
            BaseClient.getInstance().loginWithUser( overnightLink.getResolvedUrl() );
        }
    }

    @Override
    protected TagSet createPartFlags()
    {
        return new TagSet();
    }



    public void unsubscribeRecord()
    {
        final Record record = getContractDetailsData().getRecord();
        if( record.unsubscribeListener( flagsProvider, true ) )
        {
            Control.getInstance().sendRecordSnapshot( record );
        }
    }

    public static IntFlags createDefaultMktDataFlags()
    {
        // Used as a temporary ControlProvider in refreshSubscriptions.
        return new IntFlags( MarketDataField.FieldId14 );
    }

    public final void applySectionFlags( ContractDetailsState subscriptionManager, boolean portfolioSupported, final ContractDetails4SectionDescriptor descriptor )
    {
        mktDataFlags.merge( descriptor.sectionMktDataFlags( subscriptionManager ) );
        // Market data flags are always merged; partition flags are merged only when the portfolio
        // filter feature is supported.
        if( portfolioSupported )
        {
            partitionFlags.merge( descriptor.sectionPartitionFlags( subscriptionManager ) );
        }
    }

	public void refreshSubscriptions()
	{
		final ControlProvider provider = ContractDetailsFragment4Subscription::createDefaultMktDataFlags;
		final ContractDetailsState subscriptionManager = getContractDetailsData();
		final Record record = subscriptionManager.getRecord();
		{
			// The default provider is subscribed before flagsProvider is unsubscribed. It is
			// removed only after flagsProvider is subscribed again, which brackets the rebuild.
			final boolean justDidntHaveAnyFlag = record.subscribeListener( provider, true );
			// Captures the state before the rebuild; it is compared below to decide whether a
			// snapshot is needed.
			final IntFlags prevMktDataFlags = new IntFlags( flagsProvider.getConnection() );
			final String prevPortfolioJoin = flagsProvider.getPortfolio().join();
			{
				record.unsubscribeListener( flagsProvider, true );
				// Both flag sets and the tab list start empty. They are rebuilt from the page,
				// tab, bottom-sheet and top-panel descriptors, in that order.
				partitionFlags.clear();
				mktDataFlags.clear();
				tabDescriptors.clear();

				// Page-level flags from the base's sectionMktDataFlags go in first.
				mktDataFlags.merge( sectionMktDataFlags() );
				final boolean portfolioSupported = Control.getInstance().getFeatures().isPortfolioFilterSupported();

				for( ContractDetails4TabDescriptor tabDesc : ContractDetails4TabDescriptor.getTabs( subscriptionManager ) )
				{
					mktDataFlags.merge( tabDesc.mktDataFlags( subscriptionManager ) );
					if( portfolioSupported )
					{
						partitionFlags.merge( tabDesc.partitionFlags( subscriptionManager ) );
					}
					// Tabs are kept in getTabs order, which the pager adapter copies.
					tabDescriptors.add( tabDesc );
				}

				Stream.concat( ContractDetails4SectionDescriptor.getBottomSheetSections(),
				               ContractDetails4SectionDescriptor.getTopPanelSections() )
				      .forEach( ( final ContractDetails4SectionDescriptor descriptor ) -> applySectionFlags( subscriptionManager, portfolioSupported, descriptor ) );
			}
			// A snapshot is needed when the default provider's subscription returned true, when
			// the market data fields differ, or when the joined portfolio tags changed. For
			// example, the same fields and the same join give false.
			final boolean shouldSendSnapshot = ( justDidntHaveAnyFlag ? true : MarketDataField.fieldsDiffer( prevMktDataFlags, flagsProvider.getConnection() ) )
												|| !CoreUtils.stringsEqual( prevPortfolioJoin, flagsProvider.getPortfolio().join() );

			final boolean subscribed = record.subscribeListener( flagsProvider, true );
			// Sending also requires the resubscription of flagsProvider to return true.
			if( subscribed && shouldSendSnapshot )
			{
				Control.getInstance().sendRecordSnapshot( record );
			}
			record.removeProvider( provider );

		}
	}

	public List getTabDescriptors()
	{
		// Returns the live list, not a copy, so callers that keep it see refreshSubscriptions
		// clear and refill it.
		return tabDescriptors;
	}

	@Override
	public void unbindFragment( ActivityHost component1 )
	{
		// Stops editor broadcasts and record updates before the base unbinds the host.
		LocalBroadcastManager.getInstance( TwsApp.getInstance().getApplicationContext() )
							 .unregisterReceiver( editorReceiver );
		unsubscribeRecord();
		super.unbindFragment( component1 );
	}

	public AtomicBoolean getTabsEditorClosedFlag()
	{
		return tabsEditorClosed;
	}

	public AtomicBoolean getSectionsEditorClosedFlag()
	{
		return sectionsEditorClosed;
	}

	public AtomicBoolean getBuySellOrderChangedFlag()
	{
		return buySellOrderChanged;
	}

	/**
	 * Returns true when the account key, the flag or the set of tab ids (the record's tab
	 * sections) differs from the last call; all three stored values are updated, not only the
	 * first change found.
	 */
	public boolean updateFromRecord( final Record record )
	{
		// previousKeys starts null, so the first non-null tabSections map always counts as a
		// change. A null map leaves previousKeys as it is and adds no change.
		boolean result = false;

		final String accountId = record.getKey2();
		if( CoreUtils.stringsNotEqual( lastAccountId, accountId ) )
		{
			lastAccountId = accountId;
			result = true;
		}

		final boolean flagValue = ContractUiUtils.hasFlag( record );
		// lastFlagValue starts false, so a first record without the flag reports no change here.
		if( flagValue != lastFlagValue )
		{
			lastFlagValue = flagValue;
			result = true;
		}

		final Map m1Map = record.tabSections();
		if( m1Map != null )
		{
			final Set keys = m1Map.keySet();
			if( !keys.equals( previousKeys ) )
			{
				previousKeys = keys;
				result = true;
			}
		}

		return result;
	}

	// ***********************************************************************************************************
	// Editor broadcasts
	// ***********************************************************************************************************
	//
	public final BroadcastReceiver editorReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			// Editor-closed actions only raise flags; nothing is rebuilt here.
			if( CoreUtils.stringsEqual( "TABS_EDITOR_CLOSED", action ) )
			{
				getTabsEditorClosedFlag().set( true );
			}
			else if( CoreUtils.stringsEqual( "SECTIONS_EDITOR_CLOSED", action ) )
			{
				getSectionsEditorClosedFlag().set( true );
			}
			else if( CoreUtils.stringsEqual( "BUYSELL_BUTTONS_ORDER_CHANGES", action ) )
			{
				// With a ContractDetailsFragment4 host, the buttons refresh at once; with any
				// other host, only the flag is set.
				final ActivityHost t = getHost();
				if( t instanceof ContractDetailsFragment4 )
				{
					( (ContractDetailsFragment4)t ).refreshButtonsPanel();
				}
				else
				{
					getBuySellOrderChangedFlag().set( true );
				}
			}
		}
	};
}
