/*
 * Lists the kinds of partition row, each with an integer code from 0 to 8 in declaration order,
 * returned by type().
 */
package sab.gt.shared.activity.partitions;

public enum CymeRexRowType {

    POSITION(0),
    LEG(1),
    CASH(2),
    SUBSECTION(3),
    SECTION(4),
    PIE(5),
    WIZARD(6),
    CASH_HEADER_ROW(7),
    METALS_HEADER_ROW(8);

    private int m_type;

    private CymeRexRowType(int type) {
        m_type = type;
    }

    public int type() { return m_type; }
}
