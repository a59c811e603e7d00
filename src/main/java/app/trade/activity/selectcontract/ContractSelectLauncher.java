/*
 * Routes a finished contract search to its next screen on behalf of the owning
 * QueryContractSubscription. Given an activity, it reads the option chain, security type, contract
 * tag and section from the owner's search controller. The bag type, the tag, the section's combo
 * support, the startup mode and app settings then select one of these: an options combo, an option
 * chain, the combo web app, CalteLorActivity or ContractSelectActivity. Only the non-bag fallback
 * starts an activity for a result and marks the owner as having started one. Then the owner's
 * type-group-loaded task is finished.
 */
package app.trade.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;

import contract.ContractSelector;

import java.util.ArrayList;

import sab.gt.activity.combo.webapp.WebAppComboActivity;
import sab.gt.activity.caltelor.CalteLorActivity;
import app.shared.activity.base.ActivityStateHost;
import app.trader.shared.options.OptionsUtils;
import app.shared.persistent.AppConfig;
import app.shared.util.RequestCodes;

import utils.FeaturesHelper;

import app.contract2.ContractTag;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.contract2.OptionChain;

/**
 * Opens the screen that fits the searched contract: option chain, combo,
 * future spreads or the plain contract selection.
 */
public class ContractSelectLauncher extends ActivityStateHost.ActivityActionState
{
    public ContractSelectLauncher( QueryContractSubscription i_owner )
    {
        // The qualified super call makes i_owner the enclosing instance of the inherited inner
        // state class; the same object is kept in owner for the static helper calls.
        i_owner.super();
        owner = i_owner;
    }

    @Override
    public void onActivity( Activity i_activity )
    {
        // The cast throws ClassCastException if the host is not an AbstractContractSelectActivity.
        showContractSelect(  (AbstractContractSelectActivity)i_activity );
    }

    public void showContractSelect( final AbstractContractSelectActivity i_activity )
    {
        // Only BaseQueryContractActivity hosts are routed; other hosts just get an error logged
        // before the task is finished.
        if( i_activity instanceof BaseQueryContractActivity )
        {
            final OptionChain optionChain = QueryContractSubscription.searchControllerOf( owner ).getOptionChain();
            // Without a chain or a section nothing can be opened, so the method returns here and
            // does not reach the finish call at the end.
            if( optionChain == null )
            {
                owner.logger().err(".m_contractSelected.showImpl group data is absent");
                return;
            }

            SecType secType = QueryContractSubscription.searchControllerOf( owner ).getSecType();
            ContractTag contractTag = QueryContractSubscription.searchControllerOf( owner ).getContractTag();
            ContractSelector.Section section = QueryContractSubscription.searchControllerOf( owner ).getSection();
            if( section == null )
            {
                owner.logger().err(".m_contractSelected.showImpl section data is absent");
                return;
            }

            // Bag types choose between combo, chain and web app screens; other types go through
            // the new-combo check or the selection screen below.
            if( SecType.isBagType( secType ))
            {
                if( contractTag != null )
                {
                    // A secondary tag is kept out of the options combo even when the section
                    // supports it, so it falls to the checks below.
                    if( section.supportsOptionsCombo()
                            && ! contractTag.isSecondary() )
                    {
                        QueryContractSubscription.callOpenOptionsCombo( owner, i_activity, section, optionChain );
                    }
                    else if( QueryContractSubscription.startupModeOf( owner ) == OptionsUtils.ComboWebAppStartupMode.REGULAR
                            && ( contractTag.isSecondary()
                            || AppConfig.instance.getShowLegacyOptionChains() )
                    )
                    {
                        // Reached only in REGULAR startup mode when the tag is secondary or legacy
                        // option chains are enabled; other cases open the combo web app.
                        if( contractTag.isSecondary() )
                        {
                            // The recent instrument is saved with the chain's own exchange before
                            // the exchange list for the next screen is built.
                            QueryContractSubscription.callSaveRecentInstrument( owner, optionChain, optionChain.getExchange());

                            // Exchanges of all sections in the group are merged by toString
                            // without duplicates, in first-seen order; sections with [A, B] and
                            // [B, C] give [A, B, C].
                            ArrayList<ContractSelector.Section> sections = new ArrayList<>( section.getGroup().getSections() );
                            ArrayList<String> exchanges = new ArrayList<>();
                            for( ContractSelector.Section s : sections )
                            {
                                for( Object exchange : s.getExchanges().values )
                                {
                                    if( !exchanges.contains( exchange.toString() ) )
                                    {
                                        exchanges.add( exchange.toString() );
                                    }
                                }
                            }

                            // the future spreads screen: the chain, the exchanges of the group's sections, its symbol, whether the
                            // selection goes on to another screen, and the caller's counter
                            Intent intent = CalteLorActivity.getStartActivityIntent( i_activity, QueryContractSubscription.searchControllerOf( owner ).getSearchContract(),
                                    exchanges, optionChain.getSymbol(),
                                    ( (BaseQueryContractActivity) i_activity ).hasRedirect(),
                                    i_activity.getIntent( ).getIntExtra( "sab.gt.intent.counter", -1 ) );

                            QueryContractSubscription.callStartIntent( owner, intent );
                        }
                        else if( contractTag.isPrimary() )
                        {
                            // A primary tag opens the chain under the futures-options code; a tag
                            // that is neither primary nor secondary uses the options code.
                            QueryContractSubscription.callOpenOptionChain( owner, i_activity, SecType.FUTURES_OPTIONS.getCode( ), optionChain );
                        }
                        else
                        {
                            QueryContractSubscription.callOpenOptionChain( owner, i_activity, SecType.OPTIONS.getCode( ), optionChain );
                        }
                    }
                    else
                    {
                        // Same primary-to-futures-options choice as above, handed to the combo web
                        // app.
                        QueryContractSubscription.callOpenComboWebApp( owner, i_activity,
                                contractTag.isPrimary() ? SecType.FUTURES_OPTIONS.getCode() : SecType.OPTIONS.getCode(),
                                optionChain );
                    }
                }
                else
                {
                    // Without a tag only the options code is used: the combo if the section
                    // supports it, else the legacy chain if enabled, else the web app.
                    if( section.supportsOptionsCombo() )
                    {
                        QueryContractSubscription.callOpenOptionsCombo( owner, i_activity, section, optionChain );
                    }
                    else if( AppConfig.instance.getShowLegacyOptionChains() )
                    {
                        QueryContractSubscription.callOpenOptionChain( owner, i_activity, SecType.OPTIONS.getCode(), optionChain );
                    }
                    else
                    {
                        QueryContractSubscription.callOpenComboWebApp( owner, i_activity, SecType.OPTIONS.getCode(), optionChain );
                    }
                }
            }
            else
            {
                boolean kitNewCombo = (FeaturesHelper.getInstance().isNewComboEnabled() );
                // contractTag is dereferenced here only when the earlier conditions hold; a null
                // tag counts as not secondary.
                if( kitNewCombo && section.supportsOptionsCombo()
                        && secType == SecType.OPTIONS
                        && ( contractTag == null || !contractTag.isSecondary() ) )
                {
                    QueryContractSubscription.callOpenOptionsCombo( owner, i_activity, section, optionChain );
                }
                else
                {
                    Intent intent;
                    int requestCode;
                    // With the flag on, options and futures-options types not taken by the combo
                    // branch, such as a secondary-tagged option, go to the web app combo; with it
                    // off, every non-bag type gets the plain selection screen.
                    if( kitNewCombo && SecType.isOptionsOrFop( secType ) )
                    {
                        final ContractDescriptor underlying = new ContractDescriptor( optionChain.getConid(), optionChain.getExchange() );

                        intent =  WebAppComboActivity.getStartActivityIntent( i_activity,
                                OptionsUtils.ComboStartupOptions.create( QueryContractSubscription.startupModeOf( owner ), underlying, optionChain.getSymbol(),
                                        QueryContractSubscription.callComboContractOf( owner, optionChain ), secType, true ), false );

                        requestCode = RequestCodes.WEB_APP_COMBO;
                    }
                    else
                    {
                        intent = new Intent( i_activity, ContractSelectActivity.class );
                        intent.putExtra( "sab.gt.selectcontract.quick_add_to_watchlist", QueryContractSubscription.watchlistModeOf( owner ));
                        // This activity's counter extra is passed on unchanged, -1 when absent.
                        intent.putExtra( "sab.gt.intent.counter", i_activity.getIntent( ).getIntExtra( "sab.gt.intent.counter", -1 ));
                        requestCode = RequestCodes.CONTRACT_SELECT;
                    }
                    // The request code tells the result handler which screen returned; after
                    // starting, the search controller is told selection began and the owner
                    // records the started activity.
                    i_activity.startActivityForResult( intent, requestCode );
                    QueryContractSubscription.searchControllerOf( owner ).onContractSelectStarted();
                    QueryContractSubscription.assignStartedActivity( owner, true );
                }
            }
        }
        else
        {
            owner.logger().err( "ContractSelect is called form activity=" + i_activity + "[" + i_activity.getClass().getName() + "];" );
        }
        // Runs after every routed or logged case except the two early returns above.
        QueryContractSubscription.typeGroupLoadedTaskOf( owner ).finish();
    }

    /**
     * Set once in the constructor and passed to every static QueryContractSubscription helper.
     */
    public final QueryContractSubscription owner;
}
