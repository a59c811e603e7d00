/*
 * Lists the two scanner kinds, stocks and ETFs. Each carries a display name, an id string for
 * filters, an id string for instruments, and string resource ids for a title and an action label.
 * getEntries exposes the constants as a Kotlin EnumEntries list.
 */
package sab.gt.impact.search.scanner;

import res.StringIds2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScannerType {
    STOCKS("Stocks", "SM","SQ", StringIds2.SCANNER_STOCKS_TITLE, StringIds2.SCANNER_STOCKS_ACTION),
    ETFS("ETFS","EM","EQ",StringIds2.SCANNER_ETFS_TITLE, StringIds2.SCANNER_ETFS_ACTION);

    /**
     * Built once when the class loads, so every getEntries call returns the same list instead of
     * the fresh array that each values() call creates.
     */
    private static final EnumEntries<ScannerType> ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String m_name;

    private final String m_filtersFixId;

    private final String m_instrumentsFixId;

    private final int m_titleStringId;

    private final int m_actionStringId;

    ScannerType(String name, String filtersFixId, String instrumentsFixId, int titleStringId, int actionStringId) {

        this.m_name = name;
        this.m_filtersFixId = filtersFixId;
        this.m_instrumentsFixId = instrumentsFixId;
        this.m_titleStringId = titleStringId;
        this.m_actionStringId = actionStringId;
    }

    public static EnumEntries<ScannerType> getEntries() {
        return ENTRIES;
    }

    public final String getM_name() {
        return m_name;
    }

    public final String getM_filtersFixId() {
        return m_filtersFixId;
    }

    public final String getM_instrumentsFixId() {
        return m_instrumentsFixId;
    }

    public final int getM_titleStringId() {
        return m_titleStringId;
    }

    public final int getM_actionStringId() {
        return m_actionStringId;
    }

}
