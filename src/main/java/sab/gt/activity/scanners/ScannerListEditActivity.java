/*
 * Lets the user check, delete and drag-reorder the scanners held in the ScannerHelper store, then
 * writes the edited list back. On a fresh start onCreateGuarded encodes each stored scanner as its
 * name and instance id joined by FIELD_SEPARATOR and passes these keys to the base class in a
 * Bundle. fillAdapter turns such keys into ScannerRow items, and each row finds its caption
 * through getScannerPos. Deleting drops checked rows from the adapter's list in place, and
 * notifyActivity updates the toolbar title and the delete tool from the checked count.
 * onSaveAndExit maps the remaining keys back to store items in their new order, then clears and
 * refills the store.
 */
package sab.gt.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import text.StringSplitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.tablemodel.BaseListItem;
import columns.keyed.KeyedItem;
import app.rules.ContentItem;
import app.rules.RuleSetStore;
import app.rules.ScannerContent;
import app.rules.ScannerUtils;
import app.rules.TextItem;
import app.scanner2.ScannerHelper;
import sab.gt.activity.quotes.edit.BasePageEditActivity2;
import sab.gt.activity.quotes.edit.QuoteEditAdapter;
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback;
import sab.gt.app.R;
import app.shared.ui.table.Checkable2;
import app.compat.AndroidResources;

/**
 * Lets the user reorder and remove scanners.
 */
public class ScannerListEditActivity extends BasePageEditActivity2<ScannerListEditActivity.ScannerRow> {

    /**
     * Adapter whose rows are ScannerRow items; binding runs from onBindViewHolder to bindRow and
     * then to ScannerViewHolder.bind.
     */
    public static class ScannerListAdapter extends QuoteEditAdapter {
        /**
         * Constructs an instance with given parameters.
         */
         public ScannerListAdapter(
                 ArrayList rows,
                 QuoteEditAdapter.AdapterListener listener) {
             super(rows, listener);
         }

        @Override
        public void onBindHolder(int i, QuoteEditViewHolder holder) {
        }

        /**
         * Binds data to given view holder.
         */
        public void bindRow(QuoteEditViewHolder holder, int position) {
            // The row passed on must be a ScannerRow, since ScannerViewHolder.bind casts it.
            holder.bind(getRowAt(position));
        }

        /**
         * Creates view holder for scanner row.
         */
        @Override
        public QuoteEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
             LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
             // attachToRoot is false because RecyclerView adds the row view to the parent itself.
             View contentView = mInflater.inflate(R.layout.scanner_edit_row_layout, parent, false);
             AdapterListener aList = getListener();
            return new ScannerViewHolder(contentView, aList);
        }

         /**
          * Holder for one scanner row: the caption shows the scanner name and the check box shows
          * the row's checked state.
          */
         public class ScannerViewHolder extends QuoteEditAdapter.QuoteEditViewHolder {
             public TextView caption;
             public CheckBox checkBox;

             /**
              * Constructs an instance of ViewHolder using given view.
              */
             public ScannerViewHolder(View itemView, AdapterListener listener) {
                 super(itemView, listener);
                 TextView textView = itemView.findViewById(R.id.caption);
                 caption = textView;
                 CheckBox checkBox2 = itemView.findViewById(R.id.check_id);
                 checkBox = checkBox2;
             }

             /**
              * Binds the given row.
              */
             @Override
             public void bind(Checkable2 value2) {
                 // Casts to ScannerRow so bindScanner can read the scanner name.
                 bindScanner((ScannerRow) value2);
             }

             @Override
             public void onRowClicked(Checkable2 param1) {
                 // Sends the clicked row through toggleScanner, which also updates the check box.
                 toggleScanner((ScannerRow) param1);

             }

             /**
              * Binds data to this view holder.
              */
             public void bindScanner(ScannerRow row) {
                 // The base bind runs first, then the caption and check box are set from the row.
                 super.bind((Checkable2) row);
                 caption.setText(row.getScannerName());
                 checkBox.setChecked(row.isChecked());
             }

             /**
              * Toggles scanner state.
              */
             public void toggleScanner(ScannerRow row) {
                 super.onRowClicked((Checkable2) row);
                 // The box is flipped from what it currently shows, not read again from the row.
                 checkBox.setChecked(!checkBox.isChecked());
             }
         }

        /**
         * Dispatches binding to bindRow.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ScannerViewHolder
            // instances.
            bindRow((QuoteEditViewHolder) holder, position);
        }
    }

    /**
     * List item identified by its encoded key (scanner name and instance id joined by
     * FIELD_SEPARATOR); the selected flag doubles as the checked state used for deletion.
     */
    public static class ScannerRow extends BaseListItem implements KeyedItem {

        /**
         * Constructs an instance with given key and selected state.
         */
        public ScannerRow(String key, boolean selected) {
            this.selected = selected;
            this.key = key;
            // The caption is looked up in the store once, at construction; a key with no matching
            // scanner gives an empty name rather than an error.
            int pos = findScannerIndex(key);
            scannerName = pos >= 0 ? getScanners().get(pos).getText() : "";
        }

        public boolean selected;
        public final String key;
        public final String scannerName;

        /**
         * Returns scanner caption.
         */
        public String getScannerName() {
            return scannerName;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isChecked() {
            return selected;
        }

        @Override
        public void setChecked(boolean checked) {
            this.selected = checked;
        }
    }

    /**
     * Separator between fields in the encoded form
     */
    public static String FIELD_SEPARATOR = "\uFFFC";
    /**
     * Created in fillAdapter; every row that this class reads comes from this adapter's row list.
     */
    private ScannerListAdapter m_adapter;
    /**
     * Set once at least one row has been deleted; reordering is tracked separately by
     * isOrderChanged, and isChanged combines the two.
     */
    private boolean m_dataEdited;
    /**
     * Delete button from the toolbar, looked up in onCreateGuarded and shown only while some row
     * is checked.
     */
    private View m_deleteTool;

    /**
     * Scanner list.
     *
     * @return list of scanners.
     */
    public static List<TextItem> getScanners() {
        return scanners();
    }

    /**
     * Looks scanner index.
     *
     * @return index of scanner, or a negative value if not found.
     */
    public static int findScannerIndex(String encodedName) {
        return getScannerPos(encodedName);
    }

    /**
     * Looks scanner index.
     *
     * @return index of scanner, or a negative value if not found.
     */
    private static int getScannerPos(String encodedName) {
        // Splits the key at FIELD_SEPARATOR. A key built as name, separator, instance id gives the
        // name as type and the id as param. ScannerUtils.indexOfItem then matches that pair
        // against the items currently in the store.
        StringSplitter stringSplitter = new StringSplitter(encodedName, FIELD_SEPARATOR);
        String type = stringSplitter.nextToken();
        String param = stringSplitter.nextToken();
        List scanners = scanners();
        return ScannerUtils.indexOfItem(scanners, type, param);
    }

    private static List<TextItem> scanners() {
        return scannerManager().getItems();
    }

    private static RuleSetStore scannerManager() {
        return ScannerHelper.getInstance();
    }

    /**
     * Returns count of selected rows.
     */
    private int getSelectedRowCount() {
        // Counts the checked rows in the adapter; an empty list gives 0.
        int count = 0;
        ArrayList<? extends Checkable2> _selectableItems = m_adapter.getRows();

        for (int idx = 0; idx < _selectableItems.size(); idx++) {
            Checkable2 item = _selectableItems.get(idx);

            if (item.isChecked()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Handles Delete button.
     */
    private void handleDeleteClick() {

        // Nothing happens unless at least one row is checked, so an idle click leaves m_dataEdited
        // unchanged.
        if (getSelectedRowCount() > 0) {
            ArrayList<? extends Checkable2> _selectableItems = m_adapter.getRows();
            ArrayList<ScannerRow> unSelectedRowArrayList = new ArrayList<ScannerRow>();

            for (int idx = 0; idx < _selectableItems.size(); idx++) {
                ScannerRow item = ((ScannerRow) _selectableItems.get(idx));

                // Unchecked rows are kept in their order; any checked row marks the data as edited
                // because it is about to leave the list.
                if (!item.isChecked()) {
                    unSelectedRowArrayList.add(item);
                } else {
                    m_dataEdited = true;
                }
            }

            // Only unchecked rows remain after this, so notifyActivity counts 0, restores the
            // plain title and hides the delete tool.
            notifyWithRows(unSelectedRowArrayList);
        }
    }

    private void notifyWithRows(ArrayList<ScannerRow> _selectableItems) {
        // The adapter's own list is emptied and refilled rather than replaced; the argument must
        // be a separate list, or clearing would empty it too.
        m_adapter.getRows().clear();
        m_adapter.getRows().addAll(_selectableItems);
        m_adapter.notifyDataSetChanged();
        // Brings the title and the delete tool in line with the new checked count.
        notifyActivity();
    }

    @Override
    public int titleResId() {
        return R.string.MANAGE_SCANNERS;
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public String loggerName() {
        return "ScannerListEditActivity";
    }

    @Override
    public QuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public void fillAdapter(Bundle bundle, String name, String[] ids, boolean[] selections) {
        ArrayList<ScannerRow> rows = new ArrayList<>();

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                String type = ids[i];
                if (type != null) {
                    // A null id is skipped but i still advances, so selections stays aligned with
                    // ids; a null selections array leaves every row unchecked, and otherwise the
                    // array must be at least as long as ids.
                    rows.add(new ScannerRow(type, selections == null ? false : selections[i]));
                }
            }
        }
        // Each call builds a new adapter that replaces the previous one.
        m_adapter = new ScannerListAdapter(rows, this);
    }

    @Override
    public boolean isChanged() {
        // Either a deletion or a changed row order counts as an edit.
        return m_dataEdited || isOrderChanged();
    }

    /**
     * Callback for save and exit button.
     */
    @Override
    public void onSaveAndExit( Intent res) {
        // Clear selection on all rows
        for( int idx = 0, size = adapter().getItemCount(); idx < size; idx++) {
            // Every row is unchecked first, so the filter below keeps each row and the saved list
            // follows the whole edited order.
            getRow( idx).setChecked( false);
        }

        // Collect scanners in the edited order
        List<TextItem> newScanners = new CopyOnWriteArrayList<>();
        // Keys are resolved while the store still holds its items; after clearAll, getScannerPos
        // would find nothing. A key that no longer matches a stored scanner is left out.
        for( int i = 0, size = adapter().getItemCount(); i < size; i++) {
            KeyedItem scannerRow = getRow( i);

            if( !scannerRow.isChecked()) {
                int pos = getScannerPos( scannerRow.getKey());
                if( pos >= 0) {
                    newScanners.add( scanners().get( pos));
                }
            }
        }

        // Refill the scanner store with the new data
        scannerManager().clearAll();

        // Items go in at index 0, 1, 2 and so on in list order, so the store takes the on-screen
        // order; save then persists it.
        for( int i = 0; i < newScanners.size(); i++) {
            scannerManager().insertItem( (ContentItem) newScanners.get( i), i);
        }
        scannerManager().save();

        // The result carries an empty but non-null Intent, so
        // ScannersListFragment.onActivityResultGuarded passes it on to its controller.
        setResult( Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onCreateGuarded( Bundle savedInstanceState) {
        String[] ids;
        Bundle state;

        // On a fresh start a Bundle is built with one encoded key per stored scanner, in store
        // order, and is passed on as if it were saved state; on recreation the real saved Bundle
        // is passed instead.
        if( savedInstanceState == null) {
            String name;
            int size = scanners().size();
            ids = new String[size];
            for( int i = 0; i < ids.length; i++) {
                TextItem item = scanners().get( i);
                ContentItem contentItem = (ContentItem) item;
                ScannerContent content = contentItem.getContent();

                name = content.getName();
                // For example, a scanner with name N and instance id 3 is encoded as N, then
                // FIELD_SEPARATOR, then 3; getScannerPos splits it back into the same two parts.
                ids[i] = name + FIELD_SEPARATOR + content.getInstanceId();
            }

            state = new Bundle();
            state.putStringArray( "sab.gt.form.quotes.quotesPageContent", ids);
            savedInstanceState = state;
        }

        super.onCreateGuarded( savedInstanceState);
        View _toolbar = getTwsToolbar();
        if (_toolbar != null) {
            // notifyActivity depends on m_deleteTool having been found here.
            m_deleteTool = _toolbar.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View param1View) {
                        // Goes through the static onDeleteClick, which calls handleDeleteClick on
                        // this activity.
                        ScannerListEditActivity.onDeleteClick(ScannerListEditActivity.this);
                    }
                });
            }

        }

        // On a fresh start the built Bundle has no flag, so this is false. After recreation it
        // holds the isChanged value stored by onSaveInstanceStateGuarded, which can come from a
        // reorder alone.
        m_dataEdited = savedInstanceState.getBoolean("sab.gt.form.quotes.quotesPageContentModifiedFlag", false);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_scanner_edit_tools;
    }

    /**
     * Handles representation of custom title.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refreshes the title and the delete tool from the checked count each time the screen
        // resumes.
        notifyActivity();
    }

    @Override
     public final void notifyActivity() {
        // With 2 rows checked, for example, the title reads "2 " followed by the SELECTED string;
        // with none it falls back to the screen title from titleResId.
        int _selectedRows = getSelectedRowCount();
        String _str = "";

        if (_selectedRows > 0) {
            _str = _selectedRows + " " + AndroidResources.getString(R.string.SELECTED);
        } else {
            _str = AndroidResources.getString(titleResId());
        }

        getTwsToolbar().setTitleText(_str);
        if (_selectedRows > 0) {
            m_deleteTool.setVisibility(View.VISIBLE);
        } else {
            m_deleteTool.setVisibility(View.GONE);
        }

        // The base class is told whether any row is selected so it can adjust the toolbar.
        handleToolBarUIForSelection(_selectedRows > 0);
    }

    @Override
    public QuoteEditTouchCallback itemMoveCallback() {
        // The touch callback works on the same adapter that holds the rows.
        return new QuoteEditTouchCallback(m_adapter);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * Saves current instance state.
     */
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores isChanged() rather than m_dataEdited, so a reorder made before recreation still
        // counts as an edit afterwards.
        outState.putBoolean("sab.gt.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    /**
     * Handles delete tool click.
     */
    public static void onDeleteClick(ScannerListEditActivity activity) {
        // Static entry point used by the delete tool's click listener.
        activity.handleDeleteClick();
    }
}
