/*
 * Feeds a ViewPager2 with contract-details tab fragments built from a snapshot of the
 * subscription's tab descriptors. The constructor copies the host fragment's arguments and tab
 * list once. Each createFragment hands its descriptor a fresh copy of those arguments plus the
 * shared state. getPageTitle asks the descriptor for its title, and getRootId reports where the
 * fake descriptor sits.
 */
package sab.gt.activity.contractdetails4;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import control.Control;

import text.Logger;

import java.util.ArrayList;
import java.util.List;

import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor;

import utils.BaseLogger;

import app.root.RootDescriptor;

public class ContractDetails4TabsPagerAdapter extends FragmentStateAdapter implements RootDescriptor
{
    public final Logger logger =  new BaseLogger( "ContractDetails4TabsPagerAdapter@" + hashCode() );

    public final Bundle args;
    public final List tabDescriptors;
    public final ContractDetailsState subscriptionManager;

    public ContractDetails4TabsPagerAdapter( final ContractDetailsFragment4 fragment, final ContractDetailsState subscriptionManager )
    {
        super( fragment );
        args = new Bundle( fragment.getArguments() );

        // The descriptors are copied into a new list. Later rebuilds of the subscription's list,
        // which refreshSubscriptions clears and refills, do not change this adapter's items.
        tabDescriptors = new ArrayList<>( getSubscription( fragment ).getTabDescriptors() );
        this.subscriptionManager = subscriptionManager;
        logger.debug( ".new" );
    }

    public final ContractDetailsFragment4Subscription getSubscription( final ContractDetailsFragment4 fragment )
    {
        ContractDetailsFragment4Subscription subscription = fragment.getSubscription();
        if( subscription == null )
        {
            // A fragment without a subscription cannot supply tabs, so construction fails early
            // here.
            throw new IllegalStateException( ".getSubscription fragment subscription was not found" );
        }
        return subscription;
    }

    public ContractDetails4TabDescriptor getTabDescriptor( final int position )
    {
        try
        {
            return (ContractDetails4TabDescriptor)tabDescriptors.get( position );
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            throw new IllegalStateException( "Can't find tab for index: " + position );
        }
    }

    @Override public Fragment createFragment( final int position )
    {
        logger.debug( ".createFragment for position: " + position  );
        final ContractDetails4TabDescriptor detail = (ContractDetails4TabDescriptor)tabDescriptors.get( position );

        if( detail == null ) throw new IllegalStateException( "Can't find tab for index: " + position );

        // A new Bundle per tab keeps one tab's argument changes away from the stored args and from
        // the other tabs.
        Fragment result = detail.createFragment( new Bundle( args ), subscriptionManager );
        logger.debug( ".createFragment for position: " + position + ". Fragment created: " + result  );
        return result;
    }

    @Override public int getItemCount()
    {
        final int size = tabDescriptors.size();
        // The count is logged only while control is globally paused; the returned value does not
        // depend on it.
        if( Control.isGlobalPaused() )
        {
            logger.debug( ".getItemCount. Count: " + size );
        }
        return size;
    }

    public CharSequence getPageTitle( final int position )
    {
        final String title = getTabDescriptor( position ).title( subscriptionManager );
        logger.debug( ".getPageTitle for position: " + position + ". Title: " + title );
        return title;
    }

    @Override public int getRootId()
    {
        // Returns the index of the first fake descriptor, or -1 when there is none; for example,
        // [tab, fake, tab] gives 1.
        for( int i = 0; i < getItemCount(); i++ )
        {
            if( tabDescriptors.get( i ) == ContractDetails4TabDescriptor.fake )
            {
                return i;
            }
        }
        return -1;
    }
}
