/*
 * Builds "SS" storage messages for scanner records. Every message starts with a generated request
 * id and the action, then carries either one id with an optional label, or one group of tags per
 * record. The static factories choose the action and flags; a flags tag is added only when flags
 * are non-zero. LIST requests go through addInstruments instead.
 */
package fenlemex;

import java.util.List;

import fix.tag.FieldTags;

import text.CoreUtils;

import fix.message.ApiMessage;

public class ScannerStorageRequest extends ApiMessage
{
	public ScannerStorageRequest(ScannerStorageAction action)
	{
		super("SS");
		// If nextSequence returns 7, the request id is "SS.7".
		add(FieldTags.REQUEST_ID.of("SS." + ApiMessage.nextSequence()));
		add(FieldTags.ACTION.of(action.action()));
	}

	public ScannerStorageRequest(ScannerStorageAction action, String id, String label, long flags)
	{
		this(action);
		add(FieldTags.ID.of(id));
		// A null or blank label adds no label tag; newGetByIdRequest relies on this by passing
		// null.
		if (CoreUtils.isNotBlank(label))
			add(FieldTags.LABEL.of(label));
		if (flags != 0L)
			add(FieldTags.FLAGS.ofLong(flags));
	}

	public ScannerStorageRequest(ScannerStorageAction action, List records, long flags)
	{
		this(action);
		// The unchecked cast means a list element that is not a ScannerRecord throws
		// ClassCastException during iteration.
		for (ScannerRecord record : (List<ScannerRecord>) records)
		{
			String id = record.getId();
			add(FieldTags.ID.of(id));

			// Only SAVE adds the name and the code (as DATA); other actions send just id and label
			// per record.
			switch (action)
			{
				case SAVE:
					add(FieldTags.NAME.of(record.getName()));
					add(FieldTags.DATA.of(record.getCode()));
					break;
				default:
			}

			// Unlike the single-id constructor, the label is added even when blank. For example,
			// saving two records adds ID, NAME, DATA, LABEL, then ID, NAME, DATA, LABEL.
			add(FieldTags.LABEL.of(record.getLabel()));
		}
		if (flags != 0L)
			add(FieldTags.FLAGS.ofLong(flags));
	}

	public static ScannerStorageRequest newCloseRequest(String id, String label)
	{
		return new ScannerStorageRequest(ScannerStorageAction.CLOSE, id, label, 0L);
	}

	public static ScannerStorageRequest newCloseListRequest(List records)
	{
		return new ScannerStorageRequest(ScannerStorageAction.CLOSE, records, 0L);
	}

	public static ScannerStorageRequest newSaveRequest(List records)
	{
		return new ScannerStorageRequest(ScannerStorageAction.SAVE, records, 0L);
	}

	public static ScannerStorageRequest newSaveRequestWithFlag(List records)
	{
		return new ScannerStorageRequest(ScannerStorageAction.SAVE, records, 0x20);
	}

	public static ScannerStorageRequest newGetRequest(String id, String label)
	{
		return new ScannerStorageRequest(ScannerStorageAction.GET, id, label, 0L);
	}

	public static ScannerStorageRequest newGetByIdRequest(String id)
	{
		// Passes null as the label so that no label tag is added, and sends flags 0x80.
		return new ScannerStorageRequest(ScannerStorageAction.GET, id, null, 0x80);
	}

	public static ScannerStorageRequest newListRequest(List records)
	{
		ScannerStorageRequest request = new ScannerStorageRequest(ScannerStorageAction.LIST);
		request.addInstruments(records);
		return request;
	}

	/**
	 * Adds each record's id and label with no blank check and no flags.
	 */
	public final void addInstruments(List records)
	{
		for (ScannerRecord record : (List<ScannerRecord>) records)
		{
			String id = record.getId();
			String label = record.getLabel();

			add(FieldTags.ID.of(id));
			add(FieldTags.LABEL.of(label));
		}
	}
}
