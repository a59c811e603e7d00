/*
 * Contract for list items that report a type and a string id. The nested enum assigns each type a
 * fixed numeric id and exposes its constants as Kotlin EnumEntries built once from values().
 */
package app.shared.ui.manageitems;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IManageableItem {

	enum ManageableItemType {
		REGULAR(0),
		HEADER(1),
		@SuppressWarnings("unused")
		RESET_TO_DEFAULT(2),
		;

		private static final EnumEntries<ManageableItemType> ENTRIES = EnumEntriesKt.enumEntries(values());
		private final int id;

		ManageableItemType(int id) {
			this.id = id;
		}

		public static EnumEntries<ManageableItemType> getEntries() {
			return ENTRIES;
		}

		public final int getId() {
			return this.id;
		}
	}

	ManageableItemType getType();

	String getId();
}
