/*
 * Lists what a contract-details section needs from the screen hosting it. These are actions such
 * as creating an order with a side character, smart-route flag and position, or exercising,
 * rolling or exiting a position. It also gives access to the record, activity, inflater, fragment
 * manager, state listener and screen subscription.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentManager;

import control.Record;

import portfolio.PortfolioPosition;

public interface ContractDetailsHost
{
   void openLegsWatchList();
   
   void updatePartitionAllocations();

   void createOrder(char orderSide, boolean isSmartRoute, PortfolioPosition portfolioPosition);

   void exerciseOption();

   void onExchangePosition();

   void exitStrategy(String strategyType);

   void rollPosition();

   void onDeliveryIntent();

   SectionStateListener eventListener();

   Record record();

   FragmentManager getSupportFragmentManager();

   boolean launchedFromContractDetails();

   LayoutInflater getLayoutInflater();

   Activity activity();

   CharSequence headerTitle();

   ContractDetailsSubscription2 getSubscription();
}
