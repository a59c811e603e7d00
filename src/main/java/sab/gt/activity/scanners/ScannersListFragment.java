/*
 * Shows the user's scanners and hands almost all list work to a single ScannerListController.
 * onViewCreatedGuarded binds the controller to this fragment and its view, state saving and
 * restoring pass straight to it, and bindTable and unbindTable refresh and release it. The page
 * config menu offers creating a scanner, opening ScannerListEditActivity for a result, and
 * removing the selected row; onPrepareDialog enables these entries from the current selection and
 * the store size. Removal from the context menu and dialog creation also go through the
 * controller, with the base class as fallback.
 */
package sab.gt.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.activity.base.BaseActivityController;
import app.scanner2.FragmentHost;
import app.scanner2.SubscriptionView;
import app.scanner2.ScannerRow;
import app.scanner2.ScannerListController;

import java.util.ArrayList;
import java.util.List;

import app.tablemodel.ListItem;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import app.activity.base.ActivityHost;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import app.shared.util.RequestCodes;

import scanners.quotes.ScannersListSubscription;

import app.compat.AndroidResources;

/**
 * The class implements ScannerList UI logic.
 */
public class ScannersListFragment extends BaseFragment<ScannersListSubscription> implements FragmentHost, RootContainerActivity.RootFragment {
    /**
     * Created with the fragment and kept for its lifetime; it supplies the list view, the adapter
     * and the scanner store used below.
     */
    private final ScannerListController m_logic = new ScannerListController();

    @Override
     public ScannersListSubscription createSubscription (BaseSubscription.SubscriptionKey key, Object... _extraArgs) {
        // The subscription gets null as its first argument and only the given key; any extra
        // arguments are ignored.
        ScannersListSubscription quotesSubscription =  new ScannersListSubscription(null, key);
        return quotesSubscription;
    }

    public void bindTable() {
        m_logic.refresh();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        ArrayList<PageConfigContext> cfgList = new ArrayList<>();

        // A method reference, so addScanner runs on the controller only when the menu entry fires.
        Runnable rnbl = m_logic::addScanner;
        cfgList.add(
                new PageConfigContext(
                        AndroidResources.getString( (R.string.NEW_ADVANCED_SCANNER)),
                        PageConfigContext.PageConfigType.ACTION, rnbl, null, "CreateScanner"));

        rnbl = () -> {
            final Context ctx = getContext();
            final Intent i = new Intent(ctx, ScannerListEditActivity.class);
            // Uses request code EDIT_SCANNER_LIST; the edit screen's RESULT_OK reply comes back
            // through onActivityResultGuarded.
            startActivityForResult(i, RequestCodes.EDIT_SCANNER_LIST);
        };
        cfgList.add(
                new PageConfigContext(
                        AndroidResources.getString( (R.string.MANAGE_SCANNERS)),
                        PageConfigContext.PageConfigType.ACTION, rnbl, null, "ManageScanner"));

        rnbl = () -> {
            // The selection is read when the entry fires and passed to confirmRemove without the
            // negative check that onPrepareDialog applies.
            int selection =  m_logic.getListView().getSelectedItemPosition();
            m_logic.confirmRemove( selection);
        };
        cfgList.add(
                new PageConfigContext(
                        AndroidResources.getString( (R.string.REMOVE_SCANNER)),
                        PageConfigContext.PageConfigType.ACTION, rnbl, null, "RemoveScanner"));

        return cfgList;
    }

    @Override
    public ActivityHost fragment() {
        return this;
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString( R.string.SCANNERS);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only successful results with data reach the controller; cancelled or empty results stop
        // here and do not reach the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            m_logic.handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info is cast before the id test but only used for the remove entry.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() != R.id.remove_scanner) {
            return super.onContextItemSelected(item);
        }
        // Removal uses the position of the long-pressed row, not the list's selected position.
        m_logic.confirmRemove(menuInfo.position);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row is cast to the scanner2 ScannerRow, not to the edit screen's ScannerRow.
        ScannerRow row = (ScannerRow) m_logic.getAdapter().getTableModel().getRow(info.position);
        // Selected or read-only (enabled entry) scanners get no context menu at all: the same test
        // as ScannerListController.confirmRemove.
        if (!row.isSelected() && !row.getEntry().isEnabled()) {
            MenuInflater inflater = getActivity().getMenuInflater();

            inflater.inflate(R.menu.scanners_list_context_menu, menu);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity activity) {
        // The controller gets the first chance at each dialog id; a null answer falls back to the
        // base class.
        Dialog dialog =  m_logic.createDialog( id);

        if( dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id, bundle, activity);
    }

    @Override
    public void onCreateGuarded( Bundle bundle) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate( R.layout.scanners_list, parent, false);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if( id == BaseActivityController.DIALOG_PAGE_CONFIG && (dialog instanceof ConfigMenuCallback)) {
            // A negative position means no row is selected; currentRow is then null and the remove
            // entry is disabled.
            int selection = m_logic.getListView().getSelectedItemPosition();
            ListItem currentRow = selection >= 0 ? m_logic.getAdapter().getTableModel().getRow( selection) : null;
            ConfigMenuCallback menuCallback = (ConfigMenuCallback) dialog;
            ArrayList menuItems = new ArrayList();
            // Each pair is a label and its enabled flag. Remove needs a current row that is not
            // marked selected: with no selection the flag is false.
            menuItems.add( new Pair( AndroidResources.getString( R.string.REMOVE_SCANNER),
                    Boolean.valueOf( currentRow != null && !currentRow.isSelected())));
            // Manage is enabled only when the store holds at least one scanner.
            menuItems.add( new Pair( AndroidResources.getString( R.string.MANAGE_SCANNERS),
                    Boolean.valueOf( m_logic.getStore().getItems().size() > 0)));
            menuCallback.onMenuItemsChanged(menuItems);
            // Returning true marks the config dialog as prepared here; other ids and dialog types
            // go to the base class.
            return true;
        }

        return super.onPrepareDialog( id, dialog, args);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        m_logic.saveState( bundle);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The base view setup runs before the controller is bound to this fragment and its view.
        m_logic.bindFragment( this,view);
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle bundle) {
        m_logic.restoreState( bundle);
    }

    @Override
    public void showDialog(int id) {
        // Dialogs are shown through the hosting activity rather than by the fragment itself.
        getActivity().showDialog(id);
    }

    @Override
    public SubscriptionView subscription() {
        return getOrCreateSubscription();
    }

    public void unbindTable() {
        m_logic.release();
    }
}
