/*
 * Parses a contract search reply into a message. The message holds the request id and the
 * RESULT_EXTRA value as fields, plus two lists: items, built from the raw message's result groups,
 * and notes, built from its NOTE_SEC_TYPE groups. Groups with a special leg become ComboOrder
 * items, while the others are merged into OptionChain items. getExchangeName reads RESULT_EXTRA
 * back from the fields.
 */
package app.contract2;

import java.util.ArrayList;
import java.util.List;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.TagValue;
import fix.tag.FieldTags;
import fix.tag.FieldTags.ActionKey;
import fix.tag.FixTag;
import fix.tag.StringTag;

public class ContractSearchResult extends ApiMessage {
	
	public final List items = new ArrayList();
	public final List notes = new ArrayList();
	
	public static ContractSearchResult fromResponse(ActionContext response) {
		ContractSearchResult r = new ContractSearchResult();
		r.addField(FieldTags.REQUEST_ID.make(FieldTags.REQUEST_ID.get(response.getSettings())));
		
		final String data = response.getRawMessage();
		final int[] contractTags = {
				FieldTags.RESULT_GROUP.tag(),
				FieldTags.COMPANY_NAME.tag()
				};

		// Each element of the split is itself a List holding one group's fields, as the loop's
		// cast expects.
		List items = MessageUtil.splitGroups(contractTags, data,false);

		// Holds chunks that have no contracts yet. Each later chunk is merged in with inheritFrom
		// until the chain has contracts; the chain is then added and reset. A chain still without
		// contracts when the loop ends is not added.
		OptionChain chain = null;
		for(int i=0, n=items.size(); i<n; i++) {
			final List team = (List) items.get(i);
			if (BaseOrder.hasSpecialLeg(team)) {
				ComboOrder combo = ComboOrder.fromFields(team);
				r.items.add(combo);
			} else {
				OptionChain chunk = OptionChain.ofStandardOptions(team);
				if (chain == null) {
					chain = chunk;
				} else {
					chain.inheritFrom(chunk);
				}
				if (!chain.getContracts().isEmpty()) {
					r.items.add(chain);
					chain = null;
				}
			}
		}
		
		r.addField(FieldTags.RESULT_EXTRA.make(response.getField(FieldTags.RESULT_EXTRA.tag())));
		
		// Notes come from a second split of the same raw message, this time at NOTE_SEC_TYPE;
		// groups that parse to null are skipped.
		final List resultNotes = MessageUtil.splitGroups(new int[]{FieldTags.NOTE_SEC_TYPE.tag()}, data, false);
		for(Object note : resultNotes) {
			ResultNote parsed = ResultNote.parse((List) note);
			if (parsed != null) {
				r.notes.add(parsed);
			} 
		}
		return r;
	}

	public static class ResultNote {
		public final String text;
		public ResultNote(String text) {
			this.text = text;
		}
		/**
		 * Decodes every field of the group, and the last NOTE_SEC_TYPE seen decides the note,
		 * whose text is that SecType's code. A group with no such field, or one that maps to
		 * UNKNOWN, gives null.
		 */
		public static ResultNote parse(List data) {
			SecType maybeGoodNote = SecType.UNKNOWN;
			for(int i=0, n=data.size(); i<n; i++) {
				TagValue value = (TagValue) data.get(i);
				ActionKey key = FieldTags.keyFor(value.getTag());
				FixTag decoded = key.toField(value.getValue());
				if (key == FieldTags.NOTE_SEC_TYPE) {
					maybeGoodNote = SecType.fromCode((String) ((StringTag) decoded).getValue());
				}
			}
			if (maybeGoodNote != SecType.UNKNOWN) {
				return new ResultNote(maybeGoodNote.getCode());
			} else {
				return null;
			}
		}
		
		public String getText() {
			return text;
		}
	}
	
	public List getNotes() {
		return notes;
	}

	/** The exchange (scope) the search ran on, as the reply names it beside the result groups (RESULT_EXTRA); null without one. */
	public String getExchangeName() {
		return getFieldValue(FieldTags.RESULT_EXTRA.tag());
	}

	public List getItems() {
		return items;
	}
	
	public ContractSearchResult() {
		this(null);
	}
	
	public ContractSearchResult(Integer legBaseMarker) {
		super("");
	}
	
}
