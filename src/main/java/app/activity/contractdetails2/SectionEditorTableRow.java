package app.activity.contractdetails2;

import columns.keyed.KeyedItem;
import app.shared.persistent.CdSectionWrapperId;
import app.tablemodel.BaseListItem;

/**
 * Underlying data for the section editor table
 * 
 */
public class SectionEditorTableRow extends BaseListItem implements KeyedItem {

	/** {@link CdSectionWrapperId} section entity */
	public CdSectionWrapperId entity;
	/**
	 * Only changed through setChecked, which ignores rows whose entity is not removable.
	 */
	public boolean checked;

	/**
	 * @param entity
	 *            {@link CdSectionWrapperId} section entity
	 */
	public SectionEditorTableRow(final CdSectionWrapperId entity, final boolean checked) {
		this.entity = entity;
		this.checked = checked;
	}

	public String title() {
		// A null entity yields an empty title instead of failing.
		return entity == null ? "" : entity.getCaption();
	}

	public boolean isEditable() {
		// Throws on a null entity, unlike title and getKey; setChecked depends on this.
		return entity.isRemovable();
	}

	public CdSectionWrapperId getEntity() {
		return entity;
	}

	@Override
	public String getKey() {
		// A null entity keys as "*", so several such rows share one key.
		return entity == null ? "*" : entity.getSectionId();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public String toString() {
		return "CdSectionEditorTableRow[" + title() + "]";
	}

	/** Only editable rows change their checked state */
	@Override
	public void setChecked(boolean aChecked) {
		if (isEditable())
			this.checked = aChecked;
	}
}
