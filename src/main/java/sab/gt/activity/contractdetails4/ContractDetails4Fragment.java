/*
 * Marks fragments as contract-details tabs and gives no-op defaults for the refresh, back and
 * bottom-sheet hooks. Static helpers walk a FragmentManager in two ways. collectAllTabs gathers
 * tab fragments depth first through each tab's child manager. findFragments filters only the
 * manager's direct fragments, first by a caller predicate and then by the tab type.
 */
package sab.gt.activity.contractdetails4;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import control.MarketDataChanges;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.SubscriptionRegistry;

public interface ContractDetails4Fragment extends ActivityHost
{

    /**
     * This is the same check as isTabFragment, and collectAllTabs uses it.
     */
    static boolean isTab( Fragment fragment )
    {
        return fragment instanceof ContractDetails4Fragment;
    }

    SubscriptionRegistry subscriptionManager();

    default void updateFromRecordUi( final Record record, final MarketDataChanges changes )
    {

    }

    default void onTabRefresh()
    {

    }

    /**
     * @return -1 if no bottom sheet height is requested
     */
    default int bottomSheetHeight()
    {
        return -1;
    }

    Bundle getArguments();

    Context getContext();

    default boolean notifyRefresh()
    {
        return false;
    }

    // Collects the tab fragments of the manager together with their nested tab fragments
    static List collectAllTabs( FragmentManager fpf )
    {
        // Non-tab fragments are dropped together with everything below them, since only tabs are
        // descended into.
        final List result = new ArrayList<>();

        final Predicate<Fragment> predicate = ( Fragment fragment ) -> {
            return isTab( fragment );

        };
        fpf.getFragments()
           .stream()
           .filter( predicate )
           .forEach( fragment -> collectChildFragments( result, fragment ) );

        return result;
    }

    default boolean onBackPressed()
    {
        return false;
    }

    static void collectChildFragments( List result, Fragment fragment )
    {
        // A parent goes in before its nested tabs, so a tab A that holds tab B yields [A, B].
        result.add( fragment );
        result.addAll( collectAllTabs( fragment.getChildFragmentManager() ) );
    }

    static boolean isTabFragment( Fragment f )
    {
        return f instanceof ContractDetails4Fragment;
    }

    static ContractDetails4Fragment asTab( Fragment f )
    {
        return (ContractDetails4Fragment)f;
    }


    static List<ContractDetails4Fragment> findFragments( FragmentManager fpf, Predicate<Fragment> predicate )
    {
        Predicate<Fragment> _ff = ( Fragment f ) -> isTabFragment( f );
        // The caller predicate runs first and the tab check and cast follow, so asTab never sees a
        // non-tab fragment.
        return fpf.getFragments()
                  .stream()
                  .filter( predicate )
                  .filter( _ff )
                  .map( ( Fragment f ) -> asTab( f ) )
                  .collect( Collectors.toList() );

    }


}
