package sab.gt.activity.quotes.edit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.compat.AndroidResources;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.table.Checkable2;
import app.watchlist.QuotePersistentItem;
import sab.gt.app.R;
import text.CoreUtils;

/**
 * Edit screen of one watchlist (the TWS twin of ImpactQuotesPageEditActivity): rows are dragged to
 * reorder, checked rows are deleted with the toolbar's delete tool or moved to another of the
 * user's watchlists with its move tool. The result carries the kept row keys in order and, per
 * target watchlist, the contracts moved there.
 */
public class QuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> {

    private static final String MODIFIED_FLAG = "sab.gt.form.quotes.quotesPageContentModifiedFlag";
    private static final String OTHER_PAGES = "sab.gt.form.quotes.quotesOtherPageList";
    private static final String OTHER_PAGE_SIZES = "sab.gt.form.quotes.quotesOtherPageListSize";
    private static final String OTHER_PAGE_VALUES = "sab.gt.form.quotes.quotesOtherPageListValues";
    // Dialog listing the other watchlists for the move tool.
    private static final int MOVE_DIALOG_ID = 5;

    private static final String TITLE = AndroidResources.getString(R.string.EDIT_WATCHLIST);
    private static final String SELECTED_TITLE = AndroidResources.getString(R.string.SELECTED);

    private RowAdapter m_adapter;
    private boolean m_dataEdited;
    private View m_deleteTool;
    private View m_moveTool;
    private String[] m_otherPages;
    private int[] m_otherPageSizes;
    // Target watchlist -> contracts (conidEx) moved there, in the order they were moved.
    private final Map<String, ArrayList<String>> m_moved = new LinkedHashMap<>();

    @Override
    public String loggerName() {
        return "QuotesPageEditActivity";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            m_dataEdited = state.getBoolean(MODIFIED_FLAG, false);
            m_otherPages = state.getStringArray(OTHER_PAGES);
            m_otherPageSizes = state.getIntArray(OTHER_PAGE_SIZES);
            String[] movedPages = state.getStringArray(OTHER_PAGES + ".moved");
            Object[] movedValues = (Object[]) state.getSerializable(OTHER_PAGE_VALUES);
            if (movedPages != null && movedValues != null) {
                for (int i = 0; i < movedPages.length && i < movedValues.length; i++) {
                    ArrayList<String> conids = new ArrayList<>();
                    for (String conid : (String[]) movedValues[i]) {
                        conids.add(conid);
                    }
                    m_moved.put(movedPages[i], conids);
                }
            }
        }
        View toolbar = getTwsToolbar();
        if (toolbar != null) {
            m_deleteTool = toolbar.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(v -> removeCheckedRows(null));
            }
            m_moveTool = toolbar.findViewById(R.id.moveTool);
            if (m_moveTool != null) {
                m_moveTool.setOnClickListener(v -> showDialog(MOVE_DIALOG_ID));
            }
        }
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void fillAdapter(Bundle bundle, String pageToEdit, String[] tempIds, boolean[] selectedIds) {
        ArrayList<QuoteEditRow> rows = new ArrayList<>();
        if (tempIds != null) {
            for (int i = 0; i < tempIds.length; i++) {
                if (tempIds[i] == null) {
                    continue;
                }
                QuotePersistentItem item = findItem(tempIds[i], pageToEdit);
                if (item != null) {
                    rows.add(new QuoteEditRow(item, selectedIds != null && selectedIds[i]));
                } else {
                    logger().err(".fillAdapter: no row with ID=" + tempIds[i] + " in watchlist=" + pageToEdit);
                }
            }
        }
        m_adapter = new RowAdapter(rows, this);
    }

    /**
     * The item of the watchlist (found by id or name) whose temporary id matches, or null.
     */
    private static QuotePersistentItem findItem(String rowId, String pageId) {
        for (QuotePagePersistentItem page : WatchlistToCcpStorageMgr.findWatchlistsById(pageId)) {
            for (Object filter : page.getFilters()) {
                QuotePersistentItem item = (QuotePersistentItem) filter;
                if (CoreUtils.stringsEqual(item.getTempId(), rowId)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public QuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public QuoteEditTouchCallback itemMoveCallback() {
        return new QuoteEditTouchCallback(adapter());
    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    @Override
    public void notifyActivity() {
        int selected = getSelectedRowCount();
        getTwsToolbar().setTitleText(selected > 0 ? selected + " " + SELECTED_TITLE : TITLE);
        if (m_deleteTool != null) {
            m_deleteTool.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        }
        if (m_moveTool != null) {
            boolean canMove = selected > 0 && m_otherPages != null && m_otherPages.length > 0;
            m_moveTool.setVisibility(canMove ? View.VISIBLE : View.GONE);
        }
        handleToolBarUIForSelection(selected > 0);
    }

    private int getSelectedRowCount() {
        int result = 0;
        for (int i = 0; i < m_adapter.getRowCount(); i++) {
            if (getRow(i).isChecked()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Takes the checked rows out of the list. With a target watchlist their contracts are
     * recorded as moved there.
     */
    private void removeCheckedRows(String targetPage) {
        ArrayList<QuoteEditRow> kept = new ArrayList<>();
        ArrayList rows = m_adapter.getRows();
        for (Object o : rows) {
            QuoteEditRow row = (QuoteEditRow) o;
            if (!row.isChecked()) {
                kept.add(row);
                continue;
            }
            m_dataEdited = true;
            if (targetPage != null) {
                ArrayList<String> conids = m_moved.get(targetPage);
                if (conids == null) {
                    conids = new ArrayList<>();
                    m_moved.put(targetPage, conids);
                }
                conids.add(row.dataSource.getConIdExText());
            }
        }
        rows.clear();
        rows.addAll(kept);
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (id == MOVE_DIALOG_ID && m_otherPages != null) {
            // Each watchlist is listed with the number of contracts it holds.
            String[] labels = new String[m_otherPages.length];
            for (int i = 0; i < m_otherPages.length; i++) {
                ArrayList<String> moved = m_moved.get(m_otherPages[i]);
                labels[i] = (m_otherPageSizes != null && i < m_otherPageSizes.length)
                        ? m_otherPages[i] + " (" + (m_otherPageSizes[i] + (moved != null ? moved.size() : 0)) + ")"
                        : m_otherPages[i];
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.MOVE_TO_WATCHLIST)
                    .setItems(labels, (dialog, which) -> {
                        removeCheckedRows(m_otherPages[which]);
                        removeDialog(MOVE_DIALOG_ID);
                    })
                    .setNegativeButton(R.string.CANCEL, (dialog, which) -> removeDialog(MOVE_DIALOG_ID))
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        putMoved(intent);
        super.onSaveAndExit(intent);
    }

    /** The moved contracts go with the result: target watchlists and, per target, its contracts. */
    private void putMoved(Intent intent) {
        if (m_moved.isEmpty()) {
            return;
        }
        List<String> pages = new ArrayList<>(m_moved.keySet());
        String[][] values = new String[pages.size()][];
        for (int i = 0; i < pages.size(); i++) {
            values[i] = m_moved.get(pages.get(i)).toArray(new String[0]);
        }
        intent.putExtra(OTHER_PAGES, pages.toArray(new String[0]));
        intent.putExtra(OTHER_PAGE_VALUES, (Serializable) values);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putBoolean(MODIFIED_FLAG, isChanged());
        outState.putStringArray(OTHER_PAGES, m_otherPages);
        outState.putIntArray(OTHER_PAGE_SIZES, m_otherPageSizes);
        if (!m_moved.isEmpty()) {
            List<String> pages = new ArrayList<>(m_moved.keySet());
            String[][] values = new String[pages.size()][];
            for (int i = 0; i < pages.size(); i++) {
                values[i] = m_moved.get(pages.get(i)).toArray(new String[0]);
            }
            outState.putStringArray(OTHER_PAGES + ".moved", pages.toArray(new String[0]));
            outState.putSerializable(OTHER_PAGE_VALUES, (Serializable) values);
        }
    }

    /** Rows of the watchlist; hidden instruments show as blank rows. */
    public static class RowAdapter extends QuoteEditAdapter {
        private static final int VIEW_TYPE_ROW = 0;
        private static final int VIEW_TYPE_BLANK = 1;

        public RowAdapter(ArrayList<QuoteEditRow> rows, AdapterListener listener) {
            super(rows, listener);
        }

        @Override
        public int getItemViewType(int position) {
            QuoteEditRow row = getRowAt(position);
            return row.isHiddenRow() ? VIEW_TYPE_BLANK : VIEW_TYPE_ROW;
        }

        @Override
        public QuoteEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_BLANK) {
                return new QuoteEditViewHolder(inflater.inflate(R.layout.quote_blank_row_layout, parent, false), getListener());
            }
            return new RowViewHolder(inflater.inflate(R.layout.quote_edit_row_layout, parent, false), getListener());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((QuoteEditViewHolder) holder).bind(getRowAt(position));
        }
    }

    /** A contract row: symbol, description and the check box marking it for delete or move. */
    public static class RowViewHolder extends QuoteEditAdapter.QuoteEditViewHolder {
        private final TextView m_symbolView;
        private final TextView m_descriptionView;
        private final CheckBox m_checkBox;

        public RowViewHolder(View itemView, QuoteEditAdapter.AdapterListener listener) {
            super(itemView, listener);
            m_symbolView = itemView.findViewById(R.id.SYMBOL);
            m_descriptionView = itemView.findViewById(R.id.DESCRIPTION);
            m_checkBox = itemView.findViewById(R.id.check_id);
        }

        @Override
        public void bind(Checkable2 item) {
            super.bind(item);
            QuotePersistentItem source = ((QuoteEditRow) item).dataSource;
            m_symbolView.setText(source.getDisplayName());
            m_descriptionView.setText(source.getDescription1());
            m_checkBox.setChecked(item.isChecked());
        }

        @Override
        public void onRowClicked(Checkable2 item) {
            super.onRowClicked(item);
            m_checkBox.setChecked(item.isChecked());
        }
    }
}
