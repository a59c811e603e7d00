/*
 * Static helpers for the orders and trades screen. They read its Bundle extras, clear its filter
 * extras, map deep-link URIs to entry points, and open the screen. openScreen builds the intent
 * through OrdersTradesIntentBuilder. It then either switches a root page, hands the intent to a
 * reconfigurable activity, or starts a new activity, and reports which one it did.
 * showTradesSnackBar offers a snackbar action that leads to the same openScreen path for the
 * TRADES page.
 */
package sab.gt.shared.orderstrades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import app.activity.base.ActivityUiHost;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.navigation.Navigator;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.AppFuncEntryPoints;

import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.Control;

import res.StringIds2;
import text.CoreUtils;
import utils.PhoneUtil;

/**
 * To work with Orders&Trades page
 */
public abstract class OrdersTradesUtils {

    /**
     * The outcome of openScreen, telling the caller which of the three opening paths ran, or that
     * none did.
     */
    public enum ScreenOpenResult {
        NOT_OPENED,
        OPENED_AS_LEAF,
        SWITCHED_IN_ROOT_CONTAINER,
        LEAF_RECONFIGURED
    }

    // Extra's keys
    public static final String EXTRA_CONID_EXCHANGE = "sab.gt.activity.conidExchange";
    public static final String EXTRA_LOCAL_SEARCH_TEXT =  "sab.gt.selectcontract.local_search_text";

    public static AppFuncEntryPoints parseEntryPoint(Uri uri) {
        if (uri != null) {
            // A URI with a scheme and host "tds" goes to AppFuncEntryPoints. Otherwise only the
            // exact path "/ibkr/transactions/tds" is recognised, as DEEP_LINK, and anything else,
            // including null, gives null.
            if (PhoneUtil.isNotEmpty(uri.getScheme()) && "tds".equals(uri.getHost())) {
                return AppFuncEntryPoints.getEntryPoint(uri);
            }
            final String path = uri.getPath();
            if ("/ibkr/transactions/tds".equals(path)) {
                return AppFuncEntryPoints.DEEP_LINK;
            }
        }
        return null;
    }

    public static OrdersTradesPageType readPageType(@Nullable Bundle extras) {
        final String pageCodeName =
                (extras != null) ? extras.getString("sab.gt.activity.orderstrades.destination.tab") : null;
        // A missing or empty code name gives null without calling byCodeName.
        return CoreUtils.isNotEmpty(pageCodeName) ? OrdersTradesPageType.byCodeName(pageCodeName) : null;
    }

    public static boolean hasConidExchange(@Nullable Bundle bundle) {
        return bundle != null && CoreUtils.isNotEmpty(bundle.getString(EXTRA_CONID_EXCHANGE));
    }

    public static boolean hasLocalSearchText(@Nullable Bundle bundle) {
        return bundle != null && CoreUtils.isNotEmpty(bundle.getString(EXTRA_LOCAL_SEARCH_TEXT));
    }

    /**
     * Removes both filter keys from the given bundle in place. A null bundle is ignored.
     */
    public static void clearExtras(@Nullable Bundle bundle) {
        if (bundle != null) {
            bundle.remove(EXTRA_CONID_EXCHANGE);
            bundle.remove(EXTRA_LOCAL_SEARCH_TEXT);
        }
    }

    /** The list is filtered by a contract (conid and exchange). */
    public static boolean isSearchByConIdEx(@Nullable Bundle bundle) {
        return hasConidExchange(bundle);
    }

    /** The list is filtered by a symbol typed in the search. */
    public static boolean isSearchByExactSymbol(@Nullable Bundle bundle) {
        return hasLocalSearchText(bundle);
    }

    /** Same as clearExtras: drops the filter extras. */
    public static void clearFilterArguments(@Nullable Bundle bundle) {
        clearExtras(bundle);
    }

    /** "Cancel all orders" is not offered while the list is filtered to one contract or symbol. */
    public static boolean isCancelAllHidden(@Nullable Bundle bundle) {
        return hasConidExchange(bundle) || hasLocalSearchText(bundle);
    }

    @NonNull
    public static ScreenOpenResult openScreen(@NonNull Activity sourceActivity,
            @NonNull OrdersTradesPageType pageType,
            boolean isTransparent)
    {
        // When not logged in, nothing is built or started.
        if (!Control.getInstance().isLoggedIn()) {
            return ScreenOpenResult.NOT_OPENED;
        }
        final PersistentSettingsApi uiSettingsApi = UserPersistentStorage.getInstance();

        boolean goInRoot = false;
        boolean leafResponsibleForOpen = false;

        // The Navigator check comes first. An activity that is both a Navigator and reconfigurable
        // is never reconfigured, and with open-in-root off it falls through to startActivity.
        if (sourceActivity instanceof Navigator) {
            goInRoot = (uiSettingsApi != null) 
                    ? uiSettingsApi.isOpenInRoot()
                    : false;
        } else if (sourceActivity instanceof OrdersTradesReconfigurable) {
            leafResponsibleForOpen = true;
        }

        // The intent is built on every path, though the root switch uses only its extras.
        final Intent intent = new OrdersTradesIntentBuilder(pageType).
                setOpenInRoot(goInRoot).
                setTransparent(isTransparent).buildIntent(sourceActivity);

        if (goInRoot) {
            final Class rootPageId = AppServices.getRootPages().getTradesPage();
            ((Navigator) sourceActivity).switchPage(rootPageId, intent.getExtras());
            return ScreenOpenResult.SWITCHED_IN_ROOT_CONTAINER;
        }

        if (leafResponsibleForOpen) {
            ((OrdersTradesReconfigurable)sourceActivity).onReconfigure(intent);
            return ScreenOpenResult.LEAF_RECONFIGURED;
        }

        // Default path: a new activity is started for the trades activity class.
        sourceActivity.startActivity(intent);
        return ScreenOpenResult.OPENED_AS_LEAF;
    }

    public static boolean showTradesSnackBar(@NonNull Activity sourceActivity, String orderRef,
            @NonNull String orderId, boolean isTransparent) {
        // Returns false, showing nothing, unless the user is logged in, in-app trade pushes are
        // allowed, and the activity is an ActivityUiHost.
        if (!Control.getInstance().isLoggedIn() || !AllowedFeatures.isInAppTradePushEnabled()) {
            return false;
        }

        if (!(sourceActivity instanceof ActivityUiHost)) {
            return false;
        }
        ((ActivityUiHost) sourceActivity)
                .showSnackBar(
                        orderRef,
                        orderId,
                        new Pair<>(
                                AndroidResources.getString(StringIds2.TRADES),
                                (s, v) -> openTradesPage(sourceActivity, isTransparent, s, v)
                        )
                );
        return true;
    }

    public static void openTradesPage(@NonNull Activity activity, boolean isTransparent, Snackbar snackbar, View view) {
        // The ScreenOpenResult is discarded here.
        openScreen(activity, OrdersTradesPageType.TRADES, isTransparent);
    }
}
