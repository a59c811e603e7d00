/*
 * Shows the contract-details sections as reorderable rows with a check box each, on top of a
 * shared page-edit activity base. Rows come from one of two sources. The first is the map saved in
 * user persistent storage, or the full map from CdSectionWrapperId when nothing is saved. The
 * second is a supplied id sequence matched against all possible sections, with check states
 * restored from a bundle. Check flags go into the instance state under the key fillAdapter reads
 * back. On save, row order and check states are written to storage and the activity finishes with
 * RESULT_OK. isChanged compares the rows with the saved map.
 */
package app.activity.contractdetails2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import sab.gt.activity.quotes.edit.BasePageEditActivity2;
import sab.gt.activity.quotes.edit.QuoteEditAdapter;
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback;
import sab.gt.app.R;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.table.Checkable2;
import text.CoreUtils;

public class CdSectionEditorActivity extends
    BasePageEditActivity2<SectionEditorTableRow>
{
    /**
     * Set only in fillAdapter; adapter(), onSaveAndExit, isChanged and itemMoveCallback all read
     * it, so they would hit null if called before fillAdapter runs.
     */
    private SectionRowAdapter m_adapter;

    /**
     * The full section map from CdSectionWrapperId.getCheckedSections(); it serves as the fallback
     * when no map is saved and as the search pool for an id sequence.
     */
    private Map<CdSectionWrapperId, Boolean> loadAllPossibleSections()
    {
        return CdSectionWrapperId.getCheckedSections();
    }

    private Map<CdSectionWrapperId, Boolean> loadAllShownSections()
    {
        final PersistentSettingsApi persistentSettingsApi =
            UserPersistentStorage.getInstance();
        // Missing storage fails here instead of showing an empty editor, while onSaveAndExit
        // simply skips saving in that case.
        if (persistentSettingsApi == null)
            throw new IllegalStateException("User persistent storage not initialized");
        final Map<CdSectionWrapperId, Boolean> sectionMap =
            persistentSettingsApi.getSectionMap();
        // A saved map that CoreUtils.isEmptyMap rejects is replaced by the possible-sections map,
        // so the editor still has rows to show.
        return CoreUtils.isEmptyMap(sectionMap) ? loadAllPossibleSections() : sectionMap;
    }

    private static SectionEditorTableRow makeRow(
        CdSectionWrapperId section,
        boolean checked)
    {
        return new SectionEditorTableRow(section, checked);
    }

    @Override
    public int titleResId()
    {
        return R.string.SECTIONS;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    public int contentRes()
    {
        return R.layout.quote_page_edit;
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    @Override
    public void fillAdapter(
        Bundle bundle,
        String m_sectionSequenceSeparator,
        String[] itemSequence,
        boolean[] checked)
    {
        final ArrayList<SectionEditorTableRow> rows =
            new ArrayList<>();
        // With no sequence, rows follow the shown map's iteration order and keep each stored check
        // state; unavailable sections get no row.
        if (itemSequence == null)
        {
            final Map<CdSectionWrapperId, Boolean> shownSections =
                loadAllShownSections();
            for (final CdSectionWrapperId w : shownSections.keySet())
            {
                if (w.isAvailable())
                    rows.add(makeRow(w, shownSections.get(w)));
            }
        }
        else
        {
            boolean[] selectedSaved = null;
            // A saved-instance bundle wins over the launching intent's extras as the source of
            // restored check flags.
            Bundle b = bundle;
            if (b == null)
                b = getIntent().getExtras();
            if (b != null)
                selectedSaved = b.getBooleanArray("sab.gt.selected_items");
    
            final Map<CdSectionWrapperId, Boolean> possibleSections =
                loadAllPossibleSections();
            for (int i = 0; i < itemSequence.length; i++)
            {
                final String id = itemSequence[i];
                if (id == null) continue;
                boolean sChecked = false;
                // The restored array is indexed by position in itemSequence; when no array was
                // found, every row starts unchecked.
                if (selectedSaved != null) sChecked = selectedSaved[i];
                CdSectionWrapperId section = null;
                // Linear search for an available section with this id; an id with no available
                // match yields no row, e.g. sequence [a, x, b] with x unknown gives two rows, a
                // then b.
                for (final CdSectionWrapperId w : possibleSections.keySet())
                {
                    if (CoreUtils.stringsEqual(id, w.getSectionId()) && w.isAvailable())
                    {
                        section = w;
                        break;
                    }
                }
                if (section != null)
                    rows.add(makeRow(section, sChecked));
            }
        }
        // The activity passes itself as the adapter's listener.
        m_adapter = new SectionRowAdapter(rows, this);
    }

    @Override
    public QuoteEditAdapter adapter()
    {
        return m_adapter;
    }

    @Override
    public String loggerName()
    {
        return "CdSectionEditorActivity";
    }

    @Override
    public boolean needSaveConfirmation()
    {
        return false;
    }

    @Override
    public void onSaveAndExit(
        Intent targetIntent)
    {
        final Map<CdSectionWrapperId, Boolean> shownSections =
            new LinkedHashMap<>();
        // The current row order becomes the saved map's insertion order, so the next load lists
        // sections in that order; sections that had no row are left out of the saved map.
        for (final SectionEditorTableRow row : (java.util.List<SectionEditorTableRow>) m_adapter.getRows())
        {
            final CdSectionWrapperId w = row.getEntity();
            shownSections.put(w, row.isChecked());
        }
        final PersistentSettingsApi persistentSettingsApi =
            UserPersistentStorage.getInstance();
        if (persistentSettingsApi != null)
            persistentSettingsApi.saveSectionMap(shownSections);
        // A fresh Intent is used when none is supplied, so the result always carries one.
        setResult(RESULT_OK, targetIntent != null ? targetIntent : new Intent());
        finish();
    }

    @Override
    public void onSaveInstanceStateGuarded(
        Bundle outState)
    {
        super.onSaveInstanceStateGuarded(outState);
        // One flag per row by its current position, saved under the same key fillAdapter reads.
        final int itemCount =
            adapter().getItemCount();
        final boolean[] vals = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            vals[i] = ((SectionEditorTableRow) adapter().
                getRowAt(i)).isChecked();
        }
        outState.putBooleanArray("sab.gt.selected_items", vals);
    }

    /**
     * Reports a change if the rows differ in order from the saved map or any saved row is
     * unchecked; a checked row for a section not in the saved map also counts.
     */
    @Override
    public boolean isChanged()
    {
        // Working copy: each section matched against a row below is removed, leaving only sections
        // absent from the saved map.
        final Map<CdSectionWrapperId, Boolean> allSections =
            new LinkedHashMap<>(loadAllPossibleSections());
        final Map<CdSectionWrapperId, Boolean> shownSections =
            loadAllShownSections();
        // i advances only for available entries, e.g. saved map {A, B unavailable, C} compares row
        // 0 with A and row 1 with C.
        int i = 0;
        for (final CdSectionWrapperId w : shownSections.keySet())
        {
            // Assumes the adapter has a row for every available entry of the shown map.
            // Unavailable sections were filtered out in fillAdapter, so they are skipped here.
            if (!w.isAvailable()) continue;
            final SectionEditorTableRow row = (SectionEditorTableRow) adapter().getRowAt(i++);
            if (!row.getEntity().equals(w)) return true; // rows order changed
            if (!row.isChecked()) return true;// some row is hidden
            allSections.remove(w);
        }
        // Only rows for sections left in allSections are considered here.
        for (i = 0; i < adapter().getRowCount(); i++)
        {
            final SectionEditorTableRow row = (SectionEditorTableRow) adapter().getRowAt(i);
            if (allSections.containsKey(row.getEntity()) && row.isChecked()) return true; // some row is shown
        }

        // When no row-level difference is found, the base class decides.
        return super.isChanged();
    }

    @Override
    public QuoteEditTouchCallback itemMoveCallback()
    {
        // A new callback is built on each call over the current adapter.
        return new QuoteEditTouchCallback(m_adapter);
    }

    /**
     * RecyclerView adapter over the section rows; each item is a column-editor row layout with a
     * label and a check box.
     */
    public static class SectionRowAdapter
        extends QuoteEditAdapter
    {
        public SectionRowAdapter(
            ArrayList<SectionEditorTableRow> items,
            AdapterListener listener)
        {
            super(items, listener);
        }

        public class SectionRowViewHolder
            extends QuoteEditViewHolder
        {
            public TextView labelView;
            public CheckBox checkBox;

            public SectionRowViewHolder(
                View itemView,
                AdapterListener listener)
            {
                super(itemView, listener);
                labelView = itemView.findViewById(R.id.row_text);
                checkBox = itemView.findViewById(R.id.check_id);
            }

            @Override
            public void bind(
                Checkable2 item)
            {
                bindRowData((SectionEditorTableRow) item);
            }

            public void bindRowData(
                SectionEditorTableRow row)
            {
                super.bind(row);
                labelView.setText(row.title());
                // Check state is set only for editable rows; INVISIBLE keeps the box's space in
                // the row while hiding it.
                if (row.isEditable()) checkBox.setChecked(row.isChecked());
                checkBox.setVisibility(row.isEditable() ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onRowClicked(
                Checkable2 item)
            {
                toggleChecked((SectionEditorTableRow) item);
            }

            /**
             * The base click handling runs first, then the on-screen box is flipped from whatever
             * state it currently shows.
             */
            public void toggleChecked(
                SectionEditorTableRow item)
            {
                super.onRowClicked(item);
                checkBox.setChecked(!checkBox.isChecked());
            }
        } // end SectionRowAdapter.SectionRowViewHolder

        /**
         * Empty body, so swiping a row has no effect.
         */
        @Override
        public void onRowSwiped(
            int position,
            QuoteEditViewHolder holder)
        {
        }

        /**
         * Dispatches through holder.bind, which for SectionRowViewHolder ends up in bindRowData.
         */
        public void bindRowAt(
            QuoteEditViewHolder holder,
            int position)
        {
            holder.bind(getRowAt(position));
        }

        @Override
        public QuoteEditViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType)
        {
            final View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(
                    R.layout.column_editor_row,
                    parent,
                    false);
            // Each holder gets the adapter's listener so row clicks reach the activity.
            return new SectionRowViewHolder(itemView, getListener());
        }

        @Override
        public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position)
        {
            bindRowAt((QuoteEditViewHolder) holder, position);
        }
    } // end SectionRowAdapter
} // end CdSectionEditorActivity
