/*
 * Builds a notice dialog from a list of keys plus parallel lists of names, descriptions and links.
 * The constructor fills the name and description lists, taking each entry from NoticeRegistry
 * where the key is registered and from the caller's lists otherwise. It also records one
 * restricted flag per key. createDialog then picks a multi-item ButtonListDialog or a single
 * SelectionDialog and passes every symbol to it. Subclasses supply the selection callback through
 * createCallback, which createDialog calls last, after the dialog is configured.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.content.res.Configuration;

import app.compat.AndroidResources;

import app.dialogs.BaseInfoDialog;
import app.dialogs.ButtonListDialog;
import app.dialogs.NoticeRegistry;
import app.dialogs.SelectionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import orders.OrderRecord;

import res.LayoutIds;
import res.StringIds2;

import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

import app.contract2.PromptRequest;

abstract public class OrderDialogBuilder {

	// configuration
	public final List symbols = new ArrayList(), names = new ArrayList(), descriptions = new ArrayList();
	/**
	 * One Boolean per entry in symbols, in the same order, from BaseInfoDialog.isFlaggedKey; stays
	 * empty when the constructor takes names as given.
	 */
	public final List restrictedFlags = new ArrayList();
	public final List allSymbols = new ArrayList();
	/**
	 * Copy of addSeqencyNumbers, or null when none were given; passed to setItems next to
	 * allSymbols.
	 */
	public final ArrayList extraSymbols;
	public boolean multiLine, compact;
	public List links;
	public String title;

	public OrderDialogBuilder(PromptRequest promptRequest) {
		this(promptRequest.getOptions(), null, promptRequest.getRequestedKeys(), promptRequest.getExtraTexts(), null, promptRequest.getRequestKey(), promptRequest.hasOptions(), promptRequest.isAdvancedPrompt(), promptRequest.getHiddenOptions());
	}

	public OrderDialogBuilder(String[] symbolList, String[] addSeqencyNumbers, List symbols, List names, List descriptions, String title, boolean multiLine, boolean compact, List links) {
		this(symbolList, addSeqencyNumbers, symbols, names, descriptions, title, multiLine, compact, links, false);
	}

	/**
	 * names and descriptions are read by position against symbols, so index i of each list belongs
	 * to symbol i; descriptions from the caller are kept only when showDescription is true.
	 */
	public OrderDialogBuilder(String[] symbolList, String[] addSeqencyNumbers, List symbols, List names, List descriptions, String title, boolean multiLine, boolean compact, List links, boolean showDescription) {

		Collections.addAll(this.allSymbols, symbolList);
		if (addSeqencyNumbers != null) {
			this.extraSymbols = new ArrayList();
			Collections.addAll(this.extraSymbols, addSeqencyNumbers);
		} else {
			this.extraSymbols = null;
		}

		// Starts the flags empty so that index i in restrictedFlags lines up with index i in
		// symbols.
		restrictedFlags.clear();
		this.symbols.addAll(symbols);
		// without symbols the given names and descriptions are taken as they are
		if (!MessageUtils.isEmptyCollection(this.symbols) || MessageUtils.isEmptyCollection(names)) {
			for (int i = 0; i < this.symbols.size(); i++) {
				String key = (String) this.symbols.get(i);
				// A registered key takes its text from the registry and ignores the caller's name
				// and description; for an unregistered key, a missing position gives null, e.g.
				// symbols [A, B] with names [x] gives B a null name.
				final NoticeRegistry.NoticeItem confidentialBce = NoticeRegistry.find(key);
				if (confidentialBce != null) {
					this.names.add(confidentialBce.getValue());
					this.descriptions.add(confidentialBce.getDetail());
				} else {
					this.names.add(i < names.size() ? (String) names.get(i) : null);
					this.descriptions.add(showDescription && i < descriptions.size() ? (String) descriptions.get(i) : null);
				}
				restrictedFlags.add(Boolean.valueOf(BaseInfoDialog.isFlaggedKey(key)));
			}
			this.multiLine = multiLine;
		} else {
			// Without keys there is one free-text notice, so multi-line selection is switched off.
			this.multiLine = false;
			this.names.addAll(names);
			if (!MessageUtils.isEmptyCollection(descriptions)) {
				this.descriptions.addAll(descriptions);
			}
		}

		this.title = title;
		this.compact = compact;
		this.links = links;
	}

	public List getRestrictedFlags() {
		return restrictedFlags;
	}

	/**
	 * The result is restricted only if the flag list is non-empty and every flag is true: [true,
	 * true] gives true, [true, false] or [] gives false. That value is OR-ed with dialog
	 * completion before encoding.
	 */
	public int flagsFor(BaseInfoDialog dialog) {
		boolean restricted = !MessageUtils.isEmptyCollection(getRestrictedFlags());

		for (Boolean value : (List<Boolean>) getRestrictedFlags()) {
			if (restricted && value) {
				restricted = true;
			} else {
				restricted = false;
			}
		}
		return OrderRecord.encodeFlags(dialog.isShowing(), dialog.isComplete() || restricted);
	}

	public SelectionDialog createDialog(Activity activity, int style, boolean selected) {
		return createDialog(activity, style, selected, false);
	}

	/**
	 * Uses the wide layout when showAlways or compact is set, or the screen is in landscape. The
	 * generic title is set only when no description text is shown.
	 */
	public SelectionDialog createDialog(Activity activity, int style, boolean selected, boolean showAlways) {

		boolean wrapText = true;
		int layoutId = showAlways || compact || (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? LayoutIds.notice_dialog_wide : LayoutIds.notice_dialog;
		SelectionDialog dialog;
		if (symbols.size() > 1) {
			// With several keys, the title is kept only if every description is empty; one
			// non-empty description clears wrapText.
			dialog = new ButtonListDialog(activity, style, symbols, multiLine, selected, layoutId, names, links, descriptions, allSymbols);
			wrapText = true;
			for (Object s : descriptions) {
				wrapText &= CoreUtils.isEmpty((String) s);
			}

		} else {
			// With zero or one key, the first name is the HTML message body, so names must hold at
			// least one entry here.
			dialog = new SelectionDialog(activity, style, symbols.isEmpty() ? null : (String) symbols.get(0), multiLine, selected, layoutId, allSymbols, false);
			dialog.setMessageHtml(BaseUIUtil.htmlToSpanned((String) names.get(0)));
			if (!MessageUtils.isEmptyCollection(links)) {
				// Only the first link is used; it is wrapped in an anchor tag and inserted into
				// the localized "more info" text.
				dialog.setLinkText(BaseUIUtil.htmlToSpanned(AndroidResources.getFormattedString(StringIds2.notice_more_info, "<a href=\"" + (String) links.get(0) + "\">", "</a>")), true);
			}
			// An empty list and an empty first description both give null, so no extra text is
			// set.
			String description = MessageUtils.isEmptyCollection(descriptions) ? null :
                    !CoreUtils.isEmpty((CharSequence) descriptions.get(0)) ? (String) descriptions.get(0) : null;
			if (!CoreUtils.isEmpty(description)) {
				dialog.setExtraText(description);
				wrapText = false;
			}
		}
		if (wrapText) {
			dialog.setTitle(AndroidResources.getString(StringIds2.notice_title));
		}

		// The callback is built by the subclass for this exact dialog instance, after all text is
		// set.
		dialog.setItems(allSymbols, extraSymbols, null, createCallback(dialog));
		return dialog;
	}

	abstract public SelectionDialog.SelectionListener createCallback(SelectionDialog dialog);

	public String getTitle() {
		return title;
	}
}
