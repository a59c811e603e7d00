/*
 * Names the two probability bases, each paired with a fixed integer id.
 */
package pdf;

public enum PdfProbabilityBasis {

    MyForecast(0),
    MarketImplied(1);

    private final int m_id;

    PdfProbabilityBasis(int id) {
        m_id = id;
    }

    public int id() {
        return m_id;
    }

}
